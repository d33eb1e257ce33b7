/*
 * Hosts a WebView for an account-opening flow whose start URL comes from the launching intent's
 * "url" extra; if that extra is missing, the activity finishes at once. The page reaches native
 * code in two ways: a JavaScriptBridge registered as "____android", and navigations that
 * shouldOverrideUrlLoading intercepts. Those navigations close the activity, hand PDFs to an
 * external viewer, or let the WebView load the URL. Main-frame load errors replace the page with
 * about:blank. File uploads go through FileChooserClient, which must receive this activity's
 * permission and activity results. Back presses always ask for confirmation first, and onCreate
 * builds the chrome client, handler and bridge before configureWebView uses them.
 */
package com.dalsano.android.mobile2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.filechooser.FileChooserClient;
import app.filechooser.PermissionRequester;

import app.util.LocaleUtil;

import com.google.common.base.Function;
import com.google.common.base.Optional;

public class AccountOpeningActivity extends LocalizedActivity {
    /**
     * Also receives forwarded activity and permission results, and is released in onDestroy.
     */
    private FileChooserClient chromeClient;

    private JavaScriptBridge nativeBridge;
    /**
     * JavascriptInterface methods run on a WebView thread, so the bridge posts its UI work through
     * this main-looper handler.
     */
    private Handler mainHandler;

    /**
     * Clears SSL choices, history and cache so that each session starts with no state kept from an
     * earlier one.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(final WebView view) {
        WebSettings settings = view.getSettings();
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(false);
        settings.setJavaScriptEnabled(true);

        view.clearSslPreferences();
        view.clearHistory();
        view.clearCache(true);

        view.setWebChromeClient(chromeClient);
        view.setWebViewClient(createWebViewClient(view));
        // Removing the name before adding it leaves exactly one object bound as "____android".
        view.removeJavascriptInterface("____android");
        view.addJavascriptInterface(nativeBridge,"____android");
    }

    private FileChooserClient createChromeClient() {
        // Finishes the activity when the page asks to close its window.
        return new FileChooserClient(new PermissionRequester(this)) {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }
        };
    }

    private WebViewClient createWebViewClient(final WebView webView) {
        return new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description,
                                        final String failingUrl) {
                webView.loadUrl("about:blank");
            }

            // Only main-frame failures are forwarded to the older overload; a failed subresource
            // leaves the page as it is.
            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request,
                                        final WebResourceError error) {
                if (request.isForMainFrame()) {
                    onReceivedError(view,
                            error.getErrorCode(),
                            error.getDescription().toString(),
                            request.getUrl().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                if (request.isForMainFrame()) {
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                } else {
                    // only main frame URLs are handled
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (url == null) {
                    // we don't handle nil URL
                    return false;
                }

                // For example, a URL with scheme "action" and host "close", compared without
                // regard to case, finishes the activity.
                Uri uri = Uri.parse(url);

                // handle action
                if ("action".equalsIgnoreCase(uri.getScheme()) && "close".equalsIgnoreCase(uri.getAuthority())) {
                    finish();
                    return true;
                }

                // open external pdf with external app
                String lastPathSegment = uri.getLastPathSegment();
                // The last path segment excludes the query, so a URL ending in /docs/terms.PDF?v=2
                // has the segment terms.PDF and counts as a PDF.
                boolean isPdf = lastPathSegment != null && lastPathSegment.toLowerCase().endsWith(".pdf");
                if (isPdf) {
                    // view pdf with android
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK lets the viewer open in its own task.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooser = Intent.createChooser(viewIntent, "");
                    startActivity(chooser);
                    return true;
                }

                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        };
    }

    /**
     * True only for URLs that begin with the exact https localhost prefix, compared
     * case-sensitively, and that contain no angle brackets; for example, a localhost URL whose
     * query holds a '<' is rejected.
     */
    public static boolean isLocalAppUrl(Uri uri) {
        String url = uri.toString();

        if (!url.startsWith("https://localhost/")) {
            return false;
        }

        return !(url.contains("<") || url.contains(">"));
    }

    private void loadInitialUrl(WebView webView) {
        // Guava's transform rejects a null result, so only an intent holding a url starts the chain.
        Optional<String> url = Optional.fromNullable(getIntent().getStringExtra("url") != null ? getIntent() : null)
                .transform(new Function<Intent, Bundle>() {
                    @Override
                    public Bundle apply(Intent intent) {
                        return intent.getExtras();
                    }
                })
                .transform(new Function<Bundle, String>() {
                    @Override
                    public String apply(Bundle extras) {
                        return extras.getString("url", null);
                    }
                });

        // Loads the extra's URL; an intent without one closes the activity.
        if (url.isPresent()) {
            webView.loadUrl(url.get());
        } else {
            finish();
        }
    }

    /**
     * Appends a "lang" query parameter holding LocaleUtil's language code, then swaps the https
     * localhost prefix for the remote host. For example, a localhost path open?step=1 becomes the
     * same path on that host with &lang= and the code added.
     */
    public static String buildLocalizedUrl(Context context, Uri url) {
        String lang = LocaleUtil.getLanguageCode(context);
        return url.buildUpon().appendQueryParameter("lang", lang).build().toString().replace("https://localhost/", "https://trade.brokerage.example/");
    }

    // Exit confirmation popup
    public void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.account_opening_exit_confirmation_title);
        builder.setMessage(R.string.account_opening_exit_confirmation_message);
        builder.setPositiveButton(R.string.account_opening_exit_confirmation_exit_and_finish_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountOpeningActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.account_opening_exit_confirmation_cancel, null);
        builder.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the chooser return the picked file to the page.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        showExitConfirmation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These three must exist before configureWebView, which registers chromeClient and
        // nativeBridge.
        chromeClient = createChromeClient();
        mainHandler = new Handler(getMainLooper());
        nativeBridge = new JavaScriptBridge();

        setContentView(R.layout.activity_account_opening);
        WebView view = findViewById(R.id.webview);
        configureWebView(view);
        loadInitialUrl(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (chromeClient != null) {
            chromeClient.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so that the file chooser can go on once permission is
        // decided.
        chromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The page calls showExitAlertInNative on the "____android" object; the confirmation dialog is
     * then shown on the main thread.
     */
    private class JavaScriptBridge {
        @JavascriptInterface
        public void showExitAlertInNative() {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showExitConfirmation();
                    }
                });
            }
        }
    }
}
