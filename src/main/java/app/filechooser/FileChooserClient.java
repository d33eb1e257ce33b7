/*
 * Connects a WebView's file-input requests to FileChooserController. onShowFileChooser wraps
 * WebView's array callback into a single-Uri callback, stores it in filePathCallback and shows a
 * dialog where the user picks camera or file picker. The controller reports back through the
 * anonymous Callback, which passes the Uri (or null on cancel) to the stored callback and then
 * clears it, so a later report is ignored. The host must forward onActivityResult and
 * onRequestPermissionsResult here, and call release to delete the controller's temp files.
 */
package app.filechooser;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.dalsano.android.mobile2.R;

public class FileChooserClient extends WebChromeClient {

    /**
     * WebView callback still waiting for an answer; null means no choice is outstanding, and every
     * delivery path nulls it so each request is answered at most once.
     */
    private ValueCallback<Uri> filePathCallback;

    private final FileChooserController controller;
    private final PermissionRequester   requester;
    /**
     * requestCode and source are ignored here, because this client only ever has one WebView
     * callback waiting at a time.
     */
    private final FileChooserController.Callback callback = new FileChooserController.Callback() {
        @Override
        public void onResult(int requestCode, FileChooserController.Source source, Uri uri) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(uri);
                filePathCallback = null;
            }
        }

        @Override
        public void onCancel(int requestCode, FileChooserController.Source source) {
            cancelFilePathCallback();
        }
    };

    public FileChooserClient(PermissionRequester requester) {
        controller = new FileChooserController(requester, callback);
        this.requester = requester;
    }

    private void cancelFilePathCallback() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Adapts the single-Uri result to WebView's Uri[] contract: null stays null and a Uri becomes
     * a one-element array.
     */
    private ValueCallback<Uri> wrapCallback(final ValueCallback<Uri[]> fileCallback) {
        return new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                if (uri == null) {
                    fileCallback.onReceiveValue(null);
                }
                else {
                    fileCallback.onReceiveValue(new Uri[] { uri });
                }
            }
        };
    }

    private void showChooser(ValueCallback<Uri> fileCallback) {
        // Answers any earlier callback with null before overwriting the field, so a WebView left
        // waiting from a previous request is not silently dropped.
        cancelFilePathCallback();

        this.filePathCallback = fileCallback;
        // The dialog is not cancelable, so apart from choosing an item, the only way out is the
        // negative button, which answers the WebView with null.
        new AlertDialog.Builder(requester.getContext())
            .setItems(R.array.file_picker_types, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item index 0 starts the camera flow and index 1 the file picker for any
                    // type; the request code passed is always 0.
                    switch (which) {
                        case 0: {
                            controller.openCamera(0);
                            break;
                        }
                        case 1: {
                            controller.openFilePicker(0, FileChooserController.FileType.ANY);
                            break;
                        }
                    }
                }
            })
            .setCancelable(false)
            .setNegativeButton(R.string.web_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelFilePathCallback();
                }
            })
            .show();
    }

    public void release() {
        controller.clearTempFiles();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no callback waiting, the result is not forwarded to the controller and a dialog
        // reports the invalid state instead.
        if (filePathCallback == null) {
            new AlertDialog.Builder(requester.getContext())
                .setTitle(R.string.operation_aborted)
                .setMessage(R.string.invalid_app_state_msg)
                .setPositiveButton(R.string.web_ok, null)
                .show();
        }
        else {
            controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        showChooser(wrapCallback(filePathCallback));
        // Returning true tells WebView that this client handles the chooser and will invoke the
        // callback itself.
        return true;
    }
}
