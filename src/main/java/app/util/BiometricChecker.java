package app.util;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.preference.PreferenceManager;

import app.api.ApiClient;
import app.model.CheckResponse;
import app.rx.operators.LambdaObserver;

import biometric.BiometricTokenStore;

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
    public z3.b_2 checkBlacklist() {
        return new z3.b_2() {
            @Override
            protected void g(final z3.c_2 observer) {
                LambdaObserver<CheckResponse> request = new LambdaObserver<CheckResponse>(new e4.d_2<CheckResponse>() {
                    @Override
                    public void b(CheckResponse response) {
                        if (response.isSuccess()) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putBoolean(BLACKLISTED_KEY, response.isBlacklisted()).apply();
                        }
                    }
                }, new e4.d_2<Throwable>() {
                    @Override
                    public void b(Throwable error) {
                        observer.d(error);
                    }
                }, new e4.a_2() {
                    @Override
                    public void run() {
                        observer.a();
                    }
                });
                observer.c(request);
                ApiClient.getInstance().getService()
                        .checkAccount(ApiClient.getInstance().buildDeviceInfo(context).toString())
                        .a(request);
            }
        };
    }

    /** Refreshes what the has/is methods answer; the local ones are read when called. */
    public z3.b_2 checkAvailability() {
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
