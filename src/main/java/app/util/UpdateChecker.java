package app.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiClient;
import app.model.CheckResponse;

/**
 * Asks the server (a/check.jsp) whether this app version is out of date and tells the app through
 * a local broadcast: "forceupgrade" when the version is no longer allowed, else "hasupgrade" when
 * a newer one exists, else nothing.
 */
public class UpdateChecker {
    private final Context context;

    public UpdateChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void checkForUpdate() {
        ApiClient.getInstance().getService()
                .checkAccount(ApiClient.getInstance().buildDeviceInfo(context).toString())
                .C(q4.a_2.b())
                .r(b4.a_2.a())
                .z(new e4.d_2<CheckResponse>() {
                    @Override
                    public void b(CheckResponse response) {
                        if (!response.isSuccess()) {
                            return;
                        }
                        if (response.isForceUpgrade()) {
                            send("com.dalsano.android.mobile2.forceupgrade");
                        } else if (response.hasUpgrade()) {
                            send("com.dalsano.android.mobile2.hasupgrade");
                        }
                    }
                }, new e4.d_2<Throwable>() {
                    @Override
                    public void b(Throwable error) {
                        Log.e("APPDEBUG", "Update check failed", error);
                    }
                });
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
