/*
 * A Robolectric shadow for WebView that appends every evaluated script to a list in call order,
 * then hands the call on to ShadowWebView so that its last-script record still works. Tests read
 * the list through Shadow.extract.
 */
package com.dalsano.monex_boom_white_label_api;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script a WebView evaluates, in order (ShadowWebView keeps only the last). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
