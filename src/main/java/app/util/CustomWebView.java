package app.util;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that the in-app web pages build in code.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }
}
