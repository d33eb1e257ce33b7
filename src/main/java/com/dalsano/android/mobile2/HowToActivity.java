/*
 * Shows how-to HTML named by a string resource in a WebView that skips the cache, blocks network
 * loads and turns off geolocation. The request also carries no-cache headers. The WebView is
 * destroyed and its field nulled when the activity's window is detached, so that a later
 * onLowMemory skips it.
 */
package com.dalsano.android.mobile2;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

public class HowToActivity extends LocalizedActivity {
    private static final String TAG = HowToActivity.class.toString();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.how_to);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        webView = findViewById(R.id.howto_webview);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Network loads are blocked, so the resource URL must point at content that loads without
        // the network.
        webView.getSettings().setBlockNetworkLoads(true);
        webView.getSettings().setGeolocationEnabled(false);
        Map<String, String> extraHeaders = new HashMap<>(2, 1.0f); // initial capacity is 2, which is the maximum
        extraHeaders.put("Pragma", "no-cache");
        extraHeaders.put("Cache-Control", "no-cache");
        webView.loadUrl(getString(R.string.howto_html), extraHeaders);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.destroy();
            // Nulled so onLowMemory and a second detach don't touch the destroyed view.
            webView = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (webView != null) {
            webView.clearCache(true);
        }
    }
}
