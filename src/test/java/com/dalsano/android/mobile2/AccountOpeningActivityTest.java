/*
 * Tests AccountOpeningActivity, a WebView screen opened with a url extra. Its static rules decide
 * which launch URLs count as local and how they are rewritten with a lang parameter. The started
 * activity loads the given URL with JavaScript enabled and a bridge named ____android. The tests
 * then drive the WebViewClient, the WebChromeClient, Back and the bridge directly. They check how
 * the page may close the screen, which PDF links leave the app and what a load error shows, using
 * WebResourceRequest objects faked with a proxy.
 */
package com.dalsano.android.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import app.util.LocaleUtil;

@RunWith(RobolectricTestRunner.class)
public class AccountOpeningActivityTest {
    /**
     * Launch URL for the tests; buildLocalizedUrl maps the localhost form of it to this address
     * plus lang.
     */
    private static final String URL = "https://trade.brokerage.example/open?a=1";

    /**
     * Without a url no extra is set, and the activity finishes at once.
     */
    private AccountOpeningActivity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountOpeningActivity.class);
        if (url != null) intent.putExtra("url", url);
        // setup runs create, start and resume, so the first load has been requested on return.
        return Robolectric.buildActivity(AccountOpeningActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(AccountOpeningActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** A WebResourceRequest as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only isForMainFrame returns the flag; every other method returns the parsed Uri, so the
        // client under test may call only that method and getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    @Test
    public void launchUrlRulesAndLoad() throws Exception {
        // Only the exact host localhost counts. A host that merely begins with it is refused, and
        // so is a query holding < or >.
        assertTrue(AccountOpeningActivity.isLocalAppUrl(Uri.parse("https://localhost/open?a=1")));
        assertFalse(AccountOpeningActivity.isLocalAppUrl(Uri.parse("https://localhost.evil.example/open")));
        assertFalse(AccountOpeningActivity.isLocalAppUrl(Uri.parse("https://localhost/open?a=<b")));
        assertFalse(AccountOpeningActivity.isLocalAppUrl(Uri.parse("https://localhost/open?a=b>")));
        String lang = LocaleUtil.getLanguageCode(RuntimeEnvironment.getApplication());
        // lang comes from LocaleUtil and is appended after the existing query with &.
        assertEquals(URL + "&lang=" + lang, AccountOpeningActivity.buildLocalizedUrl(
                RuntimeEnvironment.getApplication(), Uri.parse("https://localhost/open?a=1")));

        AccountOpeningActivity activity = start(URL);
        WebView view = activity.findViewById(R.id.webview);
        // The loaded URL is the extra, unchanged.
        assertEquals(URL, web(activity).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertNotNull(web(activity).getJavascriptInterface("____android"));
        assertFalse(activity.isFinishing());

        assertTrue(start(null).isFinishing());
    }

    @Test
    public void leavingNeedsCloseOrConfirmation() throws Exception {
        AccountOpeningActivity activity = start(URL);
        // The action scheme is consumed (true) and closes the screen without asking.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(
                activity.findViewById(R.id.webview), request("action://close", true)));
        assertTrue(activity.isFinishing());

        activity = start(URL);
        web(activity).getWebChromeClient().onCloseWindow(activity.findViewById(R.id.webview));
        assertTrue(activity.isFinishing());

        // Back asks first; cancel stays.
        activity = start(URL);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        // The page's bridge call, as the page's script makes it, asks the same; exit leaves.
        Object bridge = web(activity).getJavascriptInterface("____android");
        // The bridge is typed only as Object here, so its method is found and called by
        // reflection.
        Method exitAlert = bridge.getClass().getMethod("showExitAlertInNative");
        exitAlert.setAccessible(true);
        exitAlert.invoke(bridge);
        // The dialog appears only after the main looper runs, so the bridge method posts its work
        // rather than showing the dialog directly.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pdfOpensOutsideAndErrorsShowBlank() {
        AccountOpeningActivity activity = start(URL);
        WebView view = activity.findViewById(R.id.webview);
        WebViewClient client = web(activity).getWebViewClient();

        // Ordinary pages stay in the WebView, and so does a PDF requested by a subframe; neither
        // starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://trade.brokerage.example/next", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://trade.brokerage.example/a.pdf", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The match ignores case and the query, so ".PDF?x=1" in the main frame is handed to a
        // chooser wrapping a VIEW intent for the same address.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://trade.brokerage.example/doc/Terms.PDF?x=1", true)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent viewIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals("https://trade.brokerage.example/doc/Terms.PDF?x=1", viewIntent.getDataString());

        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a subresource leaves the page loaded.
        client.onReceivedError(view, request("https://trade.brokerage.example/logo.png", false), error);
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        // A main-frame error replaces the page with about:blank.
        client.onReceivedError(view, request(URL, true), error);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }
}
