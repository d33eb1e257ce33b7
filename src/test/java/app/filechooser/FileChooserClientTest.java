/*
 * Exercises the web page's file input in AccountOpeningActivity: the WebView's chrome client shows
 * a two-item chooser (camera, file), starts chooser intents under request code 201 for a file pick
 * and 202 for the camera, and hands each result to the page's ValueCallback. Every callback answer
 * is collected in `answers`, in arrival order, so each assertion reads a fixed index. Picked and
 * captured images come back scaled to a width of 1000 through the app's FileProvider, while a file
 * that does not decode is passed on as picked. Cancel, camera denial and requests made while a
 * pick is outstanding each answer null, and destroying the activity removes its temp_files
 * directory.
 */
package app.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dalsano.android.mobile2.AccountOpeningActivity;
import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.StaticState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserClientTest {
    private ActivityController<AccountOpeningActivity> controller;
    private AccountOpeningActivity activity;
    /**
     * Holds one entry per callback answer, null entries included, so answers.get(n) is the n-th
     * answer the page received.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Resets the FileProvider roots held in static state so that tests do not share them.
        StaticState.forgetFileProviderRoots();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountOpeningActivity.class)
                .putExtra("url", "https://trade.brokerage.example/open");
        // setup() takes the activity through create, start and resume, so the WebView and its
        // chrome client exist before any test uses them.
        controller = Robolectric.buildActivity(AccountOpeningActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The page's file input opens the chooser; picks item 0 (camera), 1 (file) or none (-1). */
    private void chooseFrom(int item) {
        WebView view = activity.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        ValueCallback<Uri[]> page = answers::add;
        // Returning true tells WebView that the app owns the callback and must answer it, which
        // every path below does, with a Uri[] or null.
        assertTrue(chrome.onShowFileChooser(view, page, null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // With -1 the dialog stays open so the caller can press its Cancel button.
        if (item >= 0) dialog.getListView().performItemClick(null, item, item);
    }

    private ShadowActivity.IntentForResult started(int requestCode, String action) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The started intent is a chooser that wraps the real request in EXTRA_INTENT, so the
        // inner intent's action is checked.
        assertEquals(action, ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        return started;
    }

    /** The camera waits for the CAMERA permission, asked under the picker's system code. */
    private void askedForCamera() {
        // Consumes the 201 start from the queue so that a later started() call sees the camera
        // intent and not this one.
        assertEquals(201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private static void writeImage(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The file behind one of the app's FileProvider URIs. */
    private File fileOf(Uri uri) {
        assertEquals("com.dalsano.android.mobile2.provider", uri.getAuthority());
        // Resolves the URI path against getFilesDir(), which is where the app keeps the copies it
        // hands to the page.
        return new File(activity.getFilesDir(), uri.getPath());
    }

    private String latestTitle() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the title through appcompat's alertTitle view, since AlertDialog offers no getter
        // for it.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void pageGetsPickedFilesAndPhotos() throws Exception {
        chooseFrom(1);
        ShadowActivity.IntentForResult pick = started(201, Intent.ACTION_GET_CONTENT);
        File big = new File(activity.getCacheDir(), "big.png");
        // Starts at 1200x900; scaling to a width of 1000 multiplies both sides by 5/6, so the page
        // gets 1000x750.
        writeImage(big, 1200, 900);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels; the same
        // options are reused for the photo.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The page receives a FileProvider copy, not the picked file's URI.
        BitmapFactory.decodeFile(fileOf(answers.get(0)[0]).getPath(), bounds);
        assertEquals(1000, bounds.outWidth);
        assertEquals(750, bounds.outHeight);

        chooseFrom(0);
        askedForCamera();
        // Granting CAMERA under 201 is what starts the capture intent under 202.
        activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = started(202, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is told to write to EXTRA_OUTPUT, so the test writes the photo to that file
        // before delivering the result.
        Uri output = ((Intent) camera.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(fileOf(output), 1500, 500);
        // The result carries no data because the photo is read back from the output file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        BitmapFactory.decodeFile(fileOf(answers.get(1)[0]).getPath(), bounds);
        assertEquals(1000, bounds.outWidth);
        // 1500x500 scaled to width 1000 gives 500 × 1000 / 1500 = 333.3, so 333.
        assertEquals(333, bounds.outHeight);

        // Closing the flow deletes its temp files.
        File tempDir = new File(activity.getFilesDir(), "temp_files");
        assertTrue(tempDir.list().length > 0);
        controller.pause().stop().destroy();
        assertFalse(tempDir.exists());
    }

    @Test
    public void cancelDenialAndSecondRequestAnswerNull() {
        chooseFrom(1);
        shadowOf(activity).receiveResult(started(201, Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers null and shows a dialog titled with cancelled_by_gallery.
        assertNull(answers.get(0));
        assertEquals(activity.getString(R.string.cancelled_by_gallery), latestTitle());

        chooseFrom(0);
        askedForCamera();
        activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(answers.get(1));
        assertEquals(activity.getString(R.string.please_provide_permission_for_camera_access), latestTitle());
        // After a denial no capture intent is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The chooser's own Cancel answers too.
        chooseFrom(-1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the callbacks posted by the button click before the answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answers.get(2));

        // While a pick is outstanding, a second pick or photo is refused at once and opens
        // nothing; the first one's result, arriving with no page waiting, is reported.
        chooseFrom(1);
        Intent first = started(201, Intent.ACTION_GET_CONTENT).intent;
        chooseFrom(1);
        chooseFrom(0);
        // Three answers came from the earlier steps, and each of the three requests here has been
        // answered null, including the outstanding first pick.
        assertEquals(6, answers.size());
        assertNull(answers.get(3));
        assertNull(answers.get(4));
        assertNull(answers.get(5));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The late OK result for the first pick adds no answer and shows operation_aborted
        // instead.
        shadowOf(activity).receiveResult(first, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/y")));
        assertEquals(activity.getString(R.string.operation_aborted), latestTitle());
        assertEquals(6, answers.size());
    }

    @Test
    public void pickedPdfReachesThePageAsPicked() throws Exception {
        // Robolectric accepts undecodable image data by default; turning that off makes the PDF
        // fail to decode, so the app skips scaling.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a PDF does not decode, as on a device
        chooseFrom(1);
        File pdf = new File(activity.getCacheDir(), "terms.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n".getBytes());
        shadowOf(activity).receiveResult(started(201, Intent.ACTION_GET_CONTENT).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pdf)));
        // The page gets the picked file URI unchanged, not a FileProvider copy.
        assertEquals(Uri.fromFile(pdf), answers.get(0)[0]);
    }
}
