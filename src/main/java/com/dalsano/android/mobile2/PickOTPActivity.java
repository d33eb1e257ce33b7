/*
 * Lists accounts so that the user can pick one, then returns that account's one-time password to
 * the caller in an "otp" extra. The adapter's account stream is subscribed once in onCreate and
 * kept in primarySubscriptions until onDestroy. Its code stream is subscribed on each onResume
 * into secondarySubscriptions and cleared in onPause, so codes update only while the screen is
 * visible.
 */
package com.dalsano.android.mobile2;

import adapters.AccountsAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class PickOTPActivity extends LocalizedActivity implements AccountsAdapter.OnAccountSelectedListener {
    private AccountsAdapter accountsAdapter;
    private CompositeDisposable primarySubscriptions = new CompositeDisposable();
    /**
     * clear() empties this container on each pause but leaves it usable, so the next resume can
     * add to it again.
     */
    private CompositeDisposable secondarySubscriptions = new CompositeDisposable();

    private void observeAccounts() {
        Disposable disposable = accountsAdapter.observeAccounts().subscribe();
        primarySubscriptions.add(disposable);
    }

    private void observeCodes() {
        Disposable disposable = accountsAdapter.observeCodes().subscribe();
        secondarySubscriptions.add(disposable);
    }

    @Override
    public void onAccountSelected(String otp) {
        Intent data = new Intent();
        data.putExtra("otp", otp);
        // The result code is 1, not RESULT_OK (which is -1), so callers must compare against 1.
        setResult(1, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_otp);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View emptyView = findViewById(R.id.noAvailableAccountTextView);
        RecyclerView accountsRecyclerView = findViewById(R.id.accountsRecyclerView);
        accountsAdapter = new AccountsAdapter(this);
        accountsAdapter.setEmptyView(emptyView);
        accountsAdapter.setOnAccountSelectedListener(this);
        accountsRecyclerView.setAdapter(accountsAdapter);
        accountsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The accounts are observed once per creation; their codes are observed on each resume.
        observeAccounts();
    }

    @Override
    protected void onDestroy() {
        // dispose, unlike clear, also makes each container dispose anything added later.
        secondarySubscriptions.dispose();
        primarySubscriptions.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        secondarySubscriptions.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume, after the resources in use are known.
        getSupportActionBar().setTitle(R.string.pick_the_account_to_authenticate);
        observeCodes();
    }
}
