/*
 * Lets a file input on a WebView page be answered from the camera or the file picker.
 * onShowFileChooser wraps the page's multi-Uri callback into a single-Uri one, stores it, and
 * shows a two-item source dialog that starts the matching FileChooser request. The owning screen
 * must forward onActivityResult and the permission results here, and FileChooser's callback then
 * passes one Uri, or null on cancel, back to the page. At most one page callback is held, and each
 * is answered once and then dropped.
 */
package app.filechooser2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.R;

public class FileChooserChromeClient extends WebChromeClient {
    /**
     * Initialised as a field, so it exists before the constructor hands it to FileChooser.
     */
    private final FileChooser.ResultCallback resultListener = new FileChooser.ResultCallback() {
        @Override
        public void onCancelled(int requestCode, FileChooser.Source source) {
            cancelPendingCallback();
        }

        @Override
        public void onResult(int requestCode, FileChooser.Source source, Uri uri) {
            // The page callback may already be gone, for example when the onCancelled sent for a
            // rejected duplicate request cleared it; the result is then dropped.
            if (filePathCallback == null) {
                return;
            }

            filePathCallback.onReceiveValue(uri);
            filePathCallback = null;
        }
    };
    private FileChooser fileChooser;
    private ActivityHost host;
    private ValueCallback<Uri> filePathCallback;

    public FileChooserChromeClient(ActivityHost host) {
        this.fileChooser = new FileChooser(host, resultListener);
        this.host = host;
    }

    /**
     * Answers the page with null, which WebView treats as no file chosen, and forgets the
     * callback.
     */
    private void cancelPendingCallback() {
        if (filePathCallback == null) {
            return;
        }

        filePathCallback.onReceiveValue(null);
        filePathCallback = null;
    }

    /**
     * Adapts FileChooser's single Uri to the array WebView expects: a Uri becomes a one-element
     * array, and null stays null.
     */
    private ValueCallback<Uri> wrapCallback(ValueCallback<Uri[]> callback) {
        return new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                if (uri == null) {
                    callback.onReceiveValue(null);
                } else {
                    callback.onReceiveValue(new Uri[]{uri});
                }
            }
        };
    }

    private void showChooserDialog(ValueCallback<Uri> callback) {
        // An unanswered earlier callback is resolved with null before the new one replaces it.
        cancelPendingCallback();
        filePathCallback = callback;

        new AlertDialog.Builder(host.getContext())
            .setItems(R.array.file_source_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichItem) {
                        // Item 0 opens the camera and item 1 opens the picker with no type filter.
                        // Both use request code 0, which FileChooser echoes back but the callbacks
                        // here do not read.
                        switch (whichItem) {
                            case 0:
                                fileChooser.openCamera(0);
                                break;
                            case 1:
                                fileChooser.openFilePicker(0, FileChooser.AcceptType.ANY);
                                break;
                        }
                    }
                })
            .setCancelable(false)
            .setNegativeButton(R.string.file_chooser_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelPendingCallback();
                    }
                })
            .show();
    }

    public void release() {
        fileChooser.clearCache();
    }

    /**
     * Results are forwarded only while a page callback is waiting; otherwise an error dialog is
     * shown and FileChooser is not told.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (filePathCallback == null) {
            new AlertDialog.Builder(host.getContext())
                .setTitle(R.string.file_chooser_error_hint)
                .setMessage(R.string.no_pending_file_request)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
            return;
        }
        fileChooser.onActivityResult(requestCode, resultCode, data);
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        fileChooser.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        showChooserDialog(wrapCallback(filePathCallback));
        // Returning true tells WebView this client takes the request and will invoke the callback.
        return true;
    }
}
