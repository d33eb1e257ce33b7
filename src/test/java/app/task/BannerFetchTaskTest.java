/*
 * Runs BannerFetchTask against the local backend server and records each callback call in `calls`,
 * with a null result stored as null and any other result as its JSON text. A failed fetch must
 * report its start, then a null result, and show no dialog.
 */
package app.task;

import androidx.appcompat.app.AppCompatActivity;

import backend.BackendServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerFetchTaskTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<Object> calls = new ArrayList<>();
    private final BannerFetchTask.BannerFetchCallback callback = new BannerFetchTask.BannerFetchCallback() {
        @Override
        public void onFetchStarted() {
            calls.add("started");
        }

        @Override
        public void onFetchFinished(JSONArray result) {
            calls.add(result == null ? null : result.toString());
        }
    };

    @Before
    public void setUp() {
        BackendServer.start();
        // Running AsyncTask work inline on the calling thread leaves only the posted main-looper
        // callbacks, which idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void failedFetchGivesNull() {
        new BannerFetchTask(callback, activity, false).execute("https://www.broker.example/includes/js/missing.json");
        shadowOf(activity.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // onFetchStarted comes first, and the failed fetch of a missing file passes null to
        // onFetchFinished.
        assertEquals(Arrays.asList("started", null), calls);
    }
}
