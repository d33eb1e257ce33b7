/*
 * Shows site pages in a WebView and decides which links stay inside, which go to other apps and
 * which end in an error dialog. onCreateView builds a no-cache WebView and installs PageClient for
 * progress, URL routing and error reporting. It also installs a chrome client that answers
 * new-window requests with an unattached child WebView used only to redirect navigations. onResume
 * loads the url argument once, guarded by an isNewWebView flag written back into the arguments.
 * PageClient's serverError flag selects the message in showLoadError, and errorDialogShowing keeps
 * only one dialog up; FullscreenWebFragment reuses the public fields, showLoadError and lifecycle
 * methods.
 */
package app.content;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.util.CookieUtil;
import app.util.CustomWebView;
import app.util.NetworkChecker;

import com.dalsano.android.mobile2.MainActivity;
import com.dalsano.android.mobile2.R;

import java.util.HashMap;
import java.util.Map;

public class WebFragment extends Fragment {

    /**
     * URL fragments handed to an outside app by the new-window child client when some app can
     * handle them.
     */
    private String[] authUrls = {"https://trade.broker.example/link/authopen",
            "https://trade.broker.example/link/otpauth",
            "appauth://open",
            "appauth://totp"
    };
    /**
     * Fragments that, found anywhere in a link, make handleUrl load it in the activity with a
     * Referer header; the repeated entries do not change any result.
     */
    private String[] disclaimerUrls = {"https://www.broker.example/en/disclaimer/",
            "https://www.broker.example/zh/disclaimer/",
            "https://www.broker.example/gb/disclaimer/",
            "https://www.broker.example/en/privacy/",
            "https://www.broker.example/zh/privacy/",
            "https://www.broker.example/gb/privacy/",
            "https://www.broker.example/en/disclaimer/",
            "https://www.broker.example/zh/disclaimer/",
            "https://www.broker.example/gb/disclaimer/",
            "https://www.broker.example/en/privacy/",
            "https://www.broker.example/zh/privacy/",
            "https://www.broker.example/gb/privacy/"};
    /**
     * Site roots opened externally. Matching is by substring and handleUrl tests disclaimerUrls
     * first, so disclaimer and privacy pages under these roots are caught before this list.
     */
    private String[] siteUrls = {"https://www.broker.example/en/", "https://www.broker.example/zh/", "https://www.broker.example/gb/", "https://www.broker.example/en/", "https://www.broker.example/zh/", "https://www.broker.example/gb/"};
    /**
     * Phone links sent to the dialer.
     */
    private String[] phoneUrls = {"tel:+000-10000001", "tel:+000-10000002"};
    private final String logTag = "APPDEBUG";

    /**
     * Public so FullscreenWebFragment can assign its own views to them in its onCreateView.
     */
    public RelativeLayout progressContainer;
    public CustomWebView webView;

    public WebFragment() {
    }

    /**
     * Detaches, pauses, clears history, form data, cache and cookies, then destroys and nulls the
     * field so later calls do nothing; the WebView must still have a parent, as getParent is cast
     * and used without a check.
     */
    public void destroyWebView(){
        if(webView != null) {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.onPause();
            webView.setTag(null);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            CookieUtil.clearCookies(getContext());
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Resumes before any load, matching the subclass's onPause.
        webView.onResume();
        if(getArguments() != null){
            String url = getArguments().getString("url");
            // A missing isNewWebView key reads as false, so nothing is loaded.
            Boolean newWebView = getArguments().getBoolean("isNewWebView");
            if(newWebView) {
                webView.loadUrl(url);
                // Writing false back into the arguments makes later resumes keep the current page
                // instead of reloading the start URL.
                getArguments().putBoolean("isNewWebView", false);
            }
        }
    }

    /**
     * Substring test returning true if target contains any element, so a listed URL with a query
     * appended still matches; every element is checked and an empty array gives false.
     */
    public Boolean containsAnyOf(String[] array, String target){
        Boolean matches = false;
        for(String s: array){
            if(target.contains(s)){
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Three cases: offline with serverError true loads a blank page and shows the network dialog;
     * online loads a blank page and shows the server dialog whatever the flag; offline with
     * serverError false keeps the page, runs its hideLoading if defined, and shows the network
     * dialog.
     */
    public void showLoadError(Boolean serverError) {
        // Stops the failing load first so the blank page or script that follows replaces it.
        webView.stopLoading();
        if (!NetworkChecker.checkNetwork(getActivity(), false) && serverError) {
            // No network but server down
            webView.loadUrl("about:blank");
            showErrorDialog(false);
        } else if (NetworkChecker.checkNetwork(getActivity(), false)) {
            // Has network but server error (probably)
            webView.loadUrl("about:blank");
            showErrorDialog(true);
        } else {
            // No network
            webView.loadUrl("javascript:if(typeof hideLoading === \"function\"){hideLoading();}");
            showErrorDialog(false);
        }

        webView.invalidate();
        progressContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * True from show until dismissal, so several errors during one load raise a single dialog.
     */
    private Boolean errorDialogShowing = false;

    /**
     * networkStable true picks the server error texts, false the network error texts.
     */
    public void showErrorDialog(Boolean networkStable) {
        if (!errorDialogShowing) {
            AlertDialog.Builder builder;
            // The styled builder is used from Lollipop on; older versions get the default style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }

            if (networkStable) {
                builder.setTitle(getActivity().getResources().getString(R.string.serverErrorTitle));
                builder.setMessage(getActivity().getResources().getString(R.string.serverErrorContent));
            } else {
                builder.setTitle(getActivity().getResources().getString(R.string.networkErrorTitle));
                builder.setMessage(getActivity().getResources().getString(R.string.networkErrorContent));
            }
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    errorDialogShowing = false;
                }
            });

            builder.show();
            // Set only after show succeeds; the dismiss listener clears it.
            errorDialogShowing = true;
        }
    }

    /**
     * Returns true when the WebView must not load the URL itself. Disclaimer and privacy links go
     * to MainActivity with a Referer, site roots to an outside viewer, phone links to the dialer;
     * any other URL is blocked only when offline, and the host activity must be MainActivity.
     */
    public Boolean handleUrl(String checkUrl){
        if (containsAnyOf(disclaimerUrls, checkUrl)) {
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", "https://trade.broker.example/");
            ((MainActivity) getActivity()).loadWebUrl(checkUrl, extraHeaders);
            return true;
        }
        if (containsAnyOf(siteUrls, checkUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkUrl));
            // NEW_TASK so the viewer opens in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if (containsAnyOf(phoneUrls, checkUrl)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(checkUrl));
            startActivity(intent);
            return true;
        }
        return !NetworkChecker.checkNetwork(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        progressContainer = view.findViewById(R.id.progressBar_container);

        RelativeLayout webViewContainer = view.findViewById(R.id.webView_container);
        webView = new CustomWebView(getActivity());
        // No cache, so each load goes to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webViewContainer.addView(webView);

        PageClient client = new PageClient();
        webView.setWebViewClient(client);

        // With multiple windows enabled, page requests for a new window land here. The child
        // WebView is never added to a layout. It only intercepts navigation: auth URLs go to an
        // external app, anything else loads in MainActivity with a Referer. Off Wi-Fi no window is
        // made, and false tells the page so.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                boolean wifiAvailable = NetworkChecker.checkNetwork(getActivity(), true);
                if (wifiAvailable) {
                    WebView childView = new WebView(view.getContext());
                    childView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (getActivity() != null) {
                                if (containsAnyOf(authUrls, url)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    // Started only if some app resolves the intent; otherwise the
                                    // link does nothing.
                                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                } else {
                                    Map<String, String> extraHeaders = new HashMap<>();
                                    extraHeaders.put("Referer", "https://trade.broker.example/");
                                    ((MainActivity) getActivity()).loadWebUrl(url, extraHeaders);

                                }
                            }
                            // Always true, so the child WebView never loads a page itself.
                            return true;
                        }
                    });

                    childView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onCloseWindow(WebView window) {
                            if (getActivity() != null) {
                                MainActivity activity = (MainActivity) getActivity();
                                // A script closing the window closes the activity's start drawer.
                                activity.closeStartDrawer();
                            }
                        }
                    });


                    // Passing the child back through the message's transport completes the window
                    // creation the page asked for.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(childView);
                    resultMsg.sendToTarget();
                }
                return wifiAvailable;
            }

        });

        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Multiple windows plus automatic opening let script window opens reach onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        return view;
    }

    @Override
    public void onDestroy(){
        // The WebView and its cookies are cleared before the fragment finishes destroying.
        destroyWebView();
        super.onDestroy();
    }

    public class PageClient extends WebViewClient {

        /**
         * Reset to true at each page start and cleared by a GET request or by navigating while
         * offline. Offline after a GET, it is false, so showLoadError keeps the page and runs
         * hideLoading.
         */
        Boolean serverError = true;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.d(logTag, "onPageStarted: " + url);
            serverError = true;
            // Hides the page behind the spinner until onPageFinished shows it again.
            if (webView.getVisibility() == View.VISIBLE) {
                webView.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(logTag, "onPageFinished: " + url);
            webView.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(logTag, "onLoadResource: ");
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d(logTag, "shouldOverrideUrlLoading new: ");
            // Request method and URL are read only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Log.d(logTag, "shouldOverrideUrlLoading new: "+request.getMethod()+" , "+request.getUrl().toString());
            }
            // Navigating offline marks the failure as a network one, not a server one.
            if (!NetworkChecker.checkNetwork(getActivity(), false)) {
                serverError = false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final String checkUrl = request.getUrl().toString();
                return handleUrl(checkUrl);
            } else {
                // Without the request's URL, this path skips routing and only blocks when offline.
                return !NetworkChecker.checkNetwork(getActivity(), false);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Log.d(logTag, "shouldInterceptRequest: ");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Log.d(logTag, "shouldInterceptRequest: "+request.getMethod() + " , "+request.getUrl().toString());
                // Any GET, for the main frame or a subresource, clears serverError.
                if(request.getMethod().equals("GET")){
                    serverError = false;
                }
            }

            // Returns the default, so requests are not replaced.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(logTag, "shouldOverrideUrlLoading old: "+url);
            if (!NetworkChecker.checkNetwork(getActivity(), false)) {
                serverError = false;
            }

            return handleUrl(url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.d(logTag, "onReceivedHttpError: "+errorResponse.toString());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Log.d(logTag, "onReceivedHttpError: "+request.getUrl().toString());
                // HTTP errors for subresources are ignored; only a main-frame error shows a
                // dialog.
                if(!request.isForMainFrame()){
                    return;
                }
            }

            showLoadError(serverError);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d(logTag, "onReceivedError new: "+error.toString());
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Log.d(logTag, "onReceivedError new: "+request.getUrl().toString());
                if(!request.isForMainFrame()){
                    return;
                }
            }
            showLoadError(serverError);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(logTag, "onReceivedError old: "+failingUrl+" , "+errorCode+" , "+description);
            // This callback carries no frame information, so every error it reports shows a
            // dialog.
            showLoadError(serverError);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler errorHandler, SslError error) {
            Log.d(logTag, "onReceivedSslError: "+error.toString());
            // Any SSL error goes to showLoadError, which stops the load.
            showLoadError(serverError);
        }
    }
}
