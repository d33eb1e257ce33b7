/*
 * Lists account diagnostics and refreshes the adapter every 500 ms while the activity is in the
 * foreground. onResume starts a Timer and onPause cancels it. The timer thread only posts
 * adapter.refresh to the main-thread handler, since views may be changed only on the main thread.
 */
package com.dalsano.android.mobile2;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.AccountDiagnosticsAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class DiagnosticsActivity extends LocalizedActivity {
    private RecyclerView recyclerView;
    private AccountDiagnosticsAdapter adapter;
    private Handler handler;
    private Timer refreshTimer;

    private void startRefreshing() {
        // Stopping first means a repeated start never leaves an older timer running alongside the
        // new one.
        stopRefreshing();
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.refresh();
                    }
                });
            }
        }, 500L, 500L);
    }

    private void stopRefreshing() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        recyclerView = findViewById(R.id.diagnostics_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AccountDiagnosticsAdapter();
        recyclerView.setAdapter(adapter);
        // Created in onCreate on the main thread, so it posts to the main looper.
        handler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRefreshing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRefreshing();
    }
}
