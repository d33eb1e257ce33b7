/*
 * Builds one Retrofit-backed ApiService with RxJava 2 call adapters and Gson JSON conversion, and
 * shares it through a lazily created static instance. It also assembles a JSON description of the
 * device from its manufacturer, model, OS name, SDK level, an app version string and the
 * ANDROID_ID value from secure settings.
 */
package app.api;

import android.content.Context;
import android.os.Build;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private static ApiClient instance;
    private ApiService service;

    public ApiClient() {
        service = new Retrofit.Builder()
                .baseUrl("https://api.brokerage.example")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public ApiService getService() {
        return service;
    }

    public JSONObject buildDeviceInfo(Context context) {
        String uuid = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID
        );

        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("mfr", Build.MANUFACTURER);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("os", "android");
            deviceInfo.put("osVer", Build.VERSION.SDK_INT);
            deviceInfo.put("appVer", "3.10.0");
            deviceInfo.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed put is printed and then rethrown unchecked, so callers get either a fully
            // filled object or an exception.
            throw new IllegalStateException("Failed to create device info JSONObject", e);
        }
        return deviceInfo;
    }
}
