/*
 * Exercises ImageUtils on a real download from the local backend. loadImage fetches a URL, saves
 * the bytes under a name in app storage, sets the image on the view and reports success or failure
 * to a callback. loadBitmap reads the saved file back. A second, failing download must leave the
 * saved file unchanged, and applyTextStyle sets a text and a hex colour on a TextView.
 */
package app.util;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void bannerIsDownloadedSavedShownAndStyled() throws Exception {
        BackendServer.start();
        // AsyncTask work then runs inline on the calling thread, so the download is finished on
        // return and only the main-looper callbacks stay queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The expected bytes are the file the backend serves for the banner URL.
        byte[] served = Files.readAllBytes(Paths.get("stubs/backend/data/www/includes/images/home_banner.png"));
        List<Boolean> results = new ArrayList<>();
        ImageView imageView = new ImageView(activity);

        // The callback receives one Boolean per call, and the fourth argument names the saved
        // file.
        ImageUtils.loadImage(results::add, activity, imageView, "enHomeBannerImage", "https://www.broker.example/includes/images/home_banner.png");
        // Drains the main looper so the queued result callback runs before the checks.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), results);
        assertArrayEquals(served, Files.readAllBytes(activity.getFileStreamPath("enHomeBannerImage").toPath()));
        assertNotNull(imageView.getDrawable());
        assertNotNull(ImageUtils.loadBitmap(activity, "enHomeBannerImage"));

        // A failed download reports false and keeps the saved image.
        ImageUtils.loadImage(results::add, activity, new ImageView(activity), "enHomeBannerImage", "https://www.broker.example/includes/images/missing.png");
        shadowOf(activity.getMainLooper()).idle();
        // Results keep call order, so false belongs to the missing image.
        assertEquals(Arrays.asList(true, false), results);
        // The file still holds the first download's bytes.
        assertArrayEquals(served, Files.readAllBytes(activity.getFileStreamPath("enHomeBannerImage").toPath()));

        TextView text = new TextView(activity);
        ImageUtils.applyTextStyle(activity, text, "Welcome", "#0146ad");
        assertEquals("Welcome", text.getText().toString());
        assertEquals(Color.parseColor("#0146ad"), text.getCurrentTextColor());
    }
}
