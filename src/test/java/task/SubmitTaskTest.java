package task;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import app.util.MultipartUploader;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubmitTaskTest {

    @Test
    public void documentsAreUploadedAsMultipartForm() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Context context = RuntimeEnvironment.getApplication();
        final File pdf = new File(context.getFilesDir(), "id.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 identity card".getBytes());
        final List<Object> calls = new ArrayList<>();

        // Driven the way DocumentFragment drives it for the create-account form.
        new SubmitTask(new SubmitTask.SubmitCallback() {
            @Override
            public Boolean submitInBackground(String... environment) {
                try {
                    MultipartUploader uploader = new MultipartUploader(environment[0]);
                    uploader.connect();
                    uploader.writeField("name", environment[1]);
                    uploader.writeField("phone", environment[2]);
                    uploader.writeField("email", environment[3]);
                    uploader.writeField("count", "1");
                    uploader.writeFileField("file", "id.pdf", context.getContentResolver(), Uri.fromFile(pdf));
                    uploader.finishWrite();
                    return new JSONObject(uploader.readResponse()).getBoolean("result");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onSubmitStart() {
                calls.add("start");
            }

            @Override
            public void onSubmitFinished(Boolean result) {
                calls.add(result);
            }
        }).execute("https://www.broker.example/jsp/a/acSubmit.jsp", "陳大文", "55501234", "tm@example.com", "createAccount");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("start", true), calls);
        BackendServer.Upload upload = BackendServer.getUploads().get(0);
        assertEquals("acSubmit.jsp", upload.page);
        assertEquals("陳大文", upload.fields.get("name"));
        assertEquals("tm@example.com", upload.fields.get("email"));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(upload.files.get(0).toPath()));
    }
}
