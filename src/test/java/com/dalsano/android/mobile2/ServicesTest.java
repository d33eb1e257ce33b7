/*
 * Tests the app-wide services that the Startup application sets up, running under Robolectric. The
 * first test checks process start: the database, the crash handler, the cookie handler, the
 * clean-up of leftover temp files and the biometric blacklist taken from the server's check data.
 * It also checks that the server time syncs when the app returns to the foreground. The other
 * tests cover the server-time offset, the update-check broadcasts, and the locale read from
 * preferences being applied to the application and to activities. Every test drives the
 * BackendServer fake, whose check data and clock offset decide what the app reads, and the fake is
 * reset after each test. Asynchronous results are awaited with Await.until.
 */
package com.dalsano.android.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.util.BiometricChecker;
import app.util.CrashHandler;
import app.util.ServerTimeSync;
import app.util.UpdateChecker;

import backend.BackendServer;

import com.dalsano.android.mobile2.persistence.database.AppDatabase;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * One hour in milliseconds (3,600,000); the clock offsets and time tolerances below are built
     * from it.
     */
    private static final long HOUR = 3600000;

    @After
    public void resetServer() {
        BackendServer.reset();
    }

    @Test
    public void processStartSetsUpServicesAndForegroundStartSyncsServerTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Robolectric application is the app's own Startup, and getInstance returns that same
        // object, so the checks that follow see what its onCreate set up.
        assertTrue(app instanceof Startup);
        assertSame(app, Startup.getInstance());
        assertNotNull(AppDatabase.getInstance());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);

        // The process starts again with a temp file left over and the server barring this model.
        BackendServer.start();
        // The third argument is the device model of this run, which is what puts this device on
        // the barred list.
        BackendServer.setCheckData("3.10.0", "3.0.0", Build.MODEL);
        // Sets the server clock one hour ahead of the device.
        BackendServer.setClockOffset(HOUR);
        File left = new File(app.getFilesDir(), "temp_files/left.tmp");
        left.getParentFile().mkdirs();
        assertTrue(left.createNewFile());
        // Calling onCreate again repeats the process-start work against the new server data; it
        // must delete the leftover file under temp_files.
        app.onCreate();
        assertFalse(left.exists());
        Await.until("blacklisted", () -> BiometricChecker.getInstance(app).isBlackListed());

        // The app goes to the background and comes back, as ProcessLifecycleOwner reports it.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // The ON_STOP comes first, so this ON_START is a return to the foreground.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // With a one-hour offset, server time minus device time must exceed 3,540,000 ms, which is
        // one hour less a minute; for example, 3,599,200 passes.
        Await.until("server time synced", () -> ServerTimeSync.getInstance().getServerTime() - System.currentTimeMillis() > HOUR - 60000);
    }

    @Test
    public void serverTimeFollowsTheServerClockSetApartFromTheDevice() throws Exception {
        BackendServer.start();
        BackendServer.setClockOffset(-3 * HOUR);
        ServerTimeSync.getInstance().syncTime();
        // The check is |server − device + 10,800,000| < 60,000, so server time must be within a
        // minute of three hours behind. For example, a difference of −10,799,500 gives 500 and
        // passes.
        Await.until("server time 3 hours behind", () ->
                Math.abs(ServerTimeSync.getInstance().getServerTime() - System.currentTimeMillis() + 3 * HOUR) < 60000);
    }

    @Test
    public void updateCheckBroadcastsANewerOrRequiredVersionOnly() throws Exception {
        BackendServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // The receiver appends each action in order, so the equality checks below catch both a
        // wrong action and a duplicate one.
        List<String> received = new ArrayList<>();
        // The filter takes both upgrade actions, so an unexpected one also lands in received.
        IntentFilter filter = new IntentFilter("com.dalsano.android.mobile2.hasupgrade");
        filter.addAction("com.dalsano.android.mobile2.forceupgrade");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);

        // A newer latest version with a low minimum must send hasupgrade alone.
        BackendServer.setCheckData("3.11.0", "3.0.0");
        new UpdateChecker(app).checkForUpdate();
        Await.until("hasupgrade", () -> received.equals(Collections.singletonList("com.dalsano.android.mobile2.hasupgrade")));

        received.clear();
        // When the minimum equals the latest version, only forceupgrade is expected, not both
        // actions.
        BackendServer.setCheckData("3.11.0", "3.11.0");
        new UpdateChecker(app).checkForUpdate();
        Await.until("forceupgrade", () -> received.equals(Collections.singletonList("com.dalsano.android.mobile2.forceupgrade")));

        received.clear();
        // The test expects no broadcast at all for this data.
        BackendServer.setCheckData("3.10.0", "3.0.0");
        new UpdateChecker(app).checkForUpdate();
        // An absence cannot be awaited, so the test waits a fixed two seconds and idles the main
        // looper to flush any pending delivery before asserting that nothing arrived.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void chosenLanguageIsAppliedToTheApplicationAndEveryLocalizedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored code gb must come out as Locale.SIMPLIFIED_CHINESE in both the application
        // and the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LOCALE", "gb").commit();

        // The process starts again with the language chosen.
        Startup restarted = new Startup();
        // attach is a hidden Application method that calls attachBaseContext, so invoking it by
        // reflection with the current base context repeats a process start on a new Startup
        // object.
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
                ClassParameter.from(Context.class, app.getBaseContext()));
        assertEquals(Locale.SIMPLIFIED_CHINESE, restarted.getResources().getConfiguration().getLocales().get(0));

        // setup() takes the activity through create, start and resume before its configuration is
        // read.
        LocalizedActivity activity = Robolectric.buildActivity(LocalizedActivity.class).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, activity.getResources().getConfiguration().getLocales().get(0));
    }
}
