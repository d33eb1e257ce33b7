/*
 * Hosts a main and a side WebView inside a drawer, runs a one-at-a-time SSO login and logout state
 * machine, and relays JSON messages both ways between native code and the page. Login fetches SSO
 * URLs over Volley, loads the returned page and treats a main-page load finishing during login as
 * success. Logout loads the stored logout URL and completes when the page reports logout success.
 * After each main-page load, an asset script, the purpose registry and a start call are evaluated
 * in that order. Page messages arrive through a JavaScript interface, move to the UI thread,
 * become events, are handled internally and may be forwarded to the delegate.
 */
package com.dalsano.monex_boom_white_label_api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.filechooser2.ActivityHost;
import app.filechooser2.FileChooserChromeClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

/**
 * This view is the main entry point for all trading functions
 * It embeds two WebViews inside a drawer layout. The main WebView loads the
 * trading site. The side WebView sits in a side panel which is driven by
 * messages coming from the main WebView.
 */
public class TradingView extends FrameLayout {
    /**
     * NOTHING means idle; login and logout only start from NOTHING, and in any other state they
     * report "another operation in progress".
     */
    private enum OperationState {
        NOTHING,
        LOGIN,
        LOGOUT
    }

    public interface EventDelegate {
        boolean onEvent(TradingViewEvent event);
    }

    public static class TradingViewEvent {
        public enum EventType {
            SSOSessionTimeOut,
            SSOLoginSuccess,
            SSOLoginFailure,
            SSOLogoutSuccess,
            SSOLogoutFailure,
            Network,
            Route,
            SystemError,
            Boom
        }

        private EventType type;
        private String message;
        private final HashMap data;

        TradingViewEvent(EventType type, String message) {
            this(type, null, message);
        }

        /**
         * A String "message" entry in data overrides the message argument; without one, the
         * argument stands.
         */
        TradingViewEvent(EventType type, HashMap data, String message) {
            this.data = data;
            this.type = type;
            this.message = message;

            if (data != null) {
                String messageStr = (String) data.get("message");
                if (messageStr != null) {
                    this.message = messageStr;
                }
            }
        }

        /**
         * Maps each of the nine known type strings to its event type; any other string, including
         * null, yields null, which the receiver logs and drops.
         */
        static TradingViewEvent fromMessageType(String messageType, HashMap data, String message) {
            if ("MESSAGE_TYPE__SESSION_TIMEOUT".equals(messageType)) {
                return new TradingViewEvent(EventType.SSOSessionTimeOut, data, message);
            } else if ("MESSAGE_TYPE__LOGIN_SUCCESS".equals(messageType)) {
                return new TradingViewEvent(EventType.SSOLoginSuccess, data, message);
            } else if ("MESSAGE_TYPE__LOGIN_FAILURE".equals(messageType)) {
                return new TradingViewEvent(EventType.SSOLoginFailure, data, message);
            } else if ("MESSAGE_TYPE__LOGOUT_SUCCESS".equals(messageType)) {
                return new TradingViewEvent(EventType.SSOLogoutSuccess, data, message);
            } else if ("MESSAGE_TYPE__LOGOUT_FAILURE".equals(messageType)) {
                return new TradingViewEvent(EventType.SSOLogoutFailure, data, message);
            } else if ("MESSAGE_TYPE__NETWORK".equals(messageType)) {
                return new TradingViewEvent(EventType.Network, data, message);
            } else if ("MESSAGE_TYPE__ROUTE".equals(messageType)) {
                return new TradingViewEvent(EventType.Route, data, message);
            } else if ("MESSAGE_TYPE__SYSTEM_ERROR".equals(messageType)) {
                return new TradingViewEvent(EventType.SystemError, data, message);
            } else if ("MESSAGE_TYPE__BOOM".equals(messageType)) {
                return new TradingViewEvent(EventType.Boom, data, message);
            }

            return null;
        }

        public HashMap getData() {
            return data;
        }

        public EventType getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Methods annotated with JavascriptInterface are called by the page on a WebView background
     * thread, so this only hands the raw string to onNativeMessage.
     */
    private class JsBridge {
        @JavascriptInterface
        public void sendMessageObjectToNative(String messageJsonString) {
            onNativeMessage(messageJsonString);
        }
    }

    /**
     * The task exists for onPostExecute, which runs on the UI thread where WebView calls are
     * allowed; the background step is empty.
     */
    private static class SendMessageTask extends AsyncTask<Void, Void, Void> {
        private final WebView webView;
        private final String script;

        /**
         * Precondition: data must be non-null, since its string form is taken here.
         */
        SendMessageTask(WebView webView, String messageType, JSONObject data) {
            this.webView = webView;

            String jsonData = data.toString();
            SdkLogger.getInstance().log(
                    String.format("Sent message to trading view:\ntype: %s\ndata: %s", messageType, jsonData)
            );

            // The type is quoted as a JS string literal, while the data's JSON text is inlined as
            // an object literal. The typeof guard makes the call a no-op while the page has no
            // NativeBridgeObject. Example: type "X" and data {"a":1} give
            // NativeBridgeObject.sendMessageFromNativeToWebView("X", {"a":1}).
            this.script = String.format("if (typeof(NativeBridgeObject) === 'object') { NativeBridgeObject.sendMessageFromNativeToWebView(%s, %s) }", JSONObject.quote(messageType), jsonData);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SdkLogger.getInstance().log("Sending message from native to trading view");
            evaluateScript(webView, script);
        }
    }

    /**
     * Non-static because it calls handleEvent and reads delegate on the enclosing view; like
     * SendMessageTask, it exists so that onPostExecute runs on the UI thread.
     */
    private class ReceiveMessageTask extends AsyncTask<Void, Void, Void> {
        private final String message;
        private final WebView webView;

        ReceiveMessageTask(WebView webView, String message) {
            this.webView = webView;
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SdkLogger.getInstance().log(String.format("Received message from trading view: %s", message));

            try {
                JSONObject jsonObject = new JSONObject(message);
                // A missing messageType throws JSONException, as does text that is not a JSON
                // object; both land in the catch, and the message is dropped after logging.
                String messageType = jsonObject.getString("messageType");
                // Forwarding to the delegate is opt-in per message; without this flag, only
                // internal handling happens.
                boolean shouldNotifyDelegate = jsonObject.optBoolean("META__NOTIFY_SDK_DELEGATE", false);
                JSONObject jsonData = jsonObject.optJSONObject("data");

                // simple type conversion
                TradingViewEvent event = TradingViewEvent.fromMessageType(
                        messageType,
                        JsonConverter.getInstance().toMap(jsonData),
                        null
                );

                if (event == null) {
                    SdkLogger.getInstance().log(String.format("cannot convert message (type: %s) to TradingViewEvent, will ignore", messageType));
                } else {
                    // Internal handling runs before the delegate sees the event, so side-panel
                    // changes or session clearing are already done when onEvent is called.
                    handleEvent(event);

                    if (!shouldNotifyDelegate) {
                        SdkLogger.getInstance().log("no need to notify delegate");
                    } else {
                        SdkLogger.getInstance().log("should notify delegate");

                        if (delegate != null) {
                            delegate.onEvent(event);
                        }

                        SdkLogger.getInstance().log("notified delegate");
                    }
                }
            } catch (JSONException e) {
                SdkLogger.getInstance().log("Received message from trading view but it cannot be converted to json");
            }
        }
    }

    private WebView mainWebView;
    private WebView sideWebView;
    private DrawerLayout drawerLayout;
    private TextView titleView;
    private Button actionButton;
    /**
     * These three URLs are filled from a successful SSO response and cleared by clearSession; a
     * non-null logoutUrl is what logout() treats as being logged in.
     */
    private String nextUrl;
    private String checkUrl;
    private String logoutUrl;
    private String injectionScript;
    /**
     * Guards login and logout; they set it, and resetOperation returns it to NOTHING on success,
     * failure or logout success.
     */
    private OperationState operationState;
    private RequestQueue requestQueue;
    /**
     * Null until initialize() runs; while null, the WebViews use a plain WebChromeClient and
     * activity callbacks are ignored.
     */
    private FileChooserChromeClient fileChooserClient;
    /**
     * Maps each message type to the set of purposes the native side handles; it is serialized into
     * the page after each main-page load.
     */
    private HashMap<String, Set<String>> purposeSupportStore;
    private JsBridge jsBridge;
    private ActivityHost host;
    private EventDelegate delegate;

    public TradingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created before init because registerMessageTypes fills the store and configureWebViews
        // registers jsBridge.
        this.purposeSupportStore = new HashMap<>();
        this.jsBridge = new JsBridge();
        this.host = null;

        init(context);
    }

    private void init(Context context) {
        registerMessageTypes();

        LayoutInflater.from(context).inflate(R.layout.trading_view_sdk, this);

        loadInjectionScript(context);

        drawerLayout = findViewById(R.id.drawerLayout);
        // Locked closed so the user cannot swipe the panel open; the openDrawer and closeDrawers
        // calls here still move it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainWebView = findViewById(R.id.mainWebView);
        sideWebView = findViewById(R.id.sideWebView);
        titleView = findViewById(R.id.titleView);
        actionButton = findViewById(R.id.actionButton);

        titleView.setText(null);
        actionButton.setText(null);
        actionButton.setVisibility(GONE);

        this.operationState = OperationState.NOTHING;

        requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.start();

        // The first configuration has no file-chooser client; initialize() reconfigures both views
        // once a host is set.
        configureWebViews();
    }

    /**
     * The second flag registers the JS interface and also becomes the client's flag for running
     * the injection scripts on page load. The third flag makes page loads and errors drive the
     * login and logout state. The interface is removed first, so reconfiguring with false drops a
     * bridge that was added earlier.
     */
    private void configureWebView(WebView webView, boolean jsBridgeEnabled, boolean notifyState) {
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.removeJavascriptInterface("____android_sdk_bridge");
        if (jsBridgeEnabled) {
            webView.addJavascriptInterface(jsBridge, "____android_sdk_bridge");
        }

        WebChromeClient webChromeClient = fileChooserClient == null ? new WebChromeClient() : fileChooserClient;
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(createWebViewClient(webView, jsBridgeEnabled, notifyState));
    }

    private void configureWebViews() {
        configureWebView(mainWebView, true, true);
        configureWebView(sideWebView, false, false);
    }

    private void openSidePanelWithUrl(String url, boolean containBridge) {
        loadSideUrl(url, containBridge);
        openSidePanel();
    }

    private void loadInjectionScript(Context context) {
        try {
            // The asset text is evaluated in the main view on every page load; if reading fails,
            // an empty script is used, and the purpose store and start calls still run.
            this.injectionScript = readAsset(context, "webview_onload_injection_script.js");
        } catch (IOException e) {
            this.injectionScript = "";
            SdkLogger.getInstance().log("Failed to load injection script for JS bridging");
            e.printStackTrace();
        }
    }

    private void injectPurposeStore(WebView webView) {
        // Example: the default registry serializes like
        // {"MESSAGE_TYPE__BOOM":["sidewebview.show",...],"MESSAGE_TYPE__ROUTE":[],...}; the order
        // of keys and set values is not fixed.
        String script = String.format("NativeBridgeObject._purposeSupportStore = %s", getPurposeSupportStoreJSONObject().toString());
        evaluateScript(webView, script);
    }

    private void loadSideUrl(String url, boolean containBridge) {
        // The side view is always reconfigured with notify-state false, so its loads never affect
        // login or logout; containBridge decides whether its page gets the JS interface and
        // injection.
        configureWebView(sideWebView, containBridge, false);

        sideWebView.loadUrl(url);
    }

    /**
     * Unlike onLogoutFailure, this resets the operation itself, so every login failure path
     * returns the view to idle.
     */
    private void onLoginFailure(String message) {
        if (message == null) {
            message = "login failure";
        }

        SdkLogger.getInstance().log(String.format("login failure: %s", message));

        resetOperation();

        if (delegate != null) {
            delegate.onEvent(new TradingViewEvent(TradingViewEvent.EventType.SSOLoginFailure, message));
        }
    }

    private void onLoginSuccess() {
        SdkLogger.getInstance().log("login success");

        resetOperation();

        if (delegate != null) {
            delegate.onEvent(new TradingViewEvent(TradingViewEvent.EventType.SSOLoginSuccess, "login success"));
        }
    }

    /**
     * Leaves operationState unchanged; callers reset it first when needed.
     */
    private void onLogoutFailure(String message) {
        if (message == null) {
            message = "logout failure";
        }

        SdkLogger.getInstance().log(String.format("logout failure: %s", message));

        if (delegate != null) {
            delegate.onEvent(new TradingViewEvent(TradingViewEvent.EventType.SSOLogoutFailure, message));
        }
    }

    private void onNativeMessage(String message) {
        // Called on the JavaScript interface thread; the task moves parsing and handling onto the
        // UI thread.
        new ReceiveMessageTask(mainWebView, message).execute();
    }

    private void handleEvent(TradingViewEvent event) {
        if (event == null) {
            return;
        }

        // Only logout success and Boom events have native behavior here; other types reach the
        // delegate only when the message asks for it.
        switch (event.getType()) {
            case SSOLogoutSuccess:
                onLogoutSuccess();

                break;
            case Boom:
                HashMap data = event.getData();
                String purpose = null;

                if (data != null) {
                    purpose = (String) data.get("purpose");
                }

                // The purpose string selects a side-panel action, and an unknown or missing
                // purpose does nothing. Example: {"purpose":"sidewebview.load_and_show","url":"u"}
                // loads u without a bridge and opens the panel.
                if ("sidewebview.load_and_show".equals(purpose)) {
                    String url = (String) data.get("url");

                    if (url == null) {
                        return;
                    }

                    openSidePanelWithUrl(url, false);
                } else if ("sidewebview.show".equals(purpose)) {
                    openSidePanel();
                } else if ("sidewebview.close".equals(purpose)) {
                    closeSidePanel();
                } else if ("sidewebview.setup".equals(purpose)) {
                    setupSideWebView(data);
                }

                break;
        }
    }

    /**
     * Reads the whole asset as UTF-8, adding a newline after every line including the last, and
     * closes the reader in finally even when reading throws.
     */
    private String readAsset(Context context, String filename) throws IOException {
        BufferedReader reader = null;

        try {
            // read from assets
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();

            while (line != null) {
                sb.append(line).append('\n');

                line = reader.readLine();
            }

            return sb.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private void openSidePanel() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    private void startBridge() {
        // start javascript bridge
        evaluateScript(mainWebView, "NativeBridgeObject._startBridge();");
    }

    private void resetOperation() {
        this.operationState = OperationState.NOTHING;
    }

    private static void evaluateScript(WebView webView, String script) {
        // evaluateJavascript exists from KitKat on; older versions fall back to a javascript: URL,
        // with newlines turned into semicolons so the multi-line script becomes one line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl(String.format("javascript:(function(){ %s })()", script.replaceAll("\n", ";")));
        }
    }

    /**
     * Reads title, url, showButton, buttonTitle and buttonUrl from the message data; a null title
     * clears the title text.
     */
    private void setupSideWebView(HashMap data) {
        if (data == null) {
            return;
        }

        String title = (String) data.get("title");
        titleView.setText(title);
        String url = (String) data.get("url");

        // A blank or missing URL leaves the current side page loaded.
        if (url != null && !url.trim().isEmpty()) {
            loadSideUrl(url, false);
        }

        Boolean showActionButton = (Boolean) data.get("showButton");
        // Only a Boolean true shows the button; a missing or false value hides it.
        if (Boolean.TRUE.equals(showActionButton)) {
            String buttonTitle = (String) data.get("buttonTitle");
            final String buttonUrl = (String) data.get("buttonUrl");

            actionButton.setVisibility(VISIBLE);
            actionButton.setText(buttonTitle);
            // The click listener is replaced only when buttonUrl is non-blank; a click loads that
            // URL in the side view without a bridge.
            if (buttonUrl != null && !buttonUrl.trim().isEmpty()) {
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadSideUrl(buttonUrl, false);
                    }
                });
            }
        } else {
            actionButton.setVisibility(GONE);
        }
    }

    private JSONObject getPurposeSupportStoreJSONObject() {
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, Set<String>> entry : purposeSupportStore.entrySet()) {
            String messageType = entry.getKey();
            Set<String> supportValues = entry.getValue();

            // A null set is written as an empty array, so every registered type appears in the
            // JSON.
            if (supportValues == null) {
                supportValues = new HashSet<>();
            }

            try {
                jsonObject.put(messageType, new JSONArray(supportValues));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    private void onLogoutSuccess() {
        SdkLogger.getInstance().log("logout success");

        // Clearing the session drops logoutUrl, so a later logout() reports "not logged in
        // before".
        clearSession();
        resetOperation();
    }

    private void clearSession() {
        nextUrl = null;
        checkUrl = null;
        logoutUrl = null;

        // The true argument also removes disk-cached files, not only the in-memory cache.
        mainWebView.clearCache(true);
        sideWebView.clearCache(true);
    }

    private void closeSidePanel() {
        drawerLayout.closeDrawers();
    }

    /**
     * isMainWebView receives the bridge flag from configureWebView and isTradingWebView receives
     * the notify-state flag; with the calls in this class, both are true only for the main view.
     */
    private WebViewClient createWebViewClient(final WebView webView, final boolean isMainWebView, final boolean isTradingWebView) {
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (isTradingWebView) {
                    switch (operationState) {
                        case LOGIN:
                            onLoginFailure(description);
                            break;
                        case LOGOUT:
                            resetOperation();
                            onLogoutFailure(description);
                            break;
                    }
                }

                // The state was already reset above, so when about:blank finishes loading it does
                // not count as login success.
                webView.loadUrl("about:blank");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The injected asset runs first, then the purpose store is assigned onto
                // NativeBridgeObject, then the bridge is started, so the registry is in place
                // before the start call.
                if (isMainWebView) {
                    evaluateScript(view, injectionScript);
                    injectPurposeStore(view);
                    // startBridge always targets mainWebView, not the view passed in.
                    startBridge();
                }

                // A load that finishes during LOGIN counts as success; after a good SSO response,
                // that load is the next URL. LOGOUT is left pending here and ends only through a
                // logout-success message or a load error.
                if (isTradingWebView) {
                    switch (operationState) {
                        case LOGIN:
                            onLoginSuccess();
                            break;
                    }
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Sub-resource failures are ignored; only a main-frame failure fails the operation
                // or blanks the view.
                if (request.isForMainFrame()) {
                    if (isTradingWebView) {
                        switch (operationState) {
                            case LOGIN:
                                onLoginFailure(error.toString());
                                break;
                            case LOGOUT:
                                resetOperation();
                                onLogoutFailure(error.toString());
                                break;
                        }
                    }

                    webView.loadUrl("about:blank");
                }
            }
        };
    }

    private void registerMessageTypes() {
        // Every known type is registered with an empty set, so it appears in the injected registry
        // even without purposes.
        addPurposeSupport("MESSAGE_TYPE__SESSION_TIMEOUT", null);
        addPurposeSupport("MESSAGE_TYPE__LOGIN_SUCCESS", null);
        addPurposeSupport("MESSAGE_TYPE__LOGIN_FAILURE", null);
        addPurposeSupport("MESSAGE_TYPE__LOGOUT_SUCCESS", null);
        addPurposeSupport("MESSAGE_TYPE__LOGOUT_FAILURE", null);
        addPurposeSupport("MESSAGE_TYPE__NETWORK", null);
        addPurposeSupport("MESSAGE_TYPE__ROUTE", null);
        addPurposeSupport("MESSAGE_TYPE__SYSTEM_ERROR", null);

        // BOOM
        addPurposeSupport("MESSAGE_TYPE__BOOM", null);
        // Only Boom carries purposes; these four match the branches in handleEvent.
        addPurposeSupport("MESSAGE_TYPE__BOOM", "sidewebview.load_and_show");
        addPurposeSupport("MESSAGE_TYPE__BOOM", "sidewebview.show");
        addPurposeSupport("MESSAGE_TYPE__BOOM", "sidewebview.close");
        addPurposeSupport("MESSAGE_TYPE__BOOM", "sidewebview.setup");
    }

    /**
     * A null type is ignored and a null purpose only registers the type; adding the same purpose
     * twice has no effect because the values are sets.
     */
    private void addPurposeSupport(String messageType, String purpose) {
        if (messageType == null) {
            return;
        }

        if (!purposeSupportStore.containsKey(messageType)) {
            purposeSupportStore.put(messageType, new HashSet<String>());
        }

        if (purpose == null) {
            return;
        }

        purposeSupportStore.get(messageType).add(purpose);
    }

    /**
     * Presets Activity into TradingView component.
     *
     * @param host host passed to the chrome client of the WebViews
     */
    public void initialize(ActivityHost host) {
        // The host is also what login() checks, so login fails until this runs.
        this.host = host;
        this.fileChooserClient = new FileChooserChromeClient(host);

        // Reconfiguring both views swaps in the file-chooser chrome client and reinstalls their
        // WebView clients.
        configureWebViews();
    }

    /**
     * Requests the SSO URL and loads the returned main page in the main webview
     *
     * @param apiUrl SSO URL
     */
    public void login(String apiUrl) {
        // Without a host, the failure is reported without changing operationState, so a later
        // login can still start.
        if (host == null) {
            String errorMessage = "Must initialize first with \"initializeWithActivityOrFragment()\", \n" +
                    "\n" +
                    "please refer to java doc of \"initializeWithActivityOrFragment()\" for details about methods to be implemented in the passed Activity/Fragment";
            SdkLogger.getInstance().log(errorMessage);

            TradingViewEvent event = new TradingViewEvent(TradingViewEvent.EventType.SSOLoginFailure, errorMessage);
            if (delegate != null) {
                delegate.onEvent(event);
            }

            return;
        }

        if (operationState == OperationState.NOTHING) {
            this.operationState = OperationState.LOGIN;

            // Old URLs and caches are cleared before the request, so a failed login leaves no
            // usable logoutUrl.
            clearSession();

            SdkLogger.getInstance().log(String.format("loading SSO url: %s", apiUrl));

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Expected body: {"status":true,"next":...,"check":...,"logout":...}. A
                        // false status reports errorMessage, and any missing field throws and
                        // becomes a login failure carrying the parsing message.
                        boolean status = response.getBoolean("status");

                        if (status) {
                            nextUrl = response.getString("next");
                            checkUrl = response.getString("check");
                            logoutUrl = response.getString("logout");

                            SdkLogger.getInstance().log("SSO status OK");
                            SdkLogger.getInstance().log("redirecting to main page...");

                            // Login is not reported here; success comes when this page finishes
                            // loading while the state is still LOGIN.
                            mainWebView.loadUrl(nextUrl);
                        } else {
                            onLoginFailure(response.getString("errorMessage"));
                        }
                    } catch (JSONException e) {
                        onLoginFailure(e.getLocalizedMessage());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onLoginFailure(error.getLocalizedMessage());
                }
            };

            // Sent as a GET with no body; SdkHeaderRequest adds the SDK headers.
            requestQueue.add(new SdkHeaderRequest(
                    Request.Method.GET,
                    apiUrl,
                    null,
                    listener,
                    errorListener
            ));
        } else {
            SdkLogger.getInstance().log("another operation in progress");

            TradingViewEvent event = new TradingViewEvent(TradingViewEvent.EventType.SSOLoginFailure, "another operation in progress");

            if (delegate != null) {
                delegate.onEvent(event);
            }
        }
    }

    /**
     * Performs log out by loading the logout URL from authentication API response
     */
    public void logout() {
        String logoutFailureMessage;

        if (operationState == OperationState.NOTHING) {
            this.operationState = OperationState.LOGOUT;

            // A stored logoutUrl is the only sign of being logged in; the state stays LOGOUT until
            // the page sends a logout-success message or a load error occurs.
            if (logoutUrl != null && mainWebView != null) {
                SdkLogger.getInstance().log("logout");
                SdkLogger.getInstance().log("sending logout request through webview...");

                mainWebView.loadUrl(logoutUrl);

                if (fileChooserClient != null) {
                    // The file-chooser client is released as soon as the logout page starts
                    // loading, not when logout completes.
                    fileChooserClient.release();
                }

                return;
            }

            // Without a logout URL, the state goes back to idle before reporting, since
            // onLogoutFailure does not reset it.
            resetOperation();

            logoutFailureMessage = "not logged in before";
        } else {
            // In the busy case, the running operation's state is left as is.
            logoutFailureMessage = "another operation in progress";
        }

        onLogoutFailure(logoutFailureMessage);
    }

    /**
     * This is expected to be called from onActivityResult().
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Forwarded only after initialize() has created the file-chooser client; before that,
        // results are dropped.
        if (fileChooserClient != null) {
            fileChooserClient.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * This is expected to be called from onRequestPermissionsResult()
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (fileChooserClient != null) {
            fileChooserClient.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sends message with type and associated data JSON object to
     * main WebView.
     */
    public void sendMessageToWebView(String messageType, JSONObject data) {
        // Returns at once; the script runs later on the UI thread, in the main view only.
        new SendMessageTask(mainWebView, messageType, data).execute();
    }

    /**
     * Sets a delegate callback which will get called each time there's an event happened in some webview.
     */
    public void setDelegate(EventDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Registers a purpose as something which the webview will respond to.
     * This should be used to acknowledge that the hosting app is expecting
     * webview to use a certain purpose in BOOM
     */
    public void registerPurposeSupport(String type, String purpose) {
        // Takes effect at the next main-page load, since the registry is only injected in
        // onPageFinished.
        addPurposeSupport(type, purpose);
    }
}
