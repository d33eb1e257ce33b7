/*
 * Main screen that lists stored accounts and adds new ones. onCreate blocks screenshots and checks
 * for root; a rooted device gets only a warning dialog that ends the activity, otherwise the list
 * is set up, accounts load from the database on an io thread, and any deep link in the launch
 * intent is handled. Accounts come in three ways: a deep link, a camera scan (permission request
 * 100, scanner result 200, then AddAccountTask), or manual entry (result 201), and each path
 * reloads the list afterwards. Stored accounts whose secret is null or can't be decrypted are
 * offered for deletion through IncompleteDataTask. A timer refreshes the shown codes while the
 * screen is in the foreground; its subscription lives in pauseDisposables, while database loads
 * live in destroyDisposables.
 */
package com.dalsano.android.mobile2;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.accounts.AccountsRecyclerAdapter;
import model.Account;
import app.totp.OtpAuthUrl;
import app.util.RootDetector;
import biometric.RsaTokenCipher;

import com.dalsano.android.mobile2.persistence.database.AppDatabase;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class AccountListingActivity extends LocalizedActivity {
    private static final String TAG = AccountListingActivity.class.toString();

    /**
     * Holds the refresh timer; onPause and onStop call clear(), which disposes its contents but
     * keeps the container usable so onResume can add a new timer, and only onDestroy disposes it
     * for good.
     */
    private CompositeDisposable pauseDisposables = new CompositeDisposable();
    /**
     * Holds database load subscriptions; each loadAccounts call adds one, and all are disposed
     * only in onDestroy so a load still running is dropped with the activity.
     */
    private CompositeDisposable destroyDisposables = new CompositeDisposable();

    /**
     * Set in onCreate; when true the list views and adapter are never created, which is why
     * onResume skips the refresh that uses accountAdapter.
     */
    private boolean rooted;

    private RecyclerView accountsList;
    private AccountsRecyclerAdapter accountAdapter;

    private void finishTask() {
        // From API 21 the task is also removed from the recent apps list; older versions only
        // finish this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Deep links come from the launch intent's data; an intent without data does nothing.
     */
    private void handleDeepLink() {
        Uri uri = getIntent().getData();
        if (uri == null) {
            return;
        }

        // For https app links, "/link/authopen" only opens the app, "/link/otpauth" carries the
        // account URI in its "uri" query parameter, and any other path is ignored.
        if (uri.getScheme().toLowerCase().equals("https")) {
            String path = uri.getPath().toLowerCase();
            // The query is cleared before logging, so query parameters never reach the log.
            Log.d(TAG, String.format("receive app link: %s", uri.buildUpon().clearQuery().build().toString()));
            // The path is lowercased and the optional slash matches both "/link/authopen" and
            // "/Link/AuthOpen/".
            if (path.matches("/link/authopen/?(\\?.*)?")) {
                Log.d(TAG, "opened the app as app link requested");
                return;
            } else if (path.matches("/link/otpauth/?(\\?.*)?")) {
                String uriString = uri.getQueryParameter("uri");
                if (uriString == null) {
                    return;
                }
                // The inner URI replaces the outer one and is then handled like a direct link.
                uri = Uri.parse(uriString);
            } else {
                return;
            }
        } else {
            Log.d(TAG, String.format("receive deep link: %s", uri.buildUpon().clearQuery().build().toString()));
            // Any other scheme with host "open" only opens the app; every other host is treated as
            // an account URI.
            if (uri.getHost().toLowerCase().equals("open")) {
                Log.d(TAG, "opened the app as deep link requested");
                return;
            }
        }

        // Reached only for an https otpauth link whose "uri" parameter is present, or for a
        // non-https link whose host isn't "open".
        addAccountFromUri(uri);
    }

    /**
     * Parses the URI first, so any exception from OtpAuthUrl.parse shows the error dialog and no
     * confirmation is offered.
     */
    private void addAccountFromUri(Uri uri) {
        Log.d(TAG, String.format("handling otpAuthUri %s", uri.buildUpon().clearQuery().build().toString()));
        try {
            final OtpAuthUrl otpAuthUrl = OtpAuthUrl.parse(uri);
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_add_24dp)
                    .setTitle(R.string.add_account_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AddAccountTask addAccountTask = new AddAccountTask();
                            // executeOnExecutor with the thread pool runs the task in parallel
                            // instead of on AsyncTask's default serial executor.
                            addAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, otpAuthUrl);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Exception ex) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error)
                    .setMessage(R.string.key_not_recognized)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void preventScreenshots() {
        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays; it is
        // set before any layout is inflated.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
    }

    private void loadAccounts() {
        // The query runs on an io thread and the filtering below runs on the main thread, after
        // observeOn.
        Disposable loadAccounts = Observable.fromCallable(new Callable<List<Account>>() {
                    @Override
                    public List<Account> call() {
                        return AppDatabase.getInstance().accountDao().getAll();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Account>>() {
                    @Override
                    public void accept(List<Account> allAccounts) throws Exception {
                        ArrayList<Account> accounts = Lists.newArrayList(
                                Iterables.filter(
                                        allAccounts,
                                        new Predicate<Account>() {
                                            // An account counts as complete only when its secret
                                            // can be read and isn't null; a decryption failure
                                            // counts as incomplete instead of ending the load.
                                            @Override
                                            public boolean apply(Account account) {
                                                try {
                                                    return account.getSecret() != null;
                                                } catch (RsaTokenCipher.RsaCipherException ignored) {
                                                    return false;
                                                }
                                            }
                                        }
                                )
                        );

                        // Example: 5 stored accounts with 2 unreadable secrets log "2 accounts
                        // with incomplete data detected", show a dialog for those 2 and give the
                        // adapter the other 3.
                        if (accounts.size() != allAccounts.size()) {
                            String message = String.format(
                                    "%d accounts with incomplete data detected",
                                    allAccounts.size() - accounts.size()
                            );
                            Log.d(TAG, message);
                            // Guava returns a live filtered view of allAccounts; membership is
                            // decided by the complete list's contains, so it depends on Account
                            // equality.
                            Collection<Account> incomplete =
                                    Collections2.filter(
                                            allAccounts,
                                            Predicates.not(
                                                    Predicates.in(
                                                            accounts
                                                    )
                                            )
                                    );
                            showIncompleteDataDialog(incomplete);
                        }

                        // Only complete accounts reach the list.
                        accountAdapter.setAccounts(accounts);
                    }
                });

        destroyDisposables.add(loadAccounts);
    }

    private void showIncompleteDataDialog(final Collection<Account> incomplete) {
        // Both buttons delete the incomplete accounts off the main thread; the positive one also
        // opens the FAQ page afterwards.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.incomplete_data_detected_message)
                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        IncompleteDataTask incompleteDataTask =
                                new IncompleteDataTask(false);
                        incompleteDataTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                incomplete
                        );
                    }
                })
                .setPositiveButton(
                        R.string.close_and_go_to_faqs,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                IncompleteDataTask incompleteDataTask =
                                        new IncompleteDataTask(true);
                                incompleteDataTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        incomplete
                                );
                            }
                        }
                )
                .setCancelable(false)
                .create();

        dialog.show();
    }

    private void showAddAccountDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_add_24dp)
                .setTitle(R.string.add_account_title)
                .setItems(R.array.add_account_types,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Item 0 is the camera scan and item 1 is manual entry, in the
                                // order of the add_account_types array.
                                switch (item) {
                                    case 0:
                                        if (getPackageManager().hasSystemFeature(
                                                PackageManager.FEATURE_CAMERA_ANY))
                                        {
                                            // The result arrives in onRequestPermissionsResult
                                            // under request code 100, which then starts the
                                            // scanner.
                                            ActivityCompat.requestPermissions(
                                                    AccountListingActivity.this,
                                                    new String[] { Manifest.permission.CAMERA, },
                                                    100
                                            );
                                            // Both branches of case 0 break, so the camera path
                                            // never falls through into manual entry.
                                            break;
                                        } else {
                                            // Without any camera, a snackbar explains this; its
                                            // empty action only lets the user close it.
                                            Snackbar
                                                    .make(
                                                            AccountListingActivity.this
                                                                    .findViewById(
                                                                            android.R.id.content
                                                                    ),
                                                            R.string.camera_not_found,
                                                            Snackbar.LENGTH_INDEFINITE
                                                    )
                                                    .setAction(
                                                            android.R.string.ok,
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                }
                                                            }
                                                    )
                                                    .show();
                                            break;
                                        }
                                    case 1:
                                        Intent createIntent =
                                                new Intent(
                                                        AccountListingActivity.this,
                                                        AccountManualEntryActivity.class
                                                );
                                        // Request code 201 routes the result to the manual-entry
                                        // branch of onActivityResult.
                                        startActivityForResult(createIntent, 201);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void scheduleListRefresh() {
        // Codes are refreshed every 100 ms while the list is resumed.
        Disposable disposable = Observable.interval(100L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        AccountListingActivity.this.accountAdapter.refreshCodes(false);
                    }
                });

        // Added to pauseDisposables so each pause or stop cancels it; otherwise every resume would
        // start another timer on top of the last.
        pauseDisposables.add(disposable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Scanner result: the scanned URI comes back as the result intent's data.
            case 200:
                if (resultCode == RESULT_OK) {
                    try {
                        // A missing intent or an unparsable URI throws here and shows the error
                        // dialog, but only when the scan returned RESULT_OK.
                        OtpAuthUrl otpAuthUrl = OtpAuthUrl.parse(intent.getData());
                        AddAccountTask addAccountTask = new AddAccountTask();
                        addAccountTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                otpAuthUrl
                        );
                    } catch (Exception ex) {
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.error)
                                .setMessage(R.string.key_not_recognized)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
                break;
            // Manual entry result: the list is reloaded so the new account shows up, followed by a
            // confirmation snackbar.
            case 201:
                if (resultCode == RESULT_OK) {
                    loadAccounts();

                    Snackbar
                            .make(
                                    findViewById(android.R.id.content),
                                    R.string.add_account_message,
                                    Snackbar.LENGTH_INDEFINITE
                            )
                            .setAction(
                                    android.R.string.ok,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                        }
                                    }
                            )
                            .show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole task the same way the toolbar home button does.
        finishTask();
    }

    public void onClickHowItWorksButton(View view) {
        startActivity(new Intent(this, HowToActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any layout is inflated, or it
        // won't apply.
        setTheme(R.style.AuthenticatorAppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        preventScreenshots();

        // On a rooted device only the warning layout and dialog are shown; the list, adapter and
        // deep link handling are skipped.
        rooted = RootDetector.isRooted(this);
        if (rooted) {
            setContentView(R.layout.rooted);

            Dialog dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.root_dialog_title)
                    .setMessage(R.string.root_dialog_message)
                    .setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface d) {
                                    AccountListingActivity.this.finish();
                                }
                            }
                    )
                    .create();

            // With outside taps disabled and no buttons, the back key, which cancels and dismisses
            // the dialog, is the way out.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            setContentView(R.layout.activity_account_listing);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // The home arrow is handled in onOptionsItemSelected by finishing the task.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");

            accountsList = findViewById(R.id.accounts_list);

            accountAdapter = new AccountsRecyclerAdapter(this);
            // The adapter gets the how-it-works button as its empty view.
            accountAdapter.setEmptyView(findViewById(R.id.how_it_works_button));

            accountsList.setAdapter(accountAdapter);
            accountsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

            // Accounts load first; an account added from a deep link reloads the list again once
            // its insert finishes.
            loadAccounts();
            handleDeepLink();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // dispose() stops both containers for good, unlike clear().
        pauseDisposables.dispose();
        destroyDisposables.dispose();
        super.onDestroy();
        // Cleared after super.onDestroy so the destroyed activity no longer refers to the list
        // view.
        accountsList = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Home and add return directly; the other items only pick an Intent, which is started
        // after the switch.
        switch (item.getItemId()) {
            case android.R.id.home:
                finishTask();
                return true;
            case R.id.add_account:
                showAddAccountDialog();
                return true;
            case R.id.check_date_and_time:
                intent = new Intent(this, DiagnosticsActivity.class);
                break;
            case R.id.date_and_time_settings:
                // The system date settings open in their own fresh task because of NEW_TASK
                // combined with CLEAR_TASK.
                intent = new Intent(Settings.ACTION_DATE_SETTINGS)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        );
                break;
            case R.id.howto:
                intent = new Intent(this, HowToActivity.class);
                break;
            default:
                // Items not handled here go to the superclass.
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the code refresh while the screen is not in the foreground.
        pauseDisposables.clear();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        if (requestCode == 100) {
            // An empty grantResults, as when the request is interrupted, is treated as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(AccountListingActivity.this, QRCodeScannerActivity.class);
                // Request code 200 brings the scanned URI back through onActivityResult.
                startActivityForResult(intent, 200);
            } else {
                new AlertDialog.Builder(AccountListingActivity.this)
                        .setTitle(R.string.please_provide_permission_for_camera_access)
                        .setPositiveButton(R.string.web_ok, null)
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // accountAdapter is null on a rooted device, so the refresh is started only when not
        // rooted.
        if (!rooted) {
            scheduleListRefresh();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the clear from onPause; clearing an empty CompositeDisposable has no effect.
        pauseDisposables.clear();
    }

    /**
     * Turns a parsed OtpAuthUrl into an Account and stores it off the main thread, then confirms
     * and reloads on the main thread.
     */
    private class AddAccountTask extends AsyncTask<OtpAuthUrl, Void, Account> {
        private final String tag = AddAccountTask.class.toString();

        @Override
        protected Account doInBackground(OtpAuthUrl... otpAuthUrls) {
            // Only the first argument is used; every caller passes exactly one.
            OtpAuthUrl otpAuthUrl = otpAuthUrls[0];

            Account account = otpAuthUrl.toAccount();
            // The insert runs on the worker thread because database access is kept off the main
            // thread.
            AppDatabase.getInstance().accountDao().insert(account);

            return account;
        }

        @Override
        protected void onPostExecute(Account account) {
            Snackbar.make(
                    AccountListingActivity.this
                            .findViewById(android.R.id.content),
                    R.string.add_account_message,
                    Snackbar.LENGTH_INDEFINITE
            )
                    .setAction(
                            android.R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }
                    )
                    .show();
            // Reloads from the database so the list includes the new account and goes through the
            // same completeness filter.
            AccountListingActivity.this.loadAccounts();
        }
    }

    /**
     * Deletes the accounts passed in from the database off the main thread, then reloads the list
     * and, if openFaq is set, opens the FAQ page.
     */
    private class IncompleteDataTask extends AsyncTask<Collection<Account>, Void, Void> {
        private final boolean openFaq;

        public IncompleteDataTask(boolean openFaq) {
            this.openFaq = openFaq;
        }

        @Override
        protected Void doInBackground(Collection<Account>... incomplete) {
            // Only the first collection is used; both dialog buttons pass a single one.
            for (Account account : incomplete[0]) {
                AppDatabase.getInstance().accountDao().delete(account);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voidInstance) {
            // The reload runs after the deletes, so the incomplete accounts are gone and the
            // dialog isn't shown again for them.
            AccountListingActivity.this.loadAccounts();
            if (openFaq) {
                // The FAQ address comes from the faq_url string resource and opens in another
                // app's task through NEW_TASK.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(AccountListingActivity.this.getString(R.string.faq_url)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AccountListingActivity.this.startActivity(intent);
            }
        }
    }
}
