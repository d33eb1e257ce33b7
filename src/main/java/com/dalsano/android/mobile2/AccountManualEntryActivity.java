/*
 * Lets the user add an account by typing a name and a secret key. The key field is filtered by
 * Startup.secretKeyFilters and, on every edit, rewritten into lowercase groups of four characters.
 * On submit, the trimmed name and the key normalized by OtpGenerator.normalizeSecret go into an
 * Account with an empty issuer, which AccountBuilder validates. A valid account is inserted into
 * AppDatabase by SaveAccountTask while a spinner shows, and then the activity finishes with
 * RESULT_OK. A rejected account brings the button back and shows the builder's message in an
 * alert.
 */
package com.dalsano.android.mobile2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.totp.OtpGenerator;

import com.dalsano.android.mobile2.persistence.database.AppDatabase;
import com.google.android.material.textfield.TextInputEditText;

import model.Account;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import builder.AccountBuilder;

public class AccountManualEntryActivity extends LocalizedActivity
{
    private static final String TAG = AccountManualEntryActivity.class.toString();

    private TextInputEditText accountNameInput;
    private TextInputEditText secretKeyInput;
    private Button submitButton;
    /**
     * Created in onCreate, shown by SaveAccountTask.onPreExecute and dismissed in onPostExecute,
     * so onCreate must run before any save starts.
     */
    private ProgressDialog progressDialog;

    /**
     * doInBackground runs on a worker thread, while the other callbacks run on the main thread and
     * may touch views and finish the activity.
     */
    private class SaveAccountTask extends AsyncTask<Account, Void, Void> {
        @Override
        protected Void doInBackground(Account... accounts) {
            AppDatabase.getInstance().accountDao().insertAll(accounts);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            submitButton.setVisibility(View.VISIBLE);
            // The result is set before finish so that the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG,"Inside onCancelled : .progressDialog = " + String.valueOf(progressDialog));
            // Guards against a cancel that arrives before onCreate has created the dialog.
            if (progressDialog != null) {
                progressDialog.hide();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }
    /**
     * Keeps the secret shown in groups of four; for example, a key that normalizes to abcdefghij
     * is displayed as abcd efgh ij, with groups of 4, 4 and 2.
     */
    private void addSecretKeyFormatter(final AppCompatEditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Formats only the text left of the cursor, so its length is where the cursor belongs
            // once spaces are added; a prefix that normalizes to five characters becomes four, a
            // space and one, so the cursor goes to 6.
            private int formattedLengthBeforeCursor() {
                int cursor = editText.getSelectionStart();
                return formatSecret(editText.getText().subSequence(0, cursor).toString()).length();
            }

            private String formatSecret(String input) {
                String key = OtpGenerator.normalizeSecret(input);
                return Joiner.on(" ").skipNulls().join(Splitter.fixedLength(4).split(key));
            }

            // Forces value into the range min to max inclusive.
            private int clampInt(int value, int min, int max) {
                return Math.min(Math.max(value, min), max);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = editText.getText().toString();
                String formatted = formatSecret(input);

                // Computed before setText, because setText resets the selection.
                int cursor = formattedLengthBeforeCursor();
                // setSelection rejects positions past the end of the text, so the cursor is
                // clamped to the formatted length.
                cursor = clampInt(cursor, 0, formatted.length());

                // Detaching the watcher around setText stops this listener from firing on its own
                // change and recursing forever.
                editText.removeTextChangedListener(this);
                editText.setText(formatted.toLowerCase());
                editText.addTextChangedListener(this);
                editText.setSelection(cursor);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    /**
     * Hiding the button until the save ends or fails means a second tap can't start a second save.
     */
    public void onClickSubmitButton(View view) {
        submitButton.setVisibility(View.GONE);
        String accountName = accountNameInput.getText().toString().trim();
        String secretKey = OtpGenerator.normalizeSecret(secretKeyInput.getText().toString());
        Account incompleteAccount = new Account();
        incompleteAccount.setIssuer("");
        incompleteAccount.setName(accountName);
        incompleteAccount.setSecret(secretKey);

        try {
            // build throws InvalidAccountException when the name or secret is rejected; the task
            // runs only for a built account.
            Account account = new AccountBuilder(incompleteAccount).build(this);
            // Uses the shared thread pool rather than the default serial executor.
            new SaveAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
        } catch (AccountBuilder.InvalidAccountException e) {
            submitButton.setVisibility(View.VISIBLE);
            progressDialog.hide();
            Log.e("AccountManualEntry", e.toString(), e);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error)
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manual_entry);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        accountNameInput = findViewById(R.id.account_name);
        accountNameInput.setFilters(Startup.accountNameFilters);

        secretKeyInput = findViewById(R.id.secret_key);
        secretKeyInput.setFilters(Startup.secretKeyFilters);
        addSecretKeyFormatter(secretKeyInput);

        submitButton = findViewById(R.id.submit_button);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.manual_entry));
        progressDialog.setMessage(getResources().getString(R.string.operation_in_progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // Not cancelable, so the user can't dismiss the spinner while the insert runs.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }
}
