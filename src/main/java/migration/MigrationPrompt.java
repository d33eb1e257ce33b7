package migration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import biometric.BiometricTokenStore;

/**
 * The one-time move to the new biometric key scheme. A biometric login token stored before it was
 * made with the old keys, so it is dropped once the user has read the prompt, and the user
 * registers again. Without a stored token there is nothing to move and it completes silently.
 */
public class MigrationPrompt {
    private static final String COMPLETED_KEY = "BIOMETRIC_KEY_SECURITY_MIGRATION_COMPLETED";

    private final Context context;
    private final SharedPreferences prefs;

    public MigrationPrompt(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isCompleted() {
        return prefs.getBoolean(COMPLETED_KEY, false);
    }

    /**
     * onCompleted runs after the user confirms the prompt, once the old token is gone.
     */
    public void showIfNeeded(String title, String message, final Runnable onCompleted) {
        if (isCompleted()) {
            return;
        }

        final BiometricTokenStore tokenStore = BiometricTokenStore.getInstance();
        if (!tokenStore.hasToken(context)) {
            markCompleted();
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tokenStore.removeToken(context);
                        markCompleted();
                        onCompleted.run();
                    }
                })
                .show();
    }

    private void markCompleted() {
        prefs.edit().putBoolean(COMPLETED_KEY, true).apply();
    }
}
