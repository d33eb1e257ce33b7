/*
 * Drives DocumentFragment inside a PageHost on Wi-Fi through its attach dialog, picker and camera
 * results, form checks and submit, with the backend server started and reset before each test.
 * Helpers open the attach dialog and feed a file back as the picker's result, write files with a
 * PDF header or a PNG image, and read the latest dialog's message and the attachment table's row
 * names. One test posts a full first-tab form and checks what the server received. The other
 * covers tab switching, the check messages, the size limit and a submit the server refuses.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import com.dalsano.android.mobile2.Await;
import com.dalsano.android.mobile2.R;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentFragmentTest {
    private PageHost host;
    private EditText nameOrCa;
    private TableLayout table;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        // This is done before the page is shown, so any lookup the page makes already finds the
        // jpg mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        host = PageHost.show(new DocumentFragment(), true);
        nameOrCa = host.findViewById(R.id.nameOrCAEditText);
        table = host.findViewById(R.id.fileTable);
    }

    /**
     * Reads the message text of the most recent dialog; this throws if no dialog has been shown
     * yet.
     */
    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Attach file, then PDF (0) or Image (1) in the dialog, and the picker answers with the file. */
    private void pick(int item, File file) {
        host.findViewById(R.id.documentButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // The picker intent is taken from the queue of activities started for a result, so
        // receiveResult reaches the fragment with the request code it used.
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private File file(String name, int size) throws Exception {
        File file = new File(host.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The PDF header is written first, then setLength pads or cuts the file to size bytes;
            // a 2000-byte file still starts with %PDF- and so passes FileValidator, while a size
            // below the nine-byte header would cut it off.
            out.write("%PDF-1.4\n".getBytes());
            out.setLength(size);
        }
        return file;
    }

    private static void writeImage(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 640x480 PNG; the first test shows that picked images end up in the table
            // under temp_img_RESIZED_ names ending in .jpg.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private String rowName(int row) {
        return ((TextView) table.getChildAt(row).findViewById(R.id.fileName)).getText().toString();
    }

    @Test
    public void createAccountFormPostsPdfImageAndPhoto() throws Exception {
        nameOrCa.setText("Chan Tai Man");
        ((EditText) host.findViewById(R.id.phoneEditText)).setText("5550100");
        ((EditText) host.findViewById(R.id.emailEditText)).setText("chan@mail.example");
        // The 2000-byte PDF becomes row 0, and the upload is later checked to carry it at that
        // same length.
        pick(0, file("terms.pdf", 2000));
        File image = new File(host.getCacheDir(), "id.png");
        writeImage(image);
        pick(1, image);

        // The camera button needs a camera feature to be reported and the permission to be
        // granted; the grant is sent back with the same request code and permissions the page
        // asked for.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        host.findViewById(R.id.photoButton).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
        // The started intent wraps the camera intent under EXTRA_INTENT, and the inner intent
        // carries the output URI the page expects the camera to write to.
        Uri output = ((Intent) camera.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing the image at the output URI's path under the files directory plays the camera's
        // part, and the result intent is null because the photo is found through EXTRA_OUTPUT.
        writeImage(new File(host.getFilesDir(), output.getPath()));
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals(3, table.getChildCount());
        assertEquals("terms.pdf", rowName(0));
        assertTrue(rowName(1).matches("temp_img_RESIZED_.*\\.jpg"));
        assertTrue(rowName(2).matches("temp_img_RESIZED_.*\\.jpg"));
        // Clicking a row opens its file through a wrapped ACTION_VIEW intent.
        table.getChildAt(0).performClick();
        Intent view = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        host.findViewById(R.id.submitButton).performClick();
        String done = host.getString(R.string.doc_successfulSubmitTitle);
        // The server answers asynchronously, so the test polls for the success dialog instead of
        // asserting at once.
        Await.until("the server answered", () -> message().equals(done));
        BackendServer.Upload upload = BackendServer.getUploads().get(0);
        assertEquals("acSubmit.jsp", upload.page);
        assertEquals("Chan Tai Man", upload.fields.get("name"));
        assertEquals("5550100", upload.fields.get("phone"));
        assertEquals("chan@mail.example", upload.fields.get("email"));
        assertEquals(3, upload.files.size());
        assertEquals(2000, upload.files.get(0).length());
        // After a successful submit the attachment section is hidden again.
        assertEquals(View.GONE, host.findViewById(R.id.tableLayout).getVisibility());
    }

    @Test
    public void tabsKeepTheirFieldsAndChecksTellWhatIsWrong() throws Exception {
        TabLayout tabs = host.findViewById(R.id.formTypeTabLayout);
        EditText email = host.findViewById(R.id.emailEditText);
        View submit = host.findViewById(R.id.submitButton);
        // Submitting the empty first-tab form lists every failed check in one dialog, in the order
        // name, phone, e-mail and file, with a blank line between entries.
        submit.performClick();
        assertEquals(host.getString(R.string.doc_invalidAlertContent) + "\n\n" + host.getString(R.string.doc_noName)
                + "\n\n" + host.getString(R.string.doc_noPhone) + "\n\n" + host.getString(R.string.doc_noEmail)
                + "\n\n" + host.getString(R.string.doc_noFile), message());

        nameOrCa.setText("Chan Tai Man");
        // Tab 1 relabels the shared field as the CA number, hides the phone field and shows the
        // account spinner.
        tabs.getTabAt(1).select();
        assertEquals(host.getString(R.string.doc_caNumber), ((TextView) host.findViewById(R.id.nameOrCATextView)).getText().toString());
        assertFalse(host.findViewById(R.id.phoneEditText).isShown());
        assertTrue(host.findViewById(R.id.accountSpinner).isShown());
        nameOrCa.setText("123");
        // The text typed on tab 1 is still there on tab 2, while tab 0 gets its own name back, so
        // tabs 1 and 2 share the CA-number value and tab 0 keeps its own.
        tabs.getTabAt(2).select();
        assertEquals("123", nameOrCa.getText().toString());
        tabs.getTabAt(0).select();
        assertEquals("Chan Tai Man", nameOrCa.getText().toString());
        tabs.getTabAt(2).select();
        assertEquals("123", nameOrCa.getText().toString());

        // Others form: no CA number, a wrong e-mail; then 6 MB + 6 MB is over the 10 MB limit.
        nameOrCa.setText("");
        email.setText("chan@");
        // 6 << 20 is 6,291,456 bytes, that is 6 MB.
        File big = file("big.pdf", 6 << 20);
        pick(0, big);
        // With a file attached, only the CA-number and e-mail checks fail on this tab.
        submit.performClick();
        assertEquals(host.getString(R.string.doc_invalidAlertContent) + "\n\n" + host.getString(R.string.doc_noCA)
                + "\n\n" + host.getString(R.string.doc_noEmail), message());
        pick(0, big);
        // A second 6 MB file would make 12 MB, over the 10 MB limit, so it is refused with a
        // message and the table keeps one row.
        assertEquals(host.getString(R.string.doc_fileOverSizeMsg), message());
        assertEquals(1, table.getChildCount());
        ((TableRow) table.getChildAt(0)).findViewById(R.id.removeButton).performClick();
        // Removing the only row hides the attachment section, and the same file can then be
        // attached again.
        assertEquals(View.GONE, host.findViewById(R.id.tableLayout).getVisibility());
        pick(0, big);
        assertEquals(1, table.getChildCount());

        // A blank CA number passes here, and the server refuses it.
        nameOrCa.setText(" ");
        email.setText("chan@mail.example");
        // A lone space passes the page's check, but the server refuses the form: no upload is
        // recorded and the attachment stays in the table.
        submit.performClick();
        String failed = host.getString(R.string.doc_failSubmitContent);
        Await.until("the server answered", () -> message().equals(failed));
        assertTrue(BackendServer.getUploads().isEmpty());
        assertEquals(1, table.getChildCount());
    }
}
