/*
 * The Application class. onCreate first checks the app's signing certificates and ends the process
 * if none matches a known digest. It then stores the static instance and, in order, sets up
 * cookies, clears temp files, starts the crash handler, observes the process lifecycle,
 * initializes AppDatabase and resets the trading SDK. Last, it runs the biometric blacklist check
 * off the main thread and starts listening for Pushy push messages. It also holds the InputFilters
 * that the account-entry fields use, and syncs server time each time the process comes to the
 * foreground.
 */
package com.dalsano.android.mobile2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.filechooser.TempFiles;

import app.util.BiometricChecker;
import app.util.CookieUtil;
import app.util.CrashHandler;
import app.util.LocaleUtil;
import app.util.ServerTimeSync;

import com.dalsano.android.mobile2.persistence.database.AppDatabase;
import com.dalsano.monex_boom_white_label_api.TradingSdk;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.security.MessageDigest;
import java.util.ArrayList;

import me.pushy.sdk.Pushy;

import base.BaseApplication;

public class Startup extends BaseApplication implements LifecycleObserver {
    /**
     * Returning "" drops the whole inserted chunk if any character in it is ':', and null keeps
     * the input; pasting bank:alice inserts nothing, while typing bank is kept.
     */
    public static final InputFilter[] accountNameFilters = new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source != null) {
                        for (int i = start; i < end; ++i) {
                            if (source.charAt(i) == ':') {
                                return "";
                            }
                        }
                    }
                    return null;
                }
            }
    };

    /**
     * Allows letters and digits (Character.isLetterOrDigit, any script) plus space, '=' and '-';
     * any other character drops the whole chunk, so pasting abcd_efgh inserts nothing.
     */
    public static final InputFilter[] secretKeyFilters = new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source != null) {
                        for (int i = start; i < end; ++i) {
                            char ch = source.charAt(i);
                            if (Character.isLetterOrDigit(ch)) {
                                continue;
                            }
                            switch (ch) {
                                case ' ':
                                case '=':
                                case '-':
                                    break;
                                default:
                                    return "";
                            }
                        }
                    }
                    return null;
                }
            }
    };

    /**
     * Null until onCreate has passed verifySignature.
     */
    private static Startup instance;

    public static Startup getInstance() {
        return instance;
    }

    /**
     * Hashes each signing certificate with SHA-1 ("SHA") and compares the Base64 digest with the
     * two listed values; the first match returns. With no match the process exits with status
     * 1234. An exception is only printed, and the method returns normally.
     */
    private void verifySignature(Context context) {
        ArrayList<String> releaseSignatures = new ArrayList<>();
        releaseSignatures.add("EUCgUjIk+NeEU26YktcRImeIWD0=");
        releaseSignatures.add("vXRNOwLWhinAFfvPnXULOcFwQ4Y=");

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds line breaks, which would stop the digest from matching the
                // listed strings.
                String sig = Base64.encodeToString(md.digest(), Base64.DEFAULT).replace("\n", "");
                if (releaseSignatures.contains(sig)) {
                    return;
                }
            }

            // No known signing certificate matched
            System.exit(1234);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the application's resources also use LocaleUtil's locale.
        super.attachBaseContext(LocaleUtil.wrapContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any other setup, so a failed check ends the process before anything is
        // initialized.
        verifySignature(getApplicationContext());

        instance = this;

        CookieUtil.install(this);

        TempFiles.getInstance().clearTempFiles(getApplicationContext());

        CrashHandler.getInstance().init(this);

        // Lets ProcessLifecycleOwner call onStart when the process comes to the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        AppDatabase.initialize(getApplicationContext());

        // Resets the SDK, then turns its debug mode off.
        TradingSdk.getInstance().reset();
        TradingSdk.getInstance().setDebugMode(false);

        // Check account biometric blacklist
        BiometricChecker.getInstance(this)
                .checkBlacklist()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorComplete()
                .subscribe();

        // Start the Pushy push notification service
        Pushy.listen(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks SQLite to free the memory it can spare when the system is low on memory.
        SQLiteDatabase.releaseMemory();
    }

    /**
     * ON_START of the process lifecycle fires when the app comes to the foreground, not on each
     * activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart() {
        // Check server time when it starts
        ServerTimeSync.getInstance().syncTime();
    }
}
