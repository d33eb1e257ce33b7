/*
 * Runs one file-pick request at a time. openCamera asks for camera permission, and on grant
 * launchCamera starts a capture intent that writes into a temp file; openFilePicker starts a
 * GET_CONTENT chooser filtered by MIME type. The host forwards onRequestPermissionsResult and
 * onActivityResult, which resize images through resizeImage and report to Callback through
 * deliverResult or cancelPending. awaitingResult, pendingRequestCode and pendingFileType hold the
 * single outstanding request: beginRequest sets them and resetPendingState clears them, so a
 * second open call made before the first finishes is cancelled at once.
 */
package app.filechooser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.dalsano.android.mobile2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileChooserController implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Content URI of the temp file passed to the camera as EXTRA_OUTPUT; read when the camera
     * result arrives and nulled after every camera result.
     */
    private Uri         cameraImageUri;
    /**
     * True from beginRequest until delivery or cancellation resets the state.
     */
    private boolean     awaitingResult;
    /**
     * The caller's request code, echoed back in Callback; -1 while idle.
     */
    private int         pendingRequestCode;
    /**
     * Read on a gallery result to decide whether the picked file goes through resizeImage; ANY
     * while idle.
     */
    private FileType    pendingFileType;

    /**
     * Codes handed to Android; results are routed on these, not on the caller's request code.
     */
    private final int galleryRequestCode = 201;
    private final int cameraRequestCode  = 202;

    /**
     * Bounding box in pixels: an image larger in either dimension is scaled down to fit while
     * keeping its aspect ratio.
     */
    private double maxImageWidth  = 1000D;
    private double maxImageHeight = 1000D;

    private final PermissionRequester requester;
    private final Callback            callback;

    public static class PendingException extends Exception {}

    public enum Source { CAMERA, FILE_EXPLORER }

    public enum FileType { ANY, IMAGE, PDF }

    /**
     * requestCode is the value given to openCamera or openFilePicker, and source tells which flow
     * produced the outcome.
     */
    public interface Callback {
        void onResult(int requestCode, Source source, Uri uri);
        void onCancel(int requestCode, Source source);
    }

    public FileChooserController(PermissionRequester requester, Callback callback) {
        this.requester = requester;
        this.callback  = callback;

        // Puts the request fields into their idle values before any request is made.
        resetPendingState();
    }

    /**
     * Produces a .jpg file named "temp_img_" plus the prefix and a date-time stamp, inside the
     * TempFiles directory.
     */
    private File createTempImageFile(String prefix) throws IOException {
        String filePrefix = "temp_img_" + prefix;
        return TempFiles.getInstance().createTempFile(requester.getContext(), filePrefix, "jpg", true);
    }

    /**
     * Boxes the grant results so that List.contains can search them for PERMISSION_DENIED.
     */
    private List<Integer> toIntegerList(int[] intArray) {
        List<Integer> intList = new ArrayList<>();
        for (int i = 0; i < intArray.length; i++) {
            intList.add(intArray[i]);
        }
        return intList;
    }

    /**
     * Decodes the image at srcUri, scales it to fit the max box, writes it as JPEG at quality 90
     * to a new temp file and returns that file's content URI. It returns srcUri unchanged when
     * decoding fails or a side is zero, and null for a null srcUri or any IOException. Example:
     * 4000x3000 gives ratios 0.25 and 0.333, the minimum 0.25 yields 1000x750. An image already
     * inside the box keeps ratio 1.0 but is still re-encoded.
     */
    private Uri resizeImage(Uri srcUri) {

        if (srcUri == null) {
            return null;
        }

        try {
            File newImgFile = createTempImageFile("RESIZED");
            InputStream      inputStream = requester.getContext().getContentResolver().openInputStream(srcUri);
            FileOutputStream outStream   = new FileOutputStream(newImgFile);

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            // bitmap null if decode failed
            if (bitmap == null) {
                inputStream.close();
                outStream.close();
                return srcUri;
            }

            int originalWidth  = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();

            // With a zero side there is nothing to scale, so the source is returned as-is.
            if ((originalWidth == 0) || (originalHeight == 0)) {
                inputStream.close();
                outStream.close();
                bitmap.recycle();
                return srcUri;
            }

            double scaleRatio = 1.0D;

            if ((originalWidth > maxImageWidth) || (originalHeight > maxImageHeight)) {
                double widthRatio  = maxImageWidth  / originalWidth;
                double heightRatio = maxImageHeight / originalHeight;
                scaleRatio = Math.min(widthRatio, heightRatio);
            }

            // The casts truncate toward zero, so a scaled side can come out a pixel below the
            // exact product.
            int newWidth  = (int) (scaleRatio * originalWidth);
            int newHeight = (int) (scaleRatio * originalHeight);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);

            // Reads back the actual bitmap size for the log message.
            newWidth  = scaledBitmap.getWidth();
            newHeight = scaledBitmap.getHeight();

            inputStream.close();
            outStream.flush();
            outStream.close();
            bitmap.recycle();
            scaledBitmap.recycle();
            Log.d("APPDEBUG", String.format("Resized image successfully, dimensions change: (%d, %d) => (%d, %d)", originalWidth, originalHeight, newWidth, newHeight));
            return TempFiles.getInstance().getUriForFile(requester.getContext(), newImgFile);
        }
        catch (IOException ex) {
            Log.d("APPDEBUG", "Failed to resize image, returning null. The cause of resize error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Claims the single request slot. If one is already held, it throws and leaves that request's
     * fields untouched.
     */
    private void beginRequest(int requestCode, FileType fileType) throws PendingException {
        if (awaitingResult) {
            throw new PendingException();
        }
        awaitingResult     = true;
        pendingFileType    = fileType;
        pendingRequestCode = requestCode;
    }

    /**
     * Passing false is how a rejected second request is cancelled without clearing the request
     * still outstanding.
     */
    private void notifyCancel(int requestCode, Source source, boolean resetPendingState) {
        if (resetPendingState) {
            resetPendingState();
        }
        callback.onCancel(requestCode, source);
    }

    /**
     * The temp file is created first because the camera writes its output into that file's content
     * URI. If creation fails, the pending request is cancelled with CAMERA and an error dialog is
     * shown.
     */
    private void launchCamera() {
        try {
            File temp   = createTempImageFile("CAMERA_RAW");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraImageUri = TempFiles.getInstance().getUriForFile(requester.getContext(), temp);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            final Intent chooserIntent = Intent.createChooser(intent, requester.getContext().getString(R.string.pick_from_camera));
            requester.startActivityForResult(chooserIntent, cameraRequestCode, null);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            cancelPending(Source.CAMERA);
            new AlertDialog.Builder(requester.getContext())
                    .setTitle("Failed to create temp file")
                    .setMessage(ex.getLocalizedMessage())
                    .setPositiveButton(R.string.web_ok, null)
                    .show();
        }
    }

    /**
     * Returns the code being cleared, so that deliverResult can still report it after the fields
     * are reset.
     */
    private int resetPendingState() {
        int requestCode = pendingRequestCode;
        awaitingResult     = false;
        pendingRequestCode = -1;
        pendingFileType    = FileType.ANY;
        return requestCode;
    }

    private void cancelPending(Source source) {
        notifyCancel(pendingRequestCode, source, true);
    }

    private void deliverResult(Source source, Uri uri) {
        // The state is reset before calling back, so onResult can start a new request without
        // hitting PendingException.
        int requestCode = resetPendingState();
        callback.onResult(requestCode, source, uri);
    }

    /**
     * Routes by the internal request codes; any other code is ignored and leaves the pending state
     * as it was. On a gallery OK with data, PDF URIs are delivered unchanged, while IMAGE and ANY
     * go through resizeImage, which hands back non-decodable files unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case galleryRequestCode: {
                if (resultCode == Activity.RESULT_OK && (data != null)) {
                    switch (pendingFileType) {
                        case PDF: {
                            deliverResult(Source.FILE_EXPLORER, data.getData());
                            break;
                        }
                        case IMAGE:
                        default: {
                            deliverResult(Source.FILE_EXPLORER, resizeImage(data.getData()));
                        }
                    }
                }
                else {
                    new AlertDialog.Builder(requester.getContext())
                            .setTitle(R.string.cancelled_by_gallery)
                            .setMessage(R.string.operation_aborted)
                            .setPositiveButton(R.string.web_ok, null)
                            .show();
                    cancelPending(Source.FILE_EXPLORER);
                }
                break;
            }
            // On OK the captured file at cameraImageUri is resized; the returned Intent is not
            // read, because the output location was set in advance.
            case cameraRequestCode: {
                if (resultCode == Activity.RESULT_OK) {
                    if (cameraImageUri != null) {
                        Uri resized = resizeImage(cameraImageUri);
                        deliverResult(Source.CAMERA, resized);
                    }
                    else {
                        new AlertDialog.Builder(requester.getContext())
                                .setTitle("No image file returned from camera")
                                .setMessage(R.string.operation_aborted)
                                .setPositiveButton(R.string.web_ok, null)
                                .show();
                        cancelPending(Source.CAMERA);
                    }
                }
                else {
                    new AlertDialog.Builder(requester.getContext())
                            .setTitle(R.string.cancelled_by_camera)
                            .setMessage(R.string.operation_aborted)
                            .setPositiveButton(R.string.web_ok, null)
                            .show();
                    cancelPending(Source.CAMERA);
                }
                cameraImageUri = null;
                break;
            }
        }
    }

    /**
     * Records the request as ANY and asks for CAMERA permission; the flow continues in
     * onRequestPermissionsResult, which handles the reply for galleryRequestCode by launching the
     * camera. A busy controller cancels only this call, with CAMERA.
     */
    public void openCamera(int requestCode) {
        try {
            beginRequest(requestCode, FileType.ANY);
        }
        catch (PendingException ex) {
            notifyCancel(requestCode, Source.CAMERA, false);
            return;
        }

        requester.requestPermissions(new String[] { Manifest.permission.CAMERA }, galleryRequestCode);
    }

    public void openFilePicker(int requestCode, FileType fileType) {
        try {
            beginRequest(requestCode, fileType);
        }
        catch (PendingException ex) {
            notifyCancel(requestCode, Source.FILE_EXPLORER, false);
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String mimeType;

        switch (fileType) {
            case PDF: {
                mimeType = "application/pdf";
                break;
            }
            case IMAGE: {
                mimeType = "image/*";
                break;
            }
            case ANY:
            default: {
                mimeType = "*/*";
            }
        }

        intent.setType(mimeType);
        final Intent chooserIntent = Intent.createChooser(intent, requester.getContext().getString(R.string.pick_from_gallery));
        // The pick result returns through onActivityResult with galleryRequestCode.
        requester.startActivityForResult(chooserIntent, galleryRequestCode, null);
    }

    public void clearTempFiles() {
        TempFiles.getInstance().clearTempFiles(requester.getContext());
    }

    /**
     * Accepts only positive sizes and affects only resizes done after the call.
     */
    public void setMaxImageSize(int maxWidth, int maxHeight) {
        if ((maxWidth <= 0) || (maxHeight <= 0)) {
            throw new IllegalArgumentException("Max image width and height must be positive");
        }

        maxImageWidth  = maxWidth;
        maxImageHeight = maxHeight;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case galleryRequestCode: {
                // An empty grantResults contains no DENIED entry, so the length check is what
                // makes it count as a refusal. Example: [GRANTED] launches the camera, while [] or
                // [GRANTED, DENIED] cancels.
                boolean isGranted = !toIntegerList(grantResults).contains(PackageManager.PERMISSION_DENIED);
                if ((grantResults.length > 0) && isGranted) {
                    launchCamera();
                }
                else {
                    cancelPending(Source.CAMERA);
                    new AlertDialog.Builder(requester.getContext())
                        .setTitle(R.string.please_provide_permission_for_camera_access)
                        .setPositiveButton(R.string.web_ok, null)
                        .show();
                }
            }
        }
    }
}
