/*
 * Shows one row per account with a six-digit time-based code and a progress bar for the time left
 * in the 30-second period. setAccounts replaces the list and forces every code to be regenerated.
 * refreshCodes, called from outside, computes codes from server time into a per-account RowState
 * cache and pushes them into visible holders found by stable id. A tap or long press highlights
 * the row through selectedAccount and opens an options dialog that leads to rename or delete.
 * Rename and delete do their database work on a serial background executor, then update the list
 * and show a snackbar. The adapter must be attached to a RecyclerView, and setEmptyView must be
 * called, before setAccounts or the tasks finish, because both use recyclerView and emptyView.
 */
package app.accounts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.totp.OtpGenerator;
import app.totp.TotpCounter;
import app.util.ServerTimeSync;
import biometric.RsaTokenCipher;

import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.Startup;
import com.dalsano.android.mobile2.persistence.database.AppDatabase;
import com.dalsano.android.mobile2.ui.ProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import model.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The adapter is the click and long-click listener for every row, and the row's tag identifies
 * which account was pressed.
 */
public class AccountsRecyclerAdapter extends RecyclerView.Adapter<AccountsRecyclerAdapter.AccountViewHolder> implements View.OnLongClickListener, View.OnClickListener
{
    private static final String TAG = AccountsRecyclerAdapter.class.toString();
    private final TotpCounter totpCounter;
    /**
     * This list is synchronized because the background tasks call contains on it from worker
     * threads while the main thread reads and edits it.
     */
    private final List<Account> accounts = Collections.synchronizedList(new ArrayList<Account>());
    /**
     * Cached text and progress are keyed by account id, so a row that is rebound shows its last
     * code without generating a new one.
     */
    protected RowStateCache rowStates = new RowStateCache();
    /**
     * Starting at Long.MIN_VALUE makes the first refreshCodes call treat the counter as changed
     * and generate every code.
     */
    private long lastCounter = Long.MIN_VALUE;
    private RecyclerView recyclerView;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Compared by reference; the row whose account is this exact object is drawn with
     * highlightColor.
     */
    private Account selectedAccount;
    private int highlightColor;
    private View emptyView;

    public AccountsRecyclerAdapter(Context context)
    {
        // Stable ids let refreshCodes find a row's holder with
        // findViewHolderForItemId(account.getId()), which matches getItemId.
        setHasStableIds(true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.totpCounter = new TotpCounter(30L);
    }

    /**
     * Marks the pressed account as selected and rebinds it so it gets the highlight. Item index 0
     * opens the rename dialog and index 1 opens the delete confirmation, following the order of
     * the option array. The selection stays set until one of those paths clears it.
     */
    private void showRowOptions(View view)
    {
        final Account account = accountForView(view);
        selectedAccount = account;
        notifyItemChanged(positionOf(account));

        AlertDialog dialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(account.getName()).setItems(R.array.account_row_options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        showEditDialog(account);
                        break;
                    case 1:
                        confirmDelete(account);
                        break;
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The selection is cleared only if it still refers to this account, because
                // another row may have been selected while this dialog was open.
                if (account == selectedAccount) selectedAccount = null;
                notifyItemChanged(positionOf(account));
            }
        }).setCancelable(false).create();
        // The dialog cannot be dismissed by touching outside it, so it ends only through an item
        // or the cancel button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Delete runs on the serial executor, so deletes and renames reach the database one at a time
     * in the order they were submitted. Cancel and back both clear the selection and rebind the
     * row only if it is still in the list (position >= 0).
     */
    protected void confirmDelete(final Account account)
    {
        Dialog dialog = new AlertDialog.Builder(context).setIcon(R.drawable.ic_delete_24dp).setCancelable(false).setTitle(R.string.delete).setMessage(R.string.remove_account_dialog_message).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                new DeleteAccountTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, account);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (account == selectedAccount) selectedAccount = null;
                int position = positionOf(account);
                if (position >= 0) notifyItemChanged(position);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (account == selectedAccount) selectedAccount = null;
                int position = positionOf(account);
                if (position >= 0) notifyItemChanged(position);
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Pre-fills the current name with the cursor at the end and applies the shared name filters.
     * Save passes the raw text to saveAccountName, which does the validation. Cancel and back
     * clear the highlight the same way as in confirmDelete.
     */
    protected void showEditDialog(final Account account)
    {
        View view = inflater.inflate(R.layout.edit_account, null, false);
        final TextInputEditText input = view.findViewById(android.R.id.text1);
        input.setFilters(Startup.accountNameFilters);
        input.setText(account.getName());
        input.setSelection(input.getText().length());
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle("     ").setView(view).setIcon(android.R.drawable.ic_menu_edit).setCancelable(false).setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                saveAccountName(account, input.getText().toString());
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (account == selectedAccount) selectedAccount = null;
                int position = positionOf(account);
                if (position >= 0) notifyItemChanged(position);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (account == selectedAccount) selectedAccount = null;
                int position = positionOf(account);
                if (position >= 0) notifyItemChanged(position);
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A name that is empty after trimming is rejected with an indefinite snackbar whose OK action
     * only dismisses it; the account stays unchanged and stays selected. For example, "   " is
     * rejected, while " Bob " is stored untrimmed. The list's own Account object is renamed before
     * it is persisted, so any rebind shows the new name.
     */
    protected void saveAccountName(Account account, String name)
    {
        if (name.trim().length() == 0)
        {
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                }
            };
            Snackbar.make(recyclerView, R.string.invalid_account, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, listener).show();
            return;
        }
        account.setName(name);
        new SaveAccountTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, account);
    }

    /**
     * Relies on the tag set in onBindViewHolder.
     */
    protected Account accountForView(View view)
    {
        return (Account) view.getTag();
    }

    /**
     * Uses indexOf, so it matches by equals and returns -1 once the account has left the list.
     */
    protected int positionOf(Account account)
    {
        return accounts.indexOf(account);
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder
    {
        public TextView otpView;
        public TextView nameView;
        public ProgressIndicator progressView;


        public AccountViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnLongClickListener(AccountsRecyclerAdapter.this);
            itemView.setOnClickListener(AccountsRecyclerAdapter.this);
            this.otpView = itemView.findViewById(R.id.otp_pin);
            this.nameView = itemView.findViewById(R.id.account_name);
            this.progressView = itemView.findViewById(R.id.progress);
        }
    }

    /**
     * The row shows the cached RowState and never generates a code itself, so codes change only
     * through refreshCodes.
     */
    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position)
    {
        holder.setIsRecyclable(false);
        Account account = accounts.get(position);
        holder.itemView.setTag(account);

        RowState state = rowStates.getRowState(account);
        holder.otpView.setText(state.otpText);
        holder.nameView.setText(holder.itemView.getContext().getString(R.string.account_name_format, account.getName()));
        holder.progressView.setProgress(state.progress);

        if (selectedAccount == account) holder.itemView.setBackgroundColor(highlightColor);
        else holder.itemView.setBackgroundResource(R.drawable.account_row_background);
        holder.setIsRecyclable(true);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType is the layout id returned by getItemViewType, so it is inflated directly.
        View view = inflater.inflate(viewType, parent, false);
        return new AccountViewHolder(view);
    }

    /**
     * Progress is updated for every account on every call. A code is regenerated only when force
     * is set, the counter differs from the previous call, or the cached text is empty. Two calls
     * within the same counter value therefore only move the progress bar.
     */
    public void refreshCodes(boolean force)
    {
        long serverTime = ServerTimeSync.getInstance().getServerTime();
        long counter = totpCounter.getCounter(serverTime);
        float remainingFraction = totpCounter.getRemainingFraction(serverTime);
        boolean counterChanged = counter != lastCounter;

        for (Account account : accounts)
        {
            RowState state = rowStates.getRowState(account);
            state.progress = remainingFraction;
            // A new RowState starts with "", so an account added since the last counter change
            // still gets a code right away.
            boolean empty = state.otpText == null || state.otpText.isEmpty();
            if (force || counterChanged || empty)
            {
                try
                {
                    // On failure, an error message is stored instead of a code. Since that text is
                    // not empty, it is not retried until the counter changes or a forced refresh.
                    state.otpText = OtpGenerator.generateTotp(account.getSecret(), counter, 6);
                }
                catch (IllegalArgumentException e)
                {
                    state.otpText = context.getString(R.string.invalid_secretkey);
                }
                catch (RsaTokenCipher.RsaCipherException e)
                {
                    state.otpText = context.getString(R.string.cannot_decrypt_secret_key);
                }
            }

            // While detached, the states are still updated, so the next bind shows current values.
            if (recyclerView != null)
            {
                // Rows that are not on screen return null here and pick up the cached state when
                // they are bound.
                AccountViewHolder holder = (AccountViewHolder) recyclerView.findViewHolderForItemId(account.getId());
                if (holder != null)
                {
                    holder.otpView.setText(state.otpText);
                    holder.progressView.setProgress(state.progress);
                }
            }
        }

        lastCounter = counter;
    }

    /**
     * The given list is copied into the internal list. The forced refresh runs before
     * notifyDataSetChanged so that the new binds read fresh codes.
     */
    public void setAccounts(List<Account> accounts)
    {

        this.accounts.clear();
        this.accounts.addAll(accounts);
        refreshCodes(true);
        notifyDataSetChanged();
        updateEmptyState();
    }

    public void setEmptyView(View emptyView)
    {
        this.emptyView = emptyView;
    }

    /**
     * Both recyclerView and emptyView must be non-null here; exactly one of them is shown,
     * depending on whether the list is empty.
     */
    protected void updateEmptyState()
    {
        Log.d(TAG, "??? xyz123 Inside updateData : accountList.size() = " + accounts.size());
        if (accounts.isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        if (accounts == null) return 0;
        return accounts.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The account id serves as the stable id and is the same key used by RowStateCache.
        return accounts.get(position).getId();
    }

    @Override
    public int getItemViewType(int position)
    {
        // There is a single row type, and its layout id is used as the type value.
        return R.layout.account_row;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // The highlight colour is resolved here rather than in bind, once per attach.
        this.highlightColor = ContextCompat.getColor(context, R.color.account_row_background_color_pressed);
    }

    @Override
    public void onClick(View view)
    {
        showRowOptions(view);
    }

    @Override
    public boolean onLongClick(View view)
    {
        showRowOptions(view);
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Only a detach from the view this adapter holds clears its references. emptyView is cleared
     * too, so setEmptyView must be called again after a reattach before the empty state is
     * updated.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.recyclerView == recyclerView)
        {
            this.recyclerView = null;
            this.emptyView = null;
        }
    }

    /**
     * The default empty text makes refreshCodes generate a code on its first pass over this
     * account.
     */
    protected static class RowState
    {
        public String otpText = "";
        public float progress = 0f;
    }

    /**
     * States are created on first request under the object lock and are not removed by this class.
     */
    protected static class RowStateCache
    {
        private SparseArray<RowState> rowStates = new SparseArray<RowState>();

        public synchronized RowState getRowState(Account account)
        {
            int key = account.getId();
            RowState state = rowStates.get(key);
            if (state == null)
            {
                state = new RowState();
                rowStates.put(key, state);
            }
            return state;
        }
    }

    /**
     * Deletes on a background thread and returns the account only if it is still listed; it
     * returns null if the account is absent or anything is thrown. onPostExecute runs on the main
     * thread, where it removes the row by its current position and refreshes the empty view.
     */
    private class DeleteAccountTask extends AsyncTask<Account, Void, Account>
    {
        @Override
        protected Account doInBackground(Account... accounts)
        {

            Log.e("DeleteAccount", accounts[0].toString());
            try
            {
                Account account = accounts[0];
                AppDatabase.getInstance().accountDao().delete(account);
                if (AccountsRecyclerAdapter.this.accounts.contains(account)) return account;
            }
            catch (Throwable e)
            {
                Log.e("AccountsRecyclerAdapter", e.toString(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Account account)
        {
            if (account != null)
            {
                String message = context.getString(R.string.delete_account_message, account.getName());
                View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                };
                Snackbar.make(recyclerView, message, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, listener).show();

                if (selectedAccount == account) selectedAccount = null;
                int position = positionOf(account);
                // The position is checked again because the list may have changed while the delete
                // ran, for example through setAccounts.
                if (position >= 0)
                {
                    AccountsRecyclerAdapter.this.accounts.remove(position);
                    notifyItemRemoved(position);
                    updateEmptyState();
                }
            }
        }
    }

    /**
     * Persists the rename in the background. A non-null result means the account is still listed,
     * and then the row is rebound to show the new name without the highlight.
     */
    private class SaveAccountTask extends AsyncTask<Account, Void, Account>
    {
        @Override
        protected Account doInBackground(Account... accounts)
        {
            try
            {
                Account account = accounts[0];
                AppDatabase.getInstance().accountDao().update(account);
                if (AccountsRecyclerAdapter.this.accounts.contains(account)) return account;
            }
            catch (Throwable e)
            {
                Log.e("AccountsRecyclerAdapter", e.toString(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Account account)
        {
            if (account != null)
            {
                View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                };
                Snackbar.make(recyclerView, R.string.edit_account_message, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, listener).show();

                int position = positionOf(account);
                if (selectedAccount == account) selectedAccount = null;
                if (position >= 0) notifyItemChanged(position);
            }
        }
    }
}
