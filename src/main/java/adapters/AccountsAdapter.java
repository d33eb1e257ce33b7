package adapters;

import android.content.Context;
import android.view.View;

import app.accounts.AccountsRecyclerAdapter;
import biometric.RsaTokenCipher;

import com.dalsano.android.mobile2.persistence.database.AppDatabase;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import model.Account;

/**
 * The accounts with their live codes, to pick one from: a tap on a row hands the row's current
 * code to the listener instead of opening the row's options.
 */
public class AccountsAdapter extends AccountsRecyclerAdapter {
    public interface OnAccountSelectedListener {
        void onAccountSelected(String otp);
    }

    private OnAccountSelectedListener listener;

    public AccountsAdapter(Context context) {
        super(context);
    }

    public void setOnAccountSelectedListener(OnAccountSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the accounts whose secret can be read, off the main thread, and shows them once
     * subscribed.
     */
    public Observable<List<Account>> observeAccounts() {
        Observable<List<Account>> load = Observable.fromCallable(new Callable<List<Account>>() {
            @Override
            public List<Account> call() {
                List<Account> readable = new ArrayList<Account>();
                for (Account account : AppDatabase.getInstance().accountDao().getAll()) {
                    try {
                        if (account.getSecret() != null) readable.add(account);
                    } catch (RsaTokenCipher.RsaCipherException ignored) {
                        // An unreadable account has no code to give.
                    }
                }
                return readable;
            }
        });
        return load.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<List<Account>>() {
            @Override
            public void accept(List<Account> accounts) {
                setAccounts(accounts);
            }
        });
    }

    /** Keeps the codes and countdowns current while subscribed. */
    public Observable<Long> observeCodes() {
        return Observable.interval(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Long>() {
            @Override
            public void accept(Long tick) {
                refreshCodes(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onAccountSelected(rowStates.getRowState(accountForView(view)).otpText);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        onClick(view);
        return true;
    }
}
