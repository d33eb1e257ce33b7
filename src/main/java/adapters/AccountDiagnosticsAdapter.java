/*
 * Shows four fixed label and value rows: the device clock, the server clock from ServerTimeSync,
 * their difference in seconds, and the number of stored accounts. The count is loaded once off the
 * main thread when the adapter is built, then patched into the last row when it arrives. The time
 * rows are recomputed on every bind, so refresh(), which rebinds all rows, is what updates them.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ServerTimeSync;

import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.persistence.database.AppDatabase;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * What the codes depend on, one row each: the device's time, the server's time, how far apart
 * they are, and how many accounts are stored. refresh() shows the current values.
 */
public class AccountDiagnosticsAdapter extends RecyclerView.Adapter<AccountDiagnosticsAdapter.RowHolder> {
    /**
     * Row order is fixed. onBindViewHolder switches on these same positions and getItemCount
     * returns this array's length, so adding a label also needs a matching case.
     */
    private static final int[] LABELS = {
            R.string.diagnostics_device_time,
            R.string.diagnostics_server_time,
            R.string.diagnostics_time_difference,
            R.string.diagnostics_accounts,
    };

    private final DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    /**
     * Stays empty until the constructor's query delivers, so row 3 shows a blank value until then.
     */
    private String accountCount = "";

    public AccountDiagnosticsAdapter() {
        Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                // Runs on the io scheduler and loads every account only to count them.
                return AppDatabase.getInstance().accountDao().getAll().size();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) {
                accountCount = String.valueOf(count);
                // Position 3 is the accounts row. Rebinding just that row leaves the time rows as
                // they were.
                notifyItemChanged(3);
            }
        });
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Both clocks are read again for each row, so rows 0 to 2 may each reflect a slightly
        // different moment.
        long deviceTime = System.currentTimeMillis();
        long serverTime = ServerTimeSync.getInstance().getServerTime();
        String value;
        switch (position) {
            case 0:
                value = timeFormat.format(new Date(deviceTime));
                break;
            case 1:
                value = timeFormat.format(new Date(serverTime));
                break;
            case 2:
                // Gives the signed difference in seconds, server minus device: a server 1500 ms
                // ahead gives "+1.5", 200 ms behind gives "-0.2". Locale.US keeps the decimal
                // separator a dot.
                value = String.format(Locale.US, "%+.1f", (serverTime - deviceTime) / 1000.0);
                break;
            // With four labels, only position 3 reaches this case.
            default:
                value = accountCount;
                break;
        }
        holder.label.setText(LABELS[position]);
        holder.value.setText(value);
    }

    @Override
    public int getItemCount() {
        return LABELS.length;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        RowHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(android.R.id.text1);
            value = itemView.findViewById(android.R.id.text2);
        }
    }
}
