/*
 * Runs one file pick or camera capture at a time for a host screen and hands the resulting Uri
 * back through ResultCallback. openCamera and openFilePicker first claim the single pending slot
 * through beginRequest, which stores the caller's request code and accept type. The camera path
 * then asks for the CAMERA permission, and onRequestPermissionsResult launches the capture; the
 * picker path starts a GET_CONTENT chooser directly. The host must forward onActivityResult and
 * the permission results here, where picked images are downscaled into a temp JPEG and
 * deliverResult or cancelRequest frees the slot and calls the callback with the stored code.
 */
package app.filechooser2;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.R;

class FileChooser implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Picks the MIME filter for the picker; PDF results also skip resizing, while ANY and IMAGE
     * results pass through resizeImage.
     */
    public enum AcceptType {
        ANY, IMAGE, PDF
    }

    public enum Source {
        CAMERA, FILE_EXPLORER
    }

    /**
     * A rejected duplicate request also gets onCancelled, carrying its own request code.
     */
    public interface ResultCallback {
        void onCancelled(int requestCode, Source source);

        void onResult(int requestCode, Source source, Uri uri);
    }

    /**
     * Internal codes passed to the host; the caller's code is kept in pendingRequestCode, and only
     * that one reaches the callback. Permission results for the camera also arrive under
     * FILE_REQUEST_CODE.
     */
    private final int FILE_REQUEST_CODE = 201;
    private final int CAMERA_REQUEST_CODE = 202;

    /**
     * Cover exception lỗi khi spam mở quá nhiều file chooser / camera
     */
    public static class PendingRequestException extends Exception {
    }

    /**
     * Kept as doubles so that maxWidth / originalWidth in resizeImage divides in floating point
     * instead of truncating to zero.
     */
    private double maxWidth = 1000;
    private double maxHeight = 1000;

    /**
     * FileProvider Uri of the file the camera app writes to; set in launchCamera and reset after
     * each camera result.
     */
    private Uri cameraImageUri;
    private ActivityHost host;
    private ResultCallback callback;
    private AcceptType acceptType;
    /**
     * Together with pendingRequestCode and acceptType, this forms the single request slot;
     * beginRequest fills it and clearPendingRequest empties it.
     */
    private boolean hasPendingRequest;
    private int pendingRequestCode;

    public FileChooser(ActivityHost host, ResultCallback callback) {
        this.host = host;
        this.callback = callback;
        // Puts the slot into its empty state: no pending request, code -1, type ANY.
        clearPendingRequest();
    }

    /**
     * Names look like temp_img_<tag>_<timestamp><random>.jpg in the shared temp folder, so each
     * call makes a new file.
     */
    private File createTempImageFile(String tag) throws IOException {
        String fileName = "temp_img_" + tag;
        return TempFiles.getInstance().createTempFile(host.getContext(), fileName, "jpg", true);
    }

    /**
     * Boxes the grant results so that List.contains can test for PERMISSION_DENIED.
     */
    private List<Integer> toIntegerList(int[] items) {
        List<Integer> list = new ArrayList<Integer>();

        for (int i = 0; i < items.length; i++) {
            list.add(items[i]);
        }

        return list;
    }

    /**
     * Re-encodes the picked image as a quality-90 JPEG in a new temp file that fits within
     * maxWidth by maxHeight, and returns that file's FileProvider Uri. Input that does not decode
     * as a bitmap (such as a non-image picked with ANY) or that has a zero dimension is returned
     * unchanged; an IOException yields null.
     */
    private Uri resizeImage(Uri uri) {
        if (uri == null) {
            return null;
        }

        try {
            File resizedFile = createTempImageFile("RESIZED");
            InputStream inputStream = host.getContext().getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(resizedFile);

            // Decode chiều rộng và chiều cao ban đầu của ảnh
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // decodeStream returns null for data it cannot decode, so the original Uri is passed
            // through.
            if (bitmap == null) {
                inputStream.close();
                outputStream.close();
                return uri;
            }

            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            if (originalWidth == 0 || originalHeight == 0) {
                inputStream.close();
                outputStream.close();
                bitmap.recycle();
                return uri;
            }

            // Làm giảm kích thước hình theo tỉ lệ khi chiều dài hoặc rộng vượt ngưỡng tối đa
            double ratio = 1;
            // Scales by the tighter of the two limits so the aspect ratio is kept: 4000x3000 gives
            // min(0.25, 0.333) = 0.25, so 1000x750. Images already within both limits keep a ratio
            // of 1 and are only re-encoded.
            if (originalWidth > maxWidth || originalHeight > maxHeight) {
                ratio = Math.min(maxWidth / originalWidth, maxHeight / originalHeight);
            }

            // The int cast truncates, so a fractional size is rounded down.
            Bitmap resized = Bitmap.createScaledBitmap(
                bitmap,
                (int) (ratio * originalWidth),
                (int) (ratio * originalHeight),
                true
            );

            resized.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            int newWidth = resized.getWidth();
            int newHeight = resized.getHeight();

            inputStream.close();
            outputStream.flush();
            outputStream.close();
            bitmap.recycle();
            resized.recycle();

            Log.d(
                "EXAMPLEDEBUG",
                String.format(
                    "Resized image successfully, dimensions change: (%d, %d) => (%d, %d)",
                    originalWidth,
                    originalHeight,
                    newWidth,
                    newHeight
                )
            );

            // The caller gets a content Uri for the new file, not the source Uri.
            return TempFiles.getInstance().getUriForFile(host.getContext(), resizedFile);
        } catch (IOException exception) {
            Log.d("EXAMPLEDEBUG", "Failed to resize image, returning null. The cause of resize error: " + exception.getLocalizedMessage());
            exception.printStackTrace();
            return null;
        }

    }

    /**
     * Claims the single slot, or throws if one is already held, leaving the held request
     * untouched.
     */
    private void beginRequest(int requestCode, AcceptType acceptType) throws PendingRequestException {
        if (hasPendingRequest) {
            throw new PendingRequestException();
        }

        hasPendingRequest = true;
        this.acceptType = acceptType;
        pendingRequestCode = requestCode;
    }

    /**
     * The flag lets a rejected duplicate notify its own caller without clearing the request still
     * in progress.
     */
    private void notifyCanceled(int requestCode, Source source, boolean shouldClearPendingRequest) {
        if (shouldClearPendingRequest) {
            clearPendingRequest();
        }

        callback.onCancelled(requestCode, source);
    }

    /**
     * Creates the output file first and passes its Uri as EXTRA_OUTPUT so the camera app writes
     * the image there. onActivityResult then reads cameraImageUri rather than the result Intent.
     */
    private void launchCamera() {
        try {
            File photoFile = createTempImageFile("CAMERA_RAW");
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraImageUri = TempFiles.getInstance().getUriForFile(host.getContext(), photoFile);

            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            Intent chooserIntent = Intent.createChooser(openCameraIntent, host.getContext().getString(R.string.camera_chooser_title));
            host.startActivityForResult(chooserIntent, CAMERA_REQUEST_CODE, null);
        } catch (IOException exception) {
            exception.printStackTrace();
            // Cancelling here frees the slot, since startActivityForResult was never reached and
            // no activity result will follow.
            cancelRequest(Source.CAMERA);
            new AlertDialog.Builder(host.getContext())
                .setTitle("Failed to create temp file")
                .setMessage(exception.getLocalizedMessage())
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
        }
    }

    /**
     * Returns the code being cleared, so deliverResult can still report it after the slot is
     * reset.
     */
    private int clearPendingRequest() {
        int requestCode = pendingRequestCode;

        hasPendingRequest = false;
        pendingRequestCode = -1;
        acceptType = AcceptType.ANY;
        return requestCode;
    }

    /**
     * Reports the stored caller code, not an internal one, and frees the slot.
     */
    private void cancelRequest(Source source) {
        notifyCanceled(pendingRequestCode, source, true);
    }

    private void deliverResult(Source source, Uri uri) {
        // The slot is freed before the callback runs, so the callback itself can start a new
        // request.
        int requestCode = clearPendingRequest();
        callback.onResult(requestCode, source, uri);
    }

    /**
     * Handles only the two internal codes; any other code is ignored and leaves the slot as it is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_REQUEST_CODE:
                // A null Intent is handled like a cancel, because the picked Uri is read from
                // data.getData().
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    switch (acceptType) {
                        case PDF:
                            // PDF files are delivered as-is, without resizing
                            deliverResult(FileChooser.Source.FILE_EXPLORER, data.getData());
                            return;
                        default:
                            break;
                    }

                    // ANY and IMAGE results go through resizeImage, which may return the original
                    // Uri, a new temp Uri, or null on failure.
                    deliverResult(FileChooser.Source.FILE_EXPLORER, resizeImage(data.getData()));
                } else {
                    new AlertDialog.Builder(host.getContext())
                        .setTitle(R.string.file_picker_no_result)
                        .setMessage(R.string.file_chooser_error_hint)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
                    cancelRequest(Source.FILE_EXPLORER);
                }
                break;

            case CAMERA_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Success is judged only by the result code; the image is whatever the camera
                    // app wrote to cameraImageUri.
                    if (cameraImageUri != null) {
                        deliverResult(FileChooser.Source.CAMERA, resizeImage(cameraImageUri));
                    } else {
                        new AlertDialog.Builder(host.getContext())
                            .setTitle("No image file returned from camera")
                            .setMessage(R.string.file_chooser_error_hint)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .show();
                        cancelRequest(Source.CAMERA);
                    }
                } else {
                    new AlertDialog.Builder(host.getContext())
                        .setTitle(R.string.camera_no_result)
                        .setMessage(R.string.file_chooser_error_hint)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
                    cancelRequest(Source.CAMERA);
                }
                // Cleared after both outcomes; the next launchCamera sets a fresh Uri.
                cameraImageUri = null;
                break;
        }
    }

    /**
     * Claims the slot with type ANY and asks for the CAMERA permission; the capture starts only
     * from onRequestPermissionsResult. A second request made while one is pending gets onCancelled
     * with its own code, and nothing else happens.
     */
    public void openCamera(int requestCode) {
        try {
            beginRequest(requestCode, AcceptType.ANY);
        } catch (PendingRequestException ex) {
            notifyCanceled(requestCode, FileChooser.Source.CAMERA, false);
            return;
        }

        // The camera permission request uses the same code as the file picker
        host.requestPermissions(new String[]{Manifest.permission.CAMERA}, FILE_REQUEST_CODE);
    }

    public void openFilePicker(int requestCode, AcceptType acceptType) {
        try {
            beginRequest(requestCode, acceptType);
        } catch (PendingRequestException ex) {
            notifyCanceled(requestCode, FileChooser.Source.FILE_EXPLORER, false);
            return;
        }

        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);
        String mimeType = "*/*";

        switch (acceptType) {
            case IMAGE:
                mimeType = "image/*";
                break;

            case PDF:
                mimeType = "application/pdf";
                break;
        }

        getIntent.setType(mimeType);
        Intent chooserIntent = Intent.createChooser(getIntent, host.getContext().getString(R.string.file_chooser_title));
        host.startActivityForResult(chooserIntent, FILE_REQUEST_CODE, null);
    }

    /**
     * Deletes every temp file, including resized results already handed to the callback, so call
     * it only once those Uris are no longer read.
     */
    public void clearCache() {
        TempFiles.getInstance().clearTempFiles(host.getContext());
    }

    /**
     * Counts as granted only when the result array is non-empty and holds no PERMISSION_DENIED. An
     * empty array, as when the request is interrupted, counts as a denial and cancels the camera
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_REQUEST_CODE:
                boolean isGranted = !toIntegerList(grantResults).contains(PackageManager.PERMISSION_DENIED);
                if ((grantResults.length > 0) && isGranted) {
                    launchCamera();
                } else {
                    cancelRequest(FileChooser.Source.CAMERA);
                    new AlertDialog.Builder(host.getContext())
                        .setTitle(R.string.camera_permission_denied)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
                }
                break;
        }
    }
}
