/*
 * Drives MainActivity under Robolectric, covering its home buttons, bottom navigation, side
 * drawer, web pages, deep links and server-driven prompts. Each test checks the shown fragment,
 * toolbar visibility, started intents and dialogs. start() builds the activity and runs the looper
 * past the splash. Simulated time moves through idle(), which steps the main looper in 16 ms
 * frames and calls computeScroll on the drawer layout so drawer slides progress. settle() adds
 * real sleeps so background fetches can finish and post back. Every controller is kept in started
 * so tearDown can destroy each one, and BackendServer.start runs before every test.
 */
package com.dalsano.android.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.content.BankInfoFragment;
import app.content.DocumentFragment;
import app.content.FullscreenWebFragment;
import app.content.HolidayFragment;
import app.content.HomeFragment;
import app.content.LoginFragment;
import app.content.SettingsFragment;
import app.content.VideoFragment;
import app.content.WebFragment;
import app.util.ServerTimeSync;

import backend.BackendServer;

import com.dalsano.android.mobile2.fragment.ContactFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

/** The start, home, bottom navigation, side menu, web pages, deep link and update prompts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds every controller a test builds, and some tests start the activity more than once, so
     * tearDown can end all of them and not only the last.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Point at the most recently started activity; page(), dialog(), idle() and the other helpers
     * all read these.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before any activity is built, so the server is already started when start() creates
        // the activity.
        BackendServer.start();
    }

    /** Ends the activities, so that their update receivers leave the app-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        for (ActivityController<MainActivity> activity : started) {
            // Steps through the lifecycle in order; skipping destroy would leave the activity's
            // registrations in place for the next test.
            activity.pause().stop().destroy();
        }
    }

    /** Starts MainActivity from the intent and runs the looper past the 600 ms splash. */
    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume, but the splash is still on screen at this point.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        activity = controller.get();
        // mainContainer only exists after the splash, so its absence proves the splash was shown
        // first.
        assertNull("splash first", activity.findViewById(R.id.mainContainer));
        idle(600);
        return activity;
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the looper frame by frame; the drawers slide only while they are drawn (computeScroll). */
    private void idle(long millis) {
        // Uses 16 ms steps with a shorter last step so the total is exact: idle(50) runs 16, 16,
        // 16 and then min(16, 2) = 2 ms.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - time)));
            // Looked up on every frame because the drawer does not exist during the splash and is
            // replaced when the activity is recreated.
            View drawer = activity.findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.computeScroll();
            }
        }
    }

    /** Lets background work (fetches, downloads) end and its results reach the main thread. */
    private void settle(BooleanSupplier done) throws InterruptedException {
        // Makes at most 200 rounds, each a 50 ms real sleep (so background threads run) plus 50 ms
        // of looper time (so their posted results are delivered), and stops as soon as done holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // Checked once more so that running out of rounds fails the test rather than letting it
        // continue with stale data.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The current page is whatever fragment occupies mainContainer.
     */
    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Home is recognised by HomeFragment plus its toolbar state: logo shown, title invisible, back
     * hidden, login shown, and the normal bottom bar shown instead of the trading one.
     */
    private void assertHome() {
        assertTrue(page() instanceof HomeFragment);
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_logo));
        assertEquals(View.INVISIBLE, visibility(R.id.toolbar_title));
        assertEquals(View.GONE, visibility(R.id.backButton));
        assertEquals(View.VISIBLE, visibility(R.id.loginButton));
        assertEquals(View.VISIBLE, visibility(R.id.bottom_navigation));
        assertEquals(View.GONE, visibility(R.id.bottom_navigation_view_for_trading_mode));
    }

    private void assertPage(Class<?> pageClass, int titleId) {
        // Compares the exact class with assertSame, so a subclass of the expected page would fail.
        assertSame(pageClass, page().getClass());
        assertEquals(activity.getString(titleId), title());
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_title));
        // Other pages swap the home state: the title is visible and the logo invisible.
        assertEquals(View.INVISIBLE, visibility(R.id.toolbar_logo));
    }

    /**
     * Setting the selected item fires the navigation listener as a user tap would; the 500 ms idle
     * covers page transitions and drawer slides.
     */
    private void bottom(int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        idle(500);
    }

    /** The last dialog showing on this test's activity (activities of other tests may show theirs). */
    private Dialog dialog() {
        // The shown-dialog list is shared across tests, so each dialog's context is unwrapped down
        // to this activity before it counts.
        Dialog showing = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context != activity && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Later matches overwrite earlier ones, so the newest showing dialog wins; dismissed
            // dialogs fail isShowing and are skipped, giving null when none is open.
            showing = context == activity && dialog.isShowing() ? dialog : showing;
        }
        return showing;
    }

    private String dialogTitle() {
        // Reads the AlertDialog title view, so this needs an open AlertDialog on this activity.
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private Intent nextStarted() {
        // Each call removes one recorded start and returns null once none remain, so a start can
        // be asserted only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsHomeWithCachedBannerThenTheServersBanner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds the banner cache with English keys (the "en" prefix), so the home page has text
        // and colour to show before any network answer.
        SharedPreferences banners = context.getSharedPreferences("HOMEBANNER", Context.MODE_PRIVATE);
        banners.edit().putString("enHOME_BANNER_TEXT", "Cached banner").putString("enHOME_BANNER_TEXT_COLOR", "#123456").commit();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Removes the active network so the first start must fall back to the cache; online is
        // kept so the network can be restored later.
        network.setActiveNetworkInfo(null);
        start();
        assertHome();
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), ((TextView) activity.findViewById(R.id.loginButton)).getCurrentTextColor());
        TextView banner = activity.findViewById(R.id.welcomeMsgTextView);
        assertEquals("Cached banner", banner.getText().toString());
        // The cached "#123456" is shown at full alpha, so the view's colour reads 0xff123456.
        assertEquals(0xff123456, banner.getCurrentTextColor());

        network.setActiveNetworkInfo(online);
        // Restoring the network and cycling pause/resume makes the activity fetch again; settle
        // then waits until the served update version is stored.
        controller.pause().resume();
        settle(() -> "2024-06-01".equals(banners.getString("enHOME_BANNER_UPDATE_VERSION", null)));
        assertEquals("Welcome to Dalsano mobile trading", banner.getText().toString());
        // The served text replaces both the shown banner and the cached copy, and the welcome
        // image gets a drawable.
        assertEquals("Welcome to Dalsano mobile trading", banners.getString("enHOME_BANNER_TEXT", null));
        assertNotNull(((ImageView) activity.findViewById(R.id.welcomeImage)).getDrawable());
    }

    @Test
    public void rotatingDuringTheSplashBuildsOnlyTheNewScreen() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        started.add(controller);
        MainActivity first = controller.get();
        // Recreates the activity while the splash is still running, before any looper time passes.
        controller.recreate();
        activity = controller.get();
        idle(600);
        // Only the new instance gets a main container after 600 ms, so the old one never built its
        // screen.
        assertNull(first.findViewById(R.id.mainContainer));
        assertHome();
    }

    @Test
    public void homeButtonsOpenTheirPagesAndBackReturnsHome() {
        start();
        // Parallel arrays: buttons[i] holds a view id and its expected title, and pages[i] holds
        // the fragment class; the webinar and warrant education buttons both open
        // FullscreenWebFragment.
        int[][] buttons = {
                {R.id.videoButton, R.string.homePage_video}, {R.id.dailyNewsletterButton, R.string.homePage_dailyNewsletter},
                {R.id.tastyMoneyButton, R.string.homePage_webinar}, {R.id.warrantEducationButton, R.string.homePage_warrantEducation},
                {R.id.docButton, R.string.homePage_doc}, {R.id.bankInfoButton, R.string.homePage_bankInfo},
                {R.id.holidayButton, R.string.homePage_holiday}, {R.id.contactButton, R.string.homePage_contact}};
        Class<?>[] pages = {VideoFragment.class, WebFragment.class, FullscreenWebFragment.class, FullscreenWebFragment.class,
                DocumentFragment.class, BankInfoFragment.class, HolidayFragment.class, ContactFragment.class};
        for (int i = 0; i < pages.length; i++) {
            activity.findViewById(buttons[i][0]).performClick();
            idle(100);
            assertPage(pages[i], buttons[i][1]);
            assertEquals(View.VISIBLE, visibility(R.id.backButton));
            // Every page shows a back button, and pressing it must return to the full home state.
            activity.findViewById(R.id.backButton).performClick();
            idle(100);
            assertHome();
        }
        // Back in the video player's full screen leaves full screen and stays on the video page.
        activity.findViewById(R.id.videoButton).performClick();
        idle(100);
        ((YouTubePlayerView) activity.findViewById(R.id.youtube_player_view)).enterFullScreen();
        activity.onBackPressed();
        idle(100);
        assertSame(VideoFragment.class, page().getClass());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.onBackPressed();
        idle(100);
        // After the second back press returns home, a third back press on home finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomNavigationRoutesPagesDrawerAuthenticatorAndScans() {
        start();
        bottom(R.id.bottomMenu_newsLetter);
        assertPage(WebFragment.class, R.string.homePage_dailyNewsletter);
        assertEquals("https://www.company.example/en/trading_tools/technical_anaylsis_tools/archives/app.html",
                shadowOf(((WebFragment) page()).webView).getLastLoadedUrl());
        // Choosing the already selected newsletter item again must keep the shown fragment and its
        // web view.
        bottom(R.id.bottomMenu_newsLetter);
        assertNotNull("the shown newsletter keeps its page", ((WebFragment) page()).webView);
        bottom(R.id.bottomMenu_home);
        assertHome();

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The menu item toggles the end drawer, so pressing it twice opens and then closes it.
        bottom(R.id.bottomMenu_menu);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        bottom(R.id.bottomMenu_menu);
        assertFalse(drawer.isDrawerOpen(Gravity.END));

        bottom(R.id.bottomMenu_authenticator);
        assertEquals(AccountListingActivity.class.getName(), nextStarted().getComponent().getClassName());

        // With no camera feature reported, scanning shows the camera-not-found dialog instead of
        // asking for permission.
        bottom(R.id.bottomMenu_scan);
        assertEquals(activity.getString(R.string.camera_not_found), dialogTitle());
        dialog().dismiss();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        bottom(R.id.bottomMenu_scan);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Permission results are fed back with request code 201: a denial shows the permission
        // dialog, and a grant starts QRCodeScannerActivity for a result.
        activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.please_provide_permission_for_camera_access), dialogTitle());
        dialog().dismiss();
        activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        // Scan results are routed by content: an otpauth URI goes as data to
        // AccountListingActivity.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse("otpauth://totp/Broker:ann?secret=JBFHX9CSUMMI2IFV")));
        Intent authenticator = nextStarted();
        assertEquals(AccountListingActivity.class.getName(), authenticator.getComponent().getClassName());
        assertEquals("otpauth://totp/Broker:ann?secret=JBFHX9CSUMMI2IFV", authenticator.getDataString());
        // A localhost opening link starts AccountOpeningActivity, with a url extra rewritten to
        // the trading host and lang=en appended.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse("https://localhost/open?code=1")));
        Intent opening = nextStarted();
        assertEquals(AccountOpeningActivity.class.getName(), opening.getComponent().getClassName());
        assertEquals("https://trade.brokerage.example/open?code=1&lang=en", opening.getStringExtra("url"));
        // A link on any other host starts nothing and shows the invalid-code dialog.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().setData(Uri.parse("https://example.org/x")));
        assertEquals(activity.getString(R.string.invalid_account_opening_qr_code), dialogTitle());
    }

    @Test
    public void sideMenuOpensPagesAndBrowserAndClosesTheDrawer() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The NavigationView is taken as the first child of the end side menu container.
        NavigationView menu = (NavigationView) ((android.view.ViewGroup) activity.findViewById(R.id.end_side_menu_container)).getChildAt(0);
        // Each item is paired with an expected page class; a title id of 0 skips the title check,
        // as home, disclaimer and desktop all leave the home page shown.
        int[][] items = {{R.id.nav_trading, R.string.drawer_trading}, {R.id.nav_contact, R.string.drawer_contact},
                {R.id.nav_setting, R.string.drawer_setting}, {R.id.nav_home, 0}, {R.id.nav_disclaimer, 0}, {R.id.nav_desktop, 0}};
        Class<?>[] pages = {LoginFragment.class, ContactFragment.class, SettingsFragment.class, HomeFragment.class, HomeFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            bottom(R.id.bottomMenu_menu);
            // Waits 2 s so the drawer slide finishes before the item fires, and another 2.5 s
            // afterwards so the drawer is fully closed when it is checked.
            idle(2000);
            assertTrue(drawer.isDrawerOpen(Gravity.END));
            menu.getMenu().performIdentifierAction(items[i][0], 0);
            idle(500);
            idle(2000);
            assertFalse(drawer.isDrawerOpen(Gravity.END));
            assertSame(pages[i], page().getClass());
            if (items[i][1] != 0) {
                assertEquals(activity.getString(items[i][1]), title());
            }
        }
        assertHome();
        // The two external starts are read here as the desktop link first, then the disclaimer
        // chooser, which wraps a VIEW intent for the disclaimer URL string.
        assertEquals("https://www.company.example", nextStarted().getDataString());
        Intent disclaimer = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, disclaimer.getAction());
        assertEquals(activity.getString(R.string.settings_disclaimerUrl),
                ((Intent) disclaimer.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void webPagesRouteLinksShowServerErrorsWithoutStackingAndPlayVideoFullScreen() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The start drawer stays locked closed until a link opens content in it.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        activity.findViewById(R.id.dailyNewsletterButton).performClick();
        idle(100);
        WebFragment web = (WebFragment) page();
        WebViewClient client = shadowOf(web.webView).getWebViewClient();

        String disclaimer = "https://www.broker.example/en/disclaimer/terms.html";
        // A disclaimer link is taken over and loaded in the activity's own web view with a Referer
        // header; this unlocks the start drawer and opens it.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, disclaimer));
        idle(500);
        assertEquals(disclaimer, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("https://trade.broker.example/", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back closes the open start drawer before it can leave the page.
        activity.onBackPressed();
        idle(500);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // Other pages on the www host open in an external browser, tel links open the dialer, and
        // trade-host pages return false so they load in place.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "https://www.broker.example/zh/news/"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.broker.example/zh/news/", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "tel:+000-10000002"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertFalse(client.shouldOverrideUrlLoading(web.webView, "https://trade.broker.example/news"));

        // Error code -2 shows the server error dialog and blanks the page with about:blank.
        client.onReceivedError(web.webView, -2, "down", "https://www.broker.example/en/x");
        assertEquals(activity.getString(R.string.serverErrorTitle), dialogTitle());
        assertEquals("about:blank", shadowOf(web.webView).getLastLoadedUrl());
        Dialog shown = dialog();
        // A second error while the dialog is still open must reuse it rather than stack another
        // one.
        client.onReceivedError(web.webView, -2, "down", "https://www.broker.example/en/x");
        assertSame("no second dialog over the first", shown, dialog());
        shown.dismiss();
        // Running the looper after dismiss lets the dismissal be processed, so the next error can
        // show a new dialog.
        shadowOf(Looper.getMainLooper()).idle();
        client.onReceivedError(web.webView, -2, "down", "https://www.broker.example/en/x");
        assertEquals("the next error shows again", activity.getString(R.string.serverErrorTitle), dialogTitle());
        dialog().dismiss();
        // Off Wi-Fi a page's new window is refused, not left waiting.
        assertFalse(shadowOf(web.webView).getWebChromeClient().onCreateWindow(web.webView, false, true, Message.obtain()));

        // Leaves the newsletter for home, then opens the webinar page to test the video full
        // screen.
        activity.onBackPressed();
        idle(100);
        activity.findViewById(R.id.tastyMoneyButton).performClick();
        idle(100);
        FullscreenWebFragment video = (FullscreenWebFragment) page();
        WebChromeClient chrome = shadowOf(video.webView).getWebChromeClient();
        boolean[] hidden = {false};
        View player = new View(activity);
        // The callback records whether onHideCustomView hands the view back through it.
        chrome.onShowCustomView(player, () -> hidden[0] = true);
        assertTrue(video.isCustomViewShowing());
        // Showing the custom view puts the player in customViewContainer, hides the toolbar and
        // bottom bar, requests landscape and sets FLAG_FULLSCREEN; hiding it reverses each of
        // these.
        assertSame(video.getView().findViewById(R.id.customViewContainer), player.getParent());
        assertEquals(View.GONE, visibility(R.id.toolbar));
        assertEquals(View.GONE, visibility(R.id.bottom_navigation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, visibility(R.id.toolbar));
        assertEquals(View.VISIBLE, visibility(R.id.bottom_navigation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void deepLinkOpensAccountOpeningAndOtherLinksGiveTheInvalidCodeDialog() {
        // The deep link carries an encoded url parameter; a localhost target is rewritten to the
        // trading host with lang=en.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("boomtrading://account_opening?url=" + Uri.encode("https://localhost/open?code=7"))));
        assertEquals("https://trade.brokerage.example/open?code=7&lang=en", nextStarted().getStringExtra("url"));
        // Starting again builds a second activity, and activity now refers to it; a foreign host
        // starts nothing and shows the invalid-code dialog.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("boomtrading://account_opening?url=" + Uri.encode("https://evil.example/open"))));
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.invalid_account_opening_qr_code), dialogTitle());
        dialog().dismiss();
        // These links reach the running activity through newIntent: a different path, a missing
        // url parameter, and a non-custom scheme must each produce no start and no dialog.
        for (String other : new String[]{"boomtrading://other?url=https://localhost/a", "boomtrading://account_opening", "https://localhost/a"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
            idle(10);
            assertNull(other, nextStarted());
            assertNull(other, dialog());
        }
    }

    @Test
    public void bannerChangesOnlyForANewVersionWithALowercaseHexColour() throws Exception {
        start();
        HomeFragment home = (HomeFragment) page();
        TextView banner = activity.findViewById(R.id.welcomeMsgTextView);
        SharedPreferences banners = activity.getSharedPreferences("HOMEBANNER", Context.MODE_PRIVATE);
        // Waits for the first fetch to store the served version, so the later calls are compared
        // against it.
        settle(() -> "2024-06-01".equals(banners.getString("enHOME_BANNER_UPDATE_VERSION", null)));
        // A newer version is still refused when its colour is uppercase hex or has five digits,
        // and the served text stays shown.
        String[] colours = {"#FFFFFF", "#12345"};
        for (String colour : colours) {
            home.onFetchFinished(new JSONArray("[{date:{lastUpdateVersion:'2025'},en:{text:'New',textColor:'" + colour + "',imageUrl:'x'}}]"));
            assertEquals("Welcome to Dalsano mobile trading", banner.getText().toString());
        }
        // A payload with the already stored version is ignored, and so is a newer version without
        // an en section; the stored version stays unchanged.
        home.onFetchFinished(new JSONArray("[{date:{lastUpdateVersion:'2024-06-01'},en:{text:'Same',textColor:'#000000',imageUrl:'x'}}]"));
        home.onFetchFinished(new JSONArray("[{date:{lastUpdateVersion:'2025'},zh:{}}]"));
        assertEquals("Welcome to Dalsano mobile trading", banner.getText().toString());
        assertEquals("2024-06-01", banners.getString("enHOME_BANNER_UPDATE_VERSION", null));
        home.onFetchFinished(new JSONArray("[{date:{lastUpdateVersion:'2025'},en:{text:'Short',textColor:'#abc',imageUrl:'x'}}]"));
        // The three-digit "#abc" is accepted and each digit doubled: a becomes aa, b becomes bb
        // and c becomes cc, giving 0xffaabbcc.
        assertEquals(0xffaabbcc, banner.getCurrentTextColor());
        bottom(R.id.bottomMenu_newsLetter);
        bottom(R.id.bottomMenu_home);
        // Going to another page and back detaches this HomeFragment instance, so it no longer has
        // an activity.
        assertNull(home.getActivity());
        home.onSaveResult(true);
        assertEquals("a download ending after the page left writes nothing", "2024-06-01", banners.getString("enHOME_BANNER_UPDATE_VERSION", null));
    }

    @Test
    public void updatePromptsFromTheServerRemindADayLaterOrCannotBeDismissed() throws Exception {
        // The try/finally makes reset run even when an assertion fails, so later tests do not get
        // these check data.
        BackendServer.setCheckData("9.0.0", "1.0.0");
        try {
            start();
            settle(() -> dialog() != null);
            assertEquals(activity.getString(R.string.hasUpdateMsg), dialogTitle());
            long now = ServerTimeSync.getInstance().getServerTime();
            ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(10);
            assertNull(dialog());
            long remindAt = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getLong("DONT_REMIND_ABOUT_UPDATE_EARLIER_THAN_TIME_PREFERENCE_KEY", 0);
            // Expects the server time plus 24 x 3600 x 1000 = 86,400,000 ms, allowing 5 s of slack
            // for the time taken between reading and clicking.
            assertEquals(now + 24 * 3600 * 1000, remindAt, 5000);
            controller.pause().resume();
            // Uses a fixed wait of 20 x 50 ms instead of settle, because the expected outcome is
            // that no dialog appears.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                idle(50);
            }
            assertNull("reminded again only a day later", dialog());

            // With both check values at 9.0.0, the next resume shows the force update prompt
            // instead.
            BackendServer.setCheckData("9.0.0", "9.0.0");
            controller.pause().resume();
            settle(() -> dialog() != null);
            assertEquals(activity.getString(R.string.forceUpdateMsg), dialogTitle());
            dialog().onBackPressed();
            assertNotNull("the force update dialog stays", dialog());
            // Back must leave the force update dialog open, and it must not be cancelable.
            assertFalse(shadowOf(dialog()).isCancelable());
        } finally {
            BackendServer.reset();
        }
    }
}
