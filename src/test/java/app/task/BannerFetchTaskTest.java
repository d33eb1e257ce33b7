package app.task;

import android.app.Dialog;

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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void videoListIsFetchedBehindALoadingDialog() throws Exception {
        new BannerFetchTask(callback, activity, true).execute("https://www.broker.example/includes/js/monthly_finance_channel_list.json");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        shadowOf(activity.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        String served = new String(Files.readAllBytes(Paths.get("stubs/backend/data/www/includes/js/monthly_finance_channel_list.json")), "UTF-8");
        assertEquals(Arrays.asList("started", new JSONArray(served).toString()), calls);
    }

    @Test
    public void failedFetchGivesNull() {
        new BannerFetchTask(callback, activity, false).execute("https://www.broker.example/includes/js/missing.json");
        shadowOf(activity.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("started", null), calls);
    }
}
