package app.util;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.preference.PreferenceManager;

import app.api.ApiClient;
import app.model.CheckResponse;

import biometric.BiometricTokenStore;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

/**
 * Whether biometric login can be offered on this device: strong biometric hardware, an enrolled
 * biometric, not barred by the server's blacklist (a/check.jsp), and a token set up.
 */
public class BiometricChecker {
    private static final String BLACKLISTED_KEY = "BIOMETRIC_BLACKLISTED_PREFERENCE_KEY";

    private final Context context;

    private BiometricChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The checker keeps its state in the preferences, so each call may make a new one. */
    public static BiometricChecker getInstance(Context context) {
        return new BiometricChecker(context);
    }

    /**
     * Asks the server whether this device is blacklisted and keeps the answer for isBlackListed.
     * The request runs on the subscribing thread.
     */
    public Completable checkBlacklist() {
        return Completable.defer(new Callable<Completable>() {
            @Override
            public Completable call() {
                return ApiClient.getInstance().getService()
                        .checkAccount(ApiClient.getInstance().buildDeviceInfo(context).toString())
                        .doOnNext(new Consumer<CheckResponse>() {
                            @Override
                            public void accept(CheckResponse response) {
                                if (response.isSuccess()) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                                            .putBoolean(BLACKLISTED_KEY, response.isBlacklisted()).apply();
                                }
                            }
                        })
                        .ignoreElements();
            }
        });
    }

    /** Refreshes what the has/is methods answer; the local ones are read when called. */
    public Completable checkAvailability() {
        return checkBlacklist();
    }

    public boolean hasHardwareSupport() {
        int status = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        return status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && status != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                && status != BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED;
    }

    public boolean hasEnrolledBiometric() {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** The last answer of the blacklist check; false before the first one. */
    public boolean isBlackListed() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(BLACKLISTED_KEY, false);
    }

    public boolean hasSetUpToken() {
        return BiometricTokenStore.getInstance().hasToken(context);
    }
}
