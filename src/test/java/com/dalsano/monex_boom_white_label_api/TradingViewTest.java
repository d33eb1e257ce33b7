/*
 * Tests TradingView, a view that holds a main WebView and a side WebView inside a drawer, running
 * under Robolectric. Each test builds an AppCompatActivity with a view-less fragment, sets a new
 * TradingView as its content, and records delegate events in order. Login and logout get their SSO
 * URL from BackendServer's fake API. Page messages are fed in by calling the main WebView's
 * JavaScript bridge reflectively, followed by a network sentinel that shows when handling has
 * finished. RecordingWebView keeps every evaluated script. FileProvider's cached roots are cleared
 * after each test, because each test has its own files directory.
 */
package com.dalsano.monex_boom_white_label_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.R;
import app.filechooser2.ActivityHost;

import backend.BackendServer;

import com.dalsano.android.mobile2.Await;
import com.dalsano.android.mobile2.StaticState;
import com.dalsano.monex_boom_white_label_api.TradingView.TradingViewEvent.EventType;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class TradingViewTest {
    /**
     * This is the base of the trade pages; each expected page load is this base plus a page name
     * and the SSO query.
     */
    static final String TRADE = "https://trade.broker.example/sso/";
    /**
     * This is the FileProvider authority expected on the camera output URI and on the resized
     * photo handed to the page.
     */
    static final String AUTHORITY = "com.dalsano.android.mobile2.com.dalsano.trading_sdk.provider";
    AppCompatActivity activity;
    /**
     * The fragment is added without a view; initialize receives it wrapped in ActivityHost.
     */
    Fragment fragment = new Fragment();
    TradingView view;
    WebView main;
    WebView side;
    final List<TradingView.TradingViewEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        view = new TradingView(activity, null);
        activity.setContentView(view);
        // The delegate records every event in order; last() reads the newest one.
        view.setDelegate(event -> events.add(event));
        main = view.findViewById(R.id.mainWebView);
        side = view.findViewById(R.id.sideWebView);
    }

    @After
    public void forgetProviderRoots() throws Exception {
        StaticState.forgetFileProviderRoots();
    }

    /** Calls the bridge the way the page's script does. */
    void fromPage(String json) throws Exception {
        // The count is taken before sending, so the wait can tell the sentinel's event apart from
        // older ones.
        int before = events.size();
        Object bridge = shadowOf(main).getJavascriptInterface("____android_sdk_bridge");
        // The method is looked up on the bridge's runtime class and made accessible, because that
        // class need not be public.
        Method send = bridge.getClass().getMethod("sendMessageObjectToNative", String.class);
        send.setAccessible(true);
        send.invoke(bridge, json);
        // a sentinel that always reaches the delegate marks the end of the message's handling
        send.invoke(bridge, "{\"messageType\":\"MESSAGE_TYPE__NETWORK\",\"META__NOTIFY_SDK_DELEGATE\":true}");
        // The wait ends once an event past the old count has arrived and the newest event is
        // Network, which is the sentinel's.
        Await.until("the network event", () -> events.size() > before && last().getType() == EventType.Network);
        // The sentinel's event is dropped, so each test sees only the events that its own message
        // caused.
        events.remove(events.size() - 1);
    }

    /** Runs the drawer's slide to its end; Robolectric draws nothing, so computeScroll is called here. */
    static void settle(DrawerLayout drawer) {
        // A hundred steps of 20 ms advance two seconds of animation time, which the tests rely on
        // being enough for the slide to finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    TradingView.TradingViewEvent last() {
        return events.get(events.size() - 1);
    }

    /** The SSO URL that the API's login hands out, fetched as the app's login does. */
    static String ssoUrl() throws Exception {
        BackendServer.start();
        // The login posts the account number and password as a form body to the API that
        // BackendServer serves.
        HttpURLConnection login = (HttpURLConnection) new URL("https://api.brokerage.example/a/login.jsp").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("AccountNo=demo01&passwd=Passw0rd1".getBytes());
        // The JSON's url field is the SSO URL; the query after its ? is the session that the later
        // page URLs reuse.
        return new JSONObject(new String(login.getInputStream().readAllBytes())).getString("url");
    }

    @Test
    public void loginLoadsTheNextPageAndReportsSuccess() throws Exception {
        // Before initialize, login fails at once with a "Must initialize first" message and loads
        // no page.
        view.login(ssoUrl());
        assertEquals(EventType.SSOLoginFailure, last().getType());
        assertTrue(last().getMessage().startsWith("Must initialize first"));
        assertNull(shadowOf(main).getLastLoadedUrl());

        view.initialize(new ActivityHost(fragment));
        String sso = ssoUrl();
        view.login(sso);
        // A second login while the first is pending is refused with "another operation in
        // progress".
        view.login(sso);
        assertEquals("another operation in progress", last().getMessage());
        Await.until("a page load", () -> shadowOf(main).getLastLoadedUrl() != null);
        // The main page keeps the SSO query: for an SSO URL ending in ?s=1, the expected load is
        // TRADE + "main.jsp?s=1", since split takes the part after the first ?.
        assertEquals(TRADE + "main.jsp?" + sso.split("\\?")[1], shadowOf(main).getLastLoadedUrl());
        // Robolectric never finishes page loads, so the test calls onPageFinished itself; this is
        // what makes the view report success.
        shadowOf(main).getWebViewClient().onPageFinished(main, shadowOf(main).getLastLoadedUrl());
        assertEquals(EventType.SSOLoginSuccess, last().getType());
        // There are three events: the failure before initialize, the refused second login, and the
        // success.
        assertEquals(3, events.size());
    }

    @Test
    public void loginFailsOnFalseStatusMissingFieldsNoJsonAndPageError() throws Exception {
        view.initialize(new ActivityHost(fragment));
        String session = ssoUrl().split("\\?")[1];
        // The three URLs cover, in order, a false status (an invalid session), a reply without the
        // next field, and a reply that is not JSON; each must end in SSOLoginFailure.
        String[] urls = {TRADE + "login.jsp?session=none", TRADE + "check.jsp?" + session, TRADE + "main.jsp?" + session};
        for (String url : urls) {
            int before = events.size();
            view.login(url);
            Await.until("an event", () -> events.size() > before);
            assertEquals(EventType.SSOLoginFailure, last().getType());
        }
        assertEquals("The session is not valid.", events.get(0).getMessage());
        // This is JSONObject's own message for a missing key, passed on as the event message.
        assertEquals("No value for next", events.get(1).getMessage());
        // None of the three failures loaded a page into the main WebView.
        assertNull(shadowOf(main).getLastLoadedUrl());

        view.login(ssoUrl());
        Await.until("a page load", () -> shadowOf(main).getLastLoadedUrl() != null);
        // A page error after the load fails the login with the error's description and blanks the
        // main WebView to about:blank.
        shadowOf(main).getWebViewClient().onReceivedError(main, -2, "net::ERR_CONNECTION_RESET", TRADE);
        assertEquals(EventType.SSOLoginFailure, last().getType());
        assertEquals("net::ERR_CONNECTION_RESET", last().getMessage());
        assertEquals("about:blank", shadowOf(main).getLastLoadedUrl());
        // There are four events: the three failures and the page error.
        assertEquals(4, events.size());
    }

    @Test
    public void logoutLoadsTheLogoutPageReleasesFilesAndThePageEndsTheSession() throws Exception {
        view.initialize(new ActivityHost(fragment));
        // Logging out without a prior login is refused with "not logged in before".
        view.logout();
        assertEquals(EventType.SSOLogoutFailure, last().getType());
        assertEquals("not logged in before", last().getMessage());

        String sso = ssoUrl();
        view.login(sso);
        Await.until("a page load", () -> shadowOf(main).getLastLoadedUrl() != null);
        shadowOf(main).getWebViewClient().onPageFinished(main, shadowOf(main).getLastLoadedUrl());
        // A file left in sdk_temp_files must be deleted by logout.
        File photo = new File(activity.getFilesDir(), "sdk_temp_files/photo.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        view.logout();
        // Logout loads logout.jsp with the same session query that login used.
        assertEquals(TRADE + "logout.jsp?" + sso.split("\\?")[1], shadowOf(main).getLastLoadedUrl());
        assertFalse(photo.exists());
        // A second logout while the logout page is still pending is refused.
        view.logout();
        assertEquals("another operation in progress", last().getMessage());

        // what the logout page sends
        fromPage("{\"messageType\":\"MESSAGE_TYPE__LOGOUT_SUCCESS\",\"data\":{},\"META__NOTIFY_SDK_DELEGATE\":true}");
        assertEquals(EventType.SSOLogoutSuccess, last().getType());
        view.logout();
        assertEquals("not logged in before", last().getMessage());
    }

    @Test
    public void pageMessagesBecomeEventsAndReachDelegateOnlyWhenAsked() throws Exception {
        // Each suffix after MESSAGE_TYPE__ maps to one event type, in the order of the list
        // asserted below, and data.message becomes the event's message.
        String[] types = {"SESSION_TIMEOUT", "LOGIN_SUCCESS", "LOGIN_FAILURE", "LOGOUT_SUCCESS",
                "LOGOUT_FAILURE", "ROUTE", "SYSTEM_ERROR", "BOOM"};
        for (String type : types) {
            fromPage("{\"messageType\":\"MESSAGE_TYPE__" + type + "\",\"META__NOTIFY_SDK_DELEGATE\":true,"
                    + "\"data\":{\"message\":\"m-" + type + "\",\"list\":[1,{\"k\":\"v\"}]}}");
            assertEquals("m-" + type, last().getMessage());
        }
        List<String> got = new ArrayList<>();
        for (TradingView.TradingViewEvent event : events) {
            got.add(event.getType().name());
        }
        assertEquals(Arrays.asList("SSOSessionTimeOut", "SSOLoginSuccess", "SSOLoginFailure", "SSOLogoutSuccess",
                "SSOLogoutFailure", "Route", "SystemError", "Boom"), got);
        // Nested JSON in data comes back as Java collections: [1,{"k":"v"}] becomes a List holding
        // 1 and the Map {k=v}.
        assertEquals(Arrays.asList(1, Collections.singletonMap("k", "v")),
                last().getData().get("list"));

        // These four messages must produce no event: ROUTE without the notify flag, ROUTE with the
        // flag set to false, an unknown type, and text that is not JSON. fromPage still sees its
        // sentinel for each, so the count staying at types.length proves that none of them reached
        // the delegate.
        fromPage("{\"messageType\":\"MESSAGE_TYPE__ROUTE\",\"data\":{}}");
        fromPage("{\"messageType\":\"MESSAGE_TYPE__ROUTE\",\"META__NOTIFY_SDK_DELEGATE\":false}");
        fromPage("{\"messageType\":\"MESSAGE_TYPE__UNKNOWN\",\"META__NOTIFY_SDK_DELEGATE\":true}");
        fromPage("not json");
        assertEquals(types.length, events.size());
    }

    @Test
    public void nativeMessageIsEvaluatedInMainWebView() throws Exception {
        view.sendMessageToWebView("MESSAGE_TYPE__BOOM", new JSONObject("{\"purpose\":\"pns.key\"}"));
        Await.until("a script", () -> shadowOf(main).getLastEvaluatedJavascript() != null);
        // The type is passed as a JSON string and the data as an object literal, inside a guard
        // that calls nothing when NativeBridgeObject is missing.
        assertEquals("if (typeof(NativeBridgeObject) === 'object') { NativeBridgeObject.sendMessageFromNativeToWebView("
                + "\"MESSAGE_TYPE__BOOM\", {\"purpose\":\"pns.key\"}) }", shadowOf(main).getLastEvaluatedJavascript());
    }

    @Test
    public void sidePanelFollowsBoomPurposes() throws Exception {
        DrawerLayout drawer = view.findViewById(R.id.drawerLayout);
        TextView title = view.findViewById(R.id.titleView);
        Button button = view.findViewById(R.id.actionButton);
        String boom = "{\"messageType\":\"MESSAGE_TYPE__BOOM\",\"data\":";

        // load_and_show loads the url into the side WebView and opens the drawer on the right.
        fromPage(boom + "{\"purpose\":\"sidewebview.load_and_show\",\"url\":\"https://www.broker.example/a\"}}");
        settle(drawer);
        assertEquals("https://www.broker.example/a", shadowOf(side).getLastLoadedUrl());
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // Only the main WebView carries the bridge.
        assertNull(shadowOf(side).getJavascriptInterface("____android_sdk_bridge"));

        fromPage(boom + "{\"purpose\":\"sidewebview.close\"}}");
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        fromPage(boom + "{\"purpose\":\"sidewebview.show\"}}");
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));

        // setup sets the title, loads the url and shows the button; clicking the button loads
        // buttonUrl into the side WebView.
        fromPage(boom + "{\"purpose\":\"sidewebview.setup\",\"title\":\"Orders\",\"url\":\"https://www.broker.example/b\","
                + "\"showButton\":true,\"buttonTitle\":\"New\",\"buttonUrl\":\"https://www.broker.example/new\"}}");
        assertEquals("Orders", title.getText().toString());
        assertEquals("https://www.broker.example/b", shadowOf(side).getLastLoadedUrl());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("New", button.getText().toString());
        button.performClick();
        assertEquals("https://www.broker.example/new", shadowOf(side).getLastLoadedUrl());

        // A setup without a url or showButton hides the button and keeps the page already loaded.
        fromPage(boom + "{\"purpose\":\"sidewebview.setup\",\"title\":\"Info\"}}");
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("https://www.broker.example/new", shadowOf(side).getLastLoadedUrl());

        // A side-page error blanks the side WebView to about:blank, and nothing in this test
        // reaches the delegate.
        shadowOf(side).getWebViewClient().onReceivedError(side, -2, "net::ERR_FAILED", "https://www.broker.example/new");
        assertEquals("about:blank", shadowOf(side).getLastLoadedUrl());
        assertTrue(events.isEmpty());
    }

    @Test
    public void finishedMainPageGetsScriptThenPurposesThenBridgeStart() throws Exception {
        // A null purpose registers its message type with an empty purpose list.
        view.registerPurposeSupport("MESSAGE_TYPE__BOOM", "pns.start");
        view.registerPurposeSupport("MESSAGE_TYPE__EXTRA", null);
        shadowOf(main).getWebViewClient().onPageFinished(main, "https://trade.broker.example/");

        // Finishing the main page evaluates three scripts in order: the bridge script, the purpose
        // store, then the bridge start.
        List<String> scripts = ((RecordingWebView) Shadow.extract(main)).scripts;
        assertEquals(3, scripts.size());
        assertTrue(scripts.get(0).contains("sendMessageObjectToNative"));
        String prefix = "NativeBridgeObject._purposeSupportStore = ";
        assertTrue(scripts.get(1).startsWith(prefix));
        JSONObject store = new JSONObject(scripts.get(1).substring(prefix.length()));
        // The store must hold exactly 10 message types, including both registered here.
        assertEquals(10, store.length());
        assertEquals(0, store.getJSONArray("MESSAGE_TYPE__EXTRA").length());
        assertTrue(store.getJSONArray("MESSAGE_TYPE__BOOM").toString().contains("\"pns.start\""));
        // Registering pns.start adds it to BOOM's list, and sidewebview.setup is still in that
        // list.
        assertTrue(store.getJSONArray("MESSAGE_TYPE__BOOM").toString().contains("\"sidewebview.setup\""));
        assertEquals("NativeBridgeObject._startBridge();", scripts.get(2));

        shadowOf(side).getWebViewClient().onPageFinished(side, "https://www.broker.example/a");
        // Finishing a page in the side WebView evaluates no script.
        assertTrue(((RecordingWebView) Shadow.extract(side)).scripts.isEmpty());
    }

    /**
     * Each answer from a file chooser is appended here; a null entry means the page got no file.
     */
    final List<Uri[]> picked = new ArrayList<>();

    AlertDialog pageAsksForFile() {
        shadowOf(main).getWebChromeClient().onShowFileChooser(main, picked::add, null);
        // The view answers the chooser by showing a dialog, and the test takes the newest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void cameraPhotoReachesThePage() throws Exception {
        view.initialize(new ActivityHost(fragment));
        // Item 0 is the camera; it first asks for the camera permission.
        pageAsksForFile().getListView().performItemClick(null, 0, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the test delivers the grant to the
        // view itself.
        view.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The started intent is a chooser whose EXTRA_INTENT holds the image-capture intent.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, output.getAuthority());
        // Writing a 40×30 PNG to the output URI plays the camera's part before the result is
        // reported.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view.onActivityResult(202, Activity.RESULT_OK, null);

        assertEquals(1, picked.size());
        assertEquals(AUTHORITY, picked.get(0)[0].getAuthority());
        // The page receives a resized copy under the same authority, whose name starts with
        // temp_img_RESIZED.
        assertTrue(picked.get(0)[0].getLastPathSegment().startsWith("temp_img_RESIZED"));
    }

    @Test
    public void filePickerCancelAndDeniedCameraAnswerThePage() throws Exception {
        view.initialize(new ActivityHost(fragment));
        // Item 1 opens a picker for content of any type.
        pageAsksForFile().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        File doc = new File(activity.getCacheDir(), "doc.txt");
        Files.write(doc.toPath(), "not an image".getBytes());
        // The document cannot decode as an image, so the view hands the page the picked URI
        // unchanged.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // it does not decode, as on a device
        view.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        assertEquals(Uri.fromFile(doc), picked.get(0)[0]);

        // Cancelling the dialog answers the page with null once the main looper has run.
        pageAsksForFile().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(picked.get(1));

        pageAsksForFile().getListView().performItemClick(null, 0, 0);
        // A denied camera permission answers null, and the loop drains every started request to
        // check that no chooser opened.
        view.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(picked.get(2));
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertFalse(Intent.ACTION_CHOOSER.equals(started.intent.getAction()));
        }

        // While a pick is outstanding, a second pick or photo is refused at once and opens nothing.
        pageAsksForFile().getListView().performItemClick(null, 1, 1);
        // The first pick starts a request and stays outstanding, since no result is delivered.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() != null);
        pageAsksForFile().getListView().performItemClick(null, 1, 1);
        pageAsksForFile().getListView().performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The refused requests, and only null answers, fill these entries.
        assertEquals(Arrays.asList(null, null, null), picked.subList(3, 6));
    }
}
