package adapters;

import android.content.Context;
import android.view.View;

import app.accounts.AccountsRecyclerAdapter;
import biometric.RsaTokenCipher;

import com.dalsano.android.mobile2.persistence.database.AppDatabase;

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
    public z3.g_2<List<Account>> observeAccounts() {
        z3.g_2<List<Account>> load = z3.g_2.m(new Callable<List<Account>>() {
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
        return new OnNextAction<List<Account>>(load.C(q4.a_2.b()).r(b4.a_2.a()), new e4.d_2<List<Account>>() {
            @Override
            public void b(List<Account> accounts) {
                setAccounts(accounts);
            }
        });
    }

    /** Keeps the codes and countdowns current while subscribed. */
    public z3.g_2<Long> observeCodes() {
        return new OnNextAction<Long>(z3.g_2.p(100L, TimeUnit.MILLISECONDS).r(b4.a_2.a()), new e4.d_2<Long>() {
            @Override
            public void b(Long tick) {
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

    /** Runs the action on each value of the source, where the value arrives, then hands it on. */
    private static final class OnNextAction<T> extends z3.g_2<T> {
        private final z3.g_2<T> source;
        private final e4.d_2<? super T> action;

        OnNextAction(z3.g_2<T> source, e4.d_2<? super T> action) {
            this.source = source;
            this.action = action;
        }

        @Override
        protected void B(final z3.i_2<? super T> observer) {
            source.a(new z3.i_2<T>() {
                private c4.b_2 upstream;

                @Override
                public void a() {
                    observer.a();
                }

                @Override
                public void c(c4.b_2 disposable) {
                    upstream = disposable;
                    observer.c(disposable);
                }

                @Override
                public void d(Throwable throwable) {
                    observer.d(throwable);
                }

                @Override
                public void g(T value) {
                    try {
                        action.b(value);
                    } catch (Throwable error) {
                        upstream.e();
                        observer.d(error);
                        return;
                    }
                    observer.g(value);
                }
            });
        }
    }
}
