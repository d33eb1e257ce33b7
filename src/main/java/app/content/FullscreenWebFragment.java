/*
 * Hosts a page in a WebView that can hand an element such as a video to a native fullscreen view,
 * and reshapes the activity's layout to match. onCreateView builds the WebView inside
 * webView_container and installs two clients. FullscreenChromeClient swaps the page frame for
 * customViewContainer while a custom view is shown. FullscreenClient toggles the spinner and sends
 * failures of the starting URL to the inherited showLoadError. Because onCreateView is overridden
 * without calling super, the parent's PageClient and new-window handling are not installed here;
 * customView being non-null is the shared sign that fullscreen is active.
 */
package app.content;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.util.CustomWebView;

import com.dalsano.android.mobile2.R;

public class FullscreenWebFragment extends WebFragment {

    /**
     * Non-null exactly while the page's fullscreen view is attached to customViewContainer;
     * isCustomViewShowing and the chrome client both read it.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private FrameLayout contentFrame;
    /**
     * The WebView's callback for the current custom view; it is called on hide so the page leaves
     * its own fullscreen state.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Kept so hideCustomView can run the same hide path the WebView itself triggers.
     */
    private FullscreenChromeClient chromeClient;


    public FullscreenWebFragment(){
        super();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pauses the WebView here, matching the webView.onResume call in the parent's onResume.
        webView.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Leaves fullscreen before stopping so the toolbar, bottom navigation, orientation and
        // window flag are restored rather than left changed.
        if(isCustomViewShowing()){
            hideCustomView();
        }
    }

    /**
     * Forces landscape, hides the activity's toolbar and bottom navigation, stretches
     * webView_container to fill its parent and sets the fullscreen window flag; exitFullscreen
     * reverses these, giving the container a wrap-content height.
     */
    public void enterFullscreen(){
        if(getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bottom_navigation).setVisibility(View.GONE);

        // Looked up through the activity, not this fragment's own view, so the first view with
        // this id in the activity's hierarchy is the one resized.
        final RelativeLayout videoLayout = getActivity().findViewById(R.id.webView_container);
        videoLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.requestLayout();
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void exitFullscreen(){
        if(getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.bottom_navigation).setVisibility(View.VISIBLE);

        final RelativeLayout videoLayout = getActivity().findViewById(R.id.webView_container);
        videoLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        videoLayout.requestLayout();

        getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Runs the chrome client's hide logic directly; with no custom view showing, it only calls the
     * base implementation.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
        return;
    }

    public boolean isCustomViewShowing(){
        return (customView != null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_videowebview, container, false);
        customViewContainer = v.findViewById(R.id.customViewContainer);
        progressContainer = v.findViewById(R.id.progressBar_container);
        // contentFrame and customViewContainer trade visibility whenever a custom view is shown or
        // hidden.
        contentFrame = v.findViewById(R.id.content_frame);

        RelativeLayout webViewContainer = v.findViewById(R.id.webView_container);
        // Created in code and added to webView_container so it fills that container.
        webView = new CustomWebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webViewContainer.addView(webView);

        FullscreenClient client = new FullscreenClient();
        webView.setWebViewClient(client);

        chromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(chromeClient);

        // JavaScript on, the default cache mode instead of the parent's no-cache, and saved form
        // data.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setSaveFormData(true);

        return v;
    }

    class FullscreenChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The orientation variant is routed to the two-argument form, so the requested
            // orientation is ignored and landscape comes from enterFullscreen.
            onShowCustomView(view, callback);
            return;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A request while one view is already shown is answered at once as hidden, so at most
            // one custom view is attached.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            contentFrame.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
            enterFullscreen();
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (customView == null)
                return;

            contentFrame.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Order: hide and detach the view, notify the WebView through the stored callback,
            // then clear the field before restoring the activity layout.
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customViewCallback.onCustomViewHidden();
            customView = null;
            exitFullscreen();
        }
    }
    /**
     * Shows the spinner during loads and reports errors only when they concern the fragment's
     * starting URL.
     */
    class FullscreenClient extends WebViewClient {
        /**
         * Never set to false in this client, so showLoadError always receives true from it.
         */
        Boolean serverError = true;
        /**
         * Read when the client is created in onCreateView, so the fragment's arguments must be set
         * by then.
         */
        String initialUrl = getArguments().getString("url");
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            serverError = true;
            // Hides the page behind the spinner; onPageFinished reveals it again.
            if (webView.getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Uri requestUri = request.getUrl();
            // Exact string equality: a failing URL that differs only by a trailing slash or query
            // is not reported.
            if(requestUri.toString().equals(initialUrl)){
                showLoadError(serverError);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if(failingUrl.equals(initialUrl)){
                showLoadError(serverError);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler errorHandler, SslError error) {
            // Any SSL error, for any URL, goes to showLoadError, which stops the load and shows
            // the dialog.
            showLoadError(serverError);
        }

    }
}
