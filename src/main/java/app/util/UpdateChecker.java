package app.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiClient;
import app.model.CheckResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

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
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CheckResponse>() {
                    @Override
                    public void accept(CheckResponse response) {
                        if (!response.isSuccess()) {
                            return;
                        }
                        if (response.isForceUpgrade()) {
                            send("com.dalsano.android.mobile2.forceupgrade");
                        } else if (response.hasUpgrade()) {
                            send("com.dalsano.android.mobile2.hasupgrade");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        Log.e("APPDEBUG", "Update check failed", error);
                    }
                });
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
