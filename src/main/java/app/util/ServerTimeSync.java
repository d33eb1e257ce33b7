package app.util;

import android.util.Log;

import app.api.ApiClient;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Server time: the device clock corrected by the difference to the server's clock (milliseconds
 * from /time.jsp) measured at the last sync. Before a sync it is the device time.
 */
public class ServerTimeSync {
    private static ServerTimeSync instance;

    private volatile long offset;

    public static synchronized ServerTimeSync getInstance() {
        if (instance == null) {
            instance = new ServerTimeSync();
        }
        return instance;
    }

    /** Fetches the server time in the background; a failed fetch keeps the last offset. */
    public void syncTime() {
        final long requestTime = System.currentTimeMillis();
        ApiClient.getInstance().getService().getServerTime()
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) throws Exception {
                        if (response.isSuccessful() && response.body() != null) {
                            long serverTime = Long.parseLong(response.body().string().trim());
                            // The server read its clock about halfway through the round trip.
                            offset = serverTime - (requestTime + System.currentTimeMillis()) / 2;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        Log.e("APPDEBUG", "Server time sync failed", error);
                    }
                });
    }

    public long getServerTime() {
        return System.currentTimeMillis() + offset;
    }
}
