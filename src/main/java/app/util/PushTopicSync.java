package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.api.ApiClient;
import app.api.ApiService;
import app.model.PushResponse;

import com.dalsano.android.mobile2.Startup;
import com.dalsano.android.mobile2.pushy_pns.PushNotifier;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * Keeps the device's push topics (pns/sub.jsp, pns/unsub.jsp) on the app language: the topic is
 * the language code. After a language change, setNeedsSync(true) makes the next syncTopics move
 * the subscription from the old topic to the new one.
 */
public class PushTopicSync {
    private static final String TOPICS_KEY = "PUSH_TOPICS_PREFERENCE_KEY";
    private static final String NEEDS_SYNC_KEY = "PUSH_TOPICS_NEED_SYNC_PREFERENCE_KEY";
    private static PushTopicSync instance;

    private final Consumer<Throwable> logError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable error) {
            Log.e("APPDEBUG", "Push topic sync failed", error);
        }
    };

    public static synchronized PushTopicSync getInstance() {
        if (instance == null) {
            instance = new PushTopicSync();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Startup.getInstance());
    }

    public void setNeedsSync(boolean needsSync) {
        getPreferences().edit().putBoolean(NEEDS_SYNC_KEY, needsSync).apply();
    }

    /**
     * Subscribes the language's topic when it is not subscribed yet or a sync is needed, after
     * unsubscribing the topic of an earlier language. Needs the push token, so it does nothing
     * before the device is registered.
     */
    public void syncTopics() {
        Context context = Startup.getInstance();
        final SharedPreferences preferences = getPreferences();
        final String token = PushNotifier.getInstance().getPushyToken(context);
        final String topics = LocaleUtil.getLanguageCode(context);
        final String subscribed = preferences.getString(TOPICS_KEY, null);
        if (token == null || (topics.equals(subscribed) && !preferences.getBoolean(NEEDS_SYNC_KEY, false))) {
            return;
        }
        final ApiService service = ApiClient.getInstance().getService();
        // The os and app version sent are those of the device info that the other requests send.
        JSONObject device = ApiClient.getInstance().buildDeviceInfo(context);
        final String os = device.optString("os");
        final String appVersion = device.optString("appVer");
        final Consumer<PushResponse> onSubscribed = new Consumer<PushResponse>() {
            @Override
            public void accept(PushResponse response) {
                if (response.isSuccess()) {
                    preferences.edit().putString(TOPICS_KEY, topics).putBoolean(NEEDS_SYNC_KEY, false).apply();
                }
            }
        };
        if (subscribed == null || subscribed.equals(topics)) {
            service.subscribe(token, topics, os, appVersion).subscribeOn(Schedulers.io()).subscribe(onSubscribed, logError);
            return;
        }
        // Each call runs on the io thread that subscribed to it, so the two run in order.
        service.unsubscribe(token, subscribed, os, appVersion).subscribeOn(Schedulers.io()).subscribe(new Consumer<PushResponse>() {
            @Override
            public void accept(PushResponse response) {
                if (response.isSuccess()) {
                    service.subscribe(token, topics, os, appVersion).subscribe(onSubscribed, logError);
                }
            }
        }, logError);
    }
}
