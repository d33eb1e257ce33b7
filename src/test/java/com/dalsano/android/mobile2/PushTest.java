/*
 * Tests how the app handles push messages, running under Robolectric against the BackendServer
 * fake, which is reset after each test. The first test registers the device through PushNotifier
 * and waits until a token is stored under KEY_PUSHY_TOKEN in the default shared preferences. It
 * then delivers a push through Pushy and checks that exactly one notification carries the push's
 * title and message. The second test seeds a token and a locale and runs PushTopicSync. It waits
 * until the server holds only the topic for that locale, then changes the locale and waits until
 * that topic replaces the old one.
 */
package com.dalsano.android.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.util.PushTopicSync;

import backend.BackendServer;

import com.dalsano.android.mobile2.pushy_pns.PushNotifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pushy.sdk.Pushy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void resetServer() {
        BackendServer.reset();
    }

    @Test
    public void registeredDeviceShowsPushesAsNotifications() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PushNotifier.getInstance().registerDevice(app);
        // Registration completes asynchronously, so the test polls for the stored token before it
        // delivers anything.
        Await.until("token stored", () -> PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_PUSHY_TOKEN", null) != null);

        // The push service hands a push to the app that Startup set listening.
        Map<String, String> push = new HashMap<>();
        push.put("title", "Market closed");
        push.put("message", "Trading resumes tomorrow at 9:00.");
        // The assertion requires deliver to report that the push was handled.
        assertTrue(Pushy.deliver(push));
        // Idling the main looper runs the work posted to it, so any notification is posted before
        // the shadow NotificationManager is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Market closed", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Trading resumes tomorrow at 9:00.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void topicsMoveToTheNewLanguage() throws Exception {
        BackendServer.start();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() finishes the write before it returns, so both values are in place when
        // syncTopics runs.
        preferences.edit().putString("KEY_PUSHY_TOKEN", "device-1").putString("LOCALE", "en").commit();
        PushTopicSync.getInstance().syncTopics();
        // Both conditions must hold: the server's topic set is exactly {en}, and the synced topics
        // are recorded in preferences under PUSH_TOPICS_PREFERENCE_KEY.
        Await.until("en subscribed", () -> BackendServer.getTopics("device-1").equals(Collections.singleton("en"))
                && "en".equals(preferences.getString("PUSH_TOPICS_PREFERENCE_KEY", null)));

        preferences.edit().putString("LOCALE", "zh").commit();
        // After changing LOCALE to zh, the test marks a sync as needed before the second
        // syncTopics call.
        PushTopicSync.getInstance().setNeedsSync(true);
        PushTopicSync.getInstance().syncTopics();
        // The expected set is exactly {zh}, so the en subscription must be removed, not just
        // joined by zh.
        Await.until("moved to zh", () -> BackendServer.getTopics("device-1").equals(Collections.singleton("zh")));
    }
}
