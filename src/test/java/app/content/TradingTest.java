/*
 * Drives MainActivity's trading flow end to end. The backend server and a keystore provider are
 * set up, strong biometrics are reported as available, and each test reaches the login page
 * through the toolbar button. Helpers fill in the login form, wait for dialogs, play the trading
 * site's side of the JavaScript bridge by calling the bridge object through reflection, and read
 * back the BOOM replies the app evaluates in the WebView. The tests cover login errors and the
 * forgot-password sheet, site messages and menu routes, logout and leaving, biometric registration
 * and login, and a refused biometric token.
 */
package app.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import biometric.BiometricTokenStore;

import com.dalsano.android.mobile2.Await;
import com.dalsano.android.mobile2.MainActivity;
import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.pushy_pns.PushNotifier;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Method;
import java.time.Duration;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** The trading login page and the trading page, in the main screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TradingTest {
    /**
     * Every trading-site URL the tests check begins with this prefix; main.jsp marks the loaded
     * site and logout.jsp a logout.
     */
    static final String TRADE = "https://trade.broker.example/sso/";
    MainActivity activity;

    @Before
    public void startApp() {
        BackendServer.start();
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // The shadow reports that strong biometric authentication can be used, so the app's
        // biometric prompts can open.
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // Runs the main-looper tasks posted within the next 600 ms, so the activity's start-up
        // work is done before each test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @After
    public void resetServer() {
        // The server's recorded state is cleared after each test, so the next one starts empty.
        BackendServer.reset();
    }

    Fragment page(Class<? extends Fragment> type) {
        // Pages are looked up by their simple class name as the fragment tag, and a page that
        // exists but is not visible counts as absent.
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return shown != null && shown.isVisible() ? shown : null;
    }

    View loginPage() throws Exception {
        // The button is looked up inside the toolbar, because the login page has a view with the
        // same loginButton id.
        activity.findViewById(R.id.toolbar).findViewById(R.id.loginButton).performClick();
        Await.until("login page", () -> page(LoginFragment.class) != null);
        return page(LoginFragment.class).getView();
    }

    void login(View loginPage, String user, String password, int button) {
        ((EditText) loginPage.findViewById(R.id.userNameEditText)).setText(user);
        ((EditText) loginPage.findViewById(R.id.passwordEditText)).setText(password);
        loginPage.findViewById(button).performClick();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    Dialog awaitDialog(Dialog before) throws Exception {
        // Waits until the latest dialog is a different one from before and is showing; passing
        // null accepts any shown dialog.
        Await.until("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    WebView tradingWebView() {
        return page(TradingFragment.class).getView().findViewById(app.R.id.mainWebView);
    }

    /** Logs in with this button and waits for the SSO login to load the trading site, which then sends its route. */
    WebView openTrading(View loginPage, int button) throws Exception {
        login(loginPage, "demo01", "Passw0rd1", button);
        // String.valueOf turns a URL not yet loaded into "null" so startsWith can be called while
        // polling.
        Await.until("trading site", () -> page(TradingFragment.class) != null
                && String.valueOf(shadowOf(tradingWebView()).getLastLoadedUrl()).startsWith(TRADE + "main.jsp"));
        WebView web = tradingWebView();
        // The shadow WebView runs no page, so onPageFinished is called by hand for the loaded URL,
        // then ROUTE is sent and the test waits for the trading-mode bottom bar.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        fromPage(web, "ROUTE", "{}");
        Await.until("trading mode", () -> activity.findViewById(R.id.bottom_navigation_view_for_trading_mode).getVisibility() == View.VISIBLE);
        return web;
    }

    /** Calls the bridge the way the trading site's script does. */
    static void fromPage(WebView web, String type, String data) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("____android_sdk_bridge");
        Method send = bridge.getClass().getMethod("sendMessageObjectToNative", String.class);
        // setAccessible lets the call go through even when the bridge's class is not public.
        send.setAccessible(true);
        // For type ROUTE and data {} this sends
        // {"messageType":"MESSAGE_TYPE__ROUTE","data":{},"META__NOTIFY_SDK_DELEGATE":true}.
        send.invoke(bridge, "{\"messageType\":\"MESSAGE_TYPE__" + type + "\",\"data\":" + data + ",\"META__NOTIFY_SDK_DELEGATE\":true}");
    }

    static void boom(WebView web, String purpose, String more) throws Exception {
        // more is spliced in raw after the purpose, so it must start with a comma; purpose
        // totp.request with more "" sends {"purpose":"totp.request"} as data.
        fromPage(web, "BOOM", "{\"purpose\":\"" + purpose + "\"" + more + "}");
    }

    /** The BOOM message the app sends back to the page with this purpose. */
    static JSONObject reply(WebView web, String purpose) throws Exception {
        String[] script = new String[1];
        // Polls the last script evaluated in the WebView until it carries this purpose, and the
        // one-element array lets the lambda keep the matching script.
        Await.until(purpose, () -> (script[0] = String.valueOf(shadowOf(web).getLastEvaluatedJavascript()))
                .contains("\"purpose\":\"" + purpose + "\""));
        // Evaluating an empty script replaces the last one, so a later reply call cannot match
        // this same message again.
        web.evaluateJavascript("", null);
        // The JSON is cut from the first brace after BOOM up to the last closing parenthesis,
        // which closes the call wrapped around it.
        return new JSONObject(script[0].substring(script[0].indexOf('{', script[0].indexOf("BOOM")), script[0].lastIndexOf(')')));
    }

    static void authenticate(Integer error) throws Exception {
        // Waits for the app to open a prompt, then completes it with success when error is null
        // and otherwise with that BiometricPrompt error code and a generated message.
        Await.until("biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        if (error == null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "error " + error);
        }
    }

    /** The page's biometric registration: the prompt for the new key, then the token handed over. */
    void registerBiometrics(WebView web, String token) throws Exception {
        // Registration opens a prompt first; only after it succeeds does the app answer
        // provide_device_info.
        boom(web, "biometric.registration.start", "");
        authenticate(null);
        JSONObject deviceInfo = reply(web, "biometric.registration.provide_device_info");
        assertTrue(deviceInfo.getBoolean("success"));
        assertEquals("android", deviceInfo.getString("os"));
        Dialog before = ShadowDialog.getLatestDialog();
        boom(web, "biometric.registration.result", ",\"success\":true,\"token\":\"" + token + "\",\"message\":\"Registered\"");
        // The site's own message from the result is shown in a new dialog, and the token must be
        // stored afterwards.
        assertEquals("Registered", message(awaitDialog(before)));
        assertTrue(BiometricTokenStore.getInstance().hasToken(activity));
    }

    void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles the main looper so that the button's handler, and anything it posts, has run when
        // click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    NavigationView sideMenu() {
        // The side menu's NavigationView is the first child of its container.
        return (NavigationView) ((ViewGroup) activity.findViewById(R.id.end_side_menu_container)).getChildAt(0);
    }

    void assertNormalMode() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation_view_for_trading_mode).getVisibility());
    }

    @Test
    public void loginMarksBlankFieldsShowsTheServersRefusalAndOpensTradingInTradingMode() throws Exception {
        View login = loginPage();
        // A user name made of a single space is treated like an empty one, so both error labels
        // show.
        login(login, " ", "", R.id.loginButton);
        assertEquals(View.VISIBLE, login.findViewById(R.id.userNameErrorMessageView).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.passwordErrorMessageView).getVisibility());

        login(login, "demo01", "wrong", R.id.loginButton);
        // The server's refusal text is shown as sent, and the password field is cleared.
        Dialog refused = awaitDialog(null);
        assertEquals("The account number or password is incorrect.", message(refused));
        assertEquals("", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());

        // forgot password: e-mail or phone
        login.findViewById(R.id.forgetPasswordButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.emailButton).performClick();
        // The e-mail button starts a wrapped mailto intent addressed to customer service and
        // closes the sheet.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"service@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(sheet.isShowing());
        login.findViewById(R.id.forgetPasswordButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.phoneButton).performClick();
        String number = activity.getString(R.string.customer_service_phone_number);
        assertEquals(number, message(ShadowDialog.getLatestDialog()));
        // The phone button first shows the number in a dialog, and only confirming it starts the
        // dial intent.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + number, dial.getDataString());

        openTrading(login, R.id.loginButton);
        // Trading mode hides the toolbar and the normal bottom bar, shows the trade button and
        // puts a logout button in the side menu.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation_view_for_trading_mode_trade_button_container).getVisibility());
        assertNotNull(activity.findViewById(R.id.end_side_menu_container).findViewById(R.id.logoutButton));
    }

    @Test
    public void tradingPageAnswersTheSitesMessagesAndMenusSendTheirRoutes() throws Exception {
        WebView web = openTrading(loginPage(), R.id.loginButton);
        // The push token arrives asynchronously, so the test waits for it before the site asks to
        // start notifications.
        Await.until("push token", () -> PushNotifier.getInstance().getPushyToken(activity) != null);
        boom(web, "pns.start", "");
        assertEquals(PushNotifier.getInstance().getPushyToken(activity), reply(web, "pns.key").getString("pnskey"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boom(web, "biometric.registration.preference", ",\"value\":false");
        // The key is read with default true, so the wait ends only once the site's value false has
        // been written.
        Await.until("remind preference", () -> !prefs.getBoolean("CAN_RREMIND_FOR_BIOMETRIC_REGISTRATION_NEXT_TIME_PREFERENCE_KEY", true));

        boom(web, "biometric.request", "");
        JSONObject refused = reply(web, "biometric.submit");
        assertFalse(refused.getBoolean("success"));
        // No token has been registered in this test, and the request is answered with success
        // false and errCode 4.
        assertEquals(4, refused.getInt("errCode"));

        // the site's 2FA account: registered once, then picked for a code
        String otpAuthUrl = ",\"otpAuthUrl\":\"otpauth://totp/Broker:demo01?secret=JBFHX9CSUMMI2IFV&issuer=Broker\"";
        boom(web, "totp.register", otpAuthUrl);
        assertTrue(reply(web, "totp.submit").getString("otp").matches("\\d{6}"));
        // Registering the same otpauth URL again still returns a six-digit code, and the picker
        // below lists a single account.
        boom(web, "totp.register", otpAuthUrl);
        assertTrue(reply(web, "totp.submit").getString("otp").matches("\\d{6}"));
        boom(web, "totp.request", "");
        Await.until("picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.accountsRecyclerView) != null);
        RecyclerView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.accountsRecyclerView);
        TextView[] code = new TextView[1];
        // The code shows only after the row is bound, so the test polls until one row shows six
        // digits and keeps that view.
        Await.until("code", () -> accounts.getChildCount() == 1
                && (code[0] = accounts.getChildAt(0).findViewById(R.id.otp_pin)).getText().toString().matches("\\d{6}"));
        // Picking the account sends the code shown in its row back to the site.
        accounts.getChildAt(0).performClick();
        assertEquals(code[0].getText().toString(), reply(web, "totp.submit").getString("otp"));

        // menus
        activity.findViewById(R.id.bottom_navigation_view_for_trading_mode_trade_button).performClick();
        // Each menu entry reaches the site as a btnId: the trade button as orderPlace, portfolio
        // detail as main and account balance as accountBalance, while contact us opens an activity
        // instead.
        assertEquals("orderPlace", reply(web, "app.web.bottomBar.menuItem.click").getString("btnId"));
        BottomNavigationView tradingNav = activity.findViewById(R.id.bottom_navigation_view_for_trading_mode);
        tradingNav.setSelectedItemId(R.id.bottomMenu_portfolioDetail);
        assertEquals("main", reply(web, "app.web.bottomBar.menuItem.click").getString("btnId"));
        sideMenu().getMenu().performIdentifierAction(R.id.account_balance, 0);
        assertEquals("accountBalance", reply(web, "app.web.bottomBar.menuItem.click").getString("btnId"));
        sideMenu().getMenu().performIdentifierAction(R.id.contact_us, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith(".ContactUsActivity"));

        // the session times out: the message, then the login page in normal mode
        Dialog before = ShadowDialog.getLatestDialog();
        fromPage(web, "SESSION_TIMEOUT", "{\"message\":\"Session expired\"}");
        Dialog timeout = awaitDialog(before);
        assertEquals("Session expired", message(timeout));
        // Confirming the timeout dialog returns to the login page with the normal toolbar and
        // bottom bar.
        click(timeout, DialogInterface.BUTTON_POSITIVE);
        Await.until("login page", () -> page(LoginFragment.class) != null);
        assertNormalMode();
    }

    @Test
    public void logoutEndsTheSessionAndLeavingTheTradingPageAsksFirst() throws Exception {
        WebView web = openTrading(loginPage(), R.id.loginButton);
        // The query string of the loaded main.jsp URL is kept, because logout.jsp must be loaded
        // with the same one.
        String session = shadowOf(web).getLastLoadedUrl().split("\\?")[1];
        sideMenu().getHeaderView(0).findViewById(R.id.logoutButton).performClick();
        assertEquals(TRADE + "logout.jsp?" + session, shadowOf(web).getLastLoadedUrl());
        // Loading logout.jsp does not leave the page by itself; the login page returns only after
        // LOGOUT_SUCCESS.
        fromPage(web, "LOGOUT_SUCCESS", "{}"); // what the logout page sends
        Await.until("login page", () -> page(LoginFragment.class) != null);

        web = openTrading(page(LoginFragment.class).getView(), R.id.loginButton);
        // Pressing back on the trading page asks first: the negative button keeps the page, and
        // the positive one loads logout.jsp and returns to normal mode.
        activity.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.web_logoutContent), message(confirm));
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(page(TradingFragment.class));
        activity.onBackPressed();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(TRADE + "logout.jsp"));
        assertNull(page(TradingFragment.class));
        assertNormalMode();
    }

    @Test
    public void biometricRegistrationThroughTheSiteThenBiometricLogin() throws Exception {
        View login = loginPage();
        TextView label = login.findViewById(R.id.biometricButtonTextView);
        // Without a stored token the biometric button offers registration, and logging in with it
        // opens the trading site, where registration runs.
        assertEquals(activity.getString(R.string.login_register_for_biometric_login), label.getText().toString());
        WebView web = openTrading(login, R.id.biometricButton); // a/bmpwa.jsp
        // The backend's access token for the user is registered, so later biometric submits can be
        // compared with it.
        String access = BackendServer.getAccessToken("demo01");
        registerBiometrics(web, access);

        // the site asks for the token: cancelled, locked out, then given
        boom(web, "biometric.request", "");
        authenticate(BiometricPrompt.ERROR_USER_CANCELED);
        // A cancelled prompt is answered with errCode 2, a lockout with errCode 3 and the
        // too-many-attempts text, and a success returns the stored token.
        assertEquals(2, reply(web, "biometric.submit").getInt("errCode"));
        boom(web, "biometric.request", "");
        authenticate(BiometricPrompt.ERROR_LOCKOUT);
        JSONObject lockout = reply(web, "biometric.submit");
        assertEquals(3, lockout.getInt("errCode"));
        assertEquals(activity.getString(R.string.biometric_authentication_error_message_too_many_attempts), lockout.getString("message"));
        boom(web, "biometric.request", "");
        authenticate(null);
        assertEquals(access, reply(web, "biometric.submit").getString("biometric_token"));

        // the session ends; the login page offers biometric login and starts it by itself
        fromPage(web, "SESSION_TIMEOUT", "{}");
        Await.until("login page", () -> page(LoginFragment.class) != null);
        assertEquals(activity.getString(R.string.login_biometric_login),
                ((TextView) page(LoginFragment.class).getView().findViewById(R.id.biometricButtonTextView)).getText().toString());
        // With a token stored, the login page opens the biometric prompt by itself, and succeeding
        // logs in to the trading site again.
        authenticate(null); // a/bmlogin.jsp
        Await.until("trading site", () -> page(TradingFragment.class) != null
                && String.valueOf(shadowOf(tradingWebView()).getLastLoadedUrl()).startsWith(TRADE + "main.jsp"));

        // turning biometric login off on the site drops the token
        boom(tradingWebView(), "web.app.settings.bioAuth", ",\"enable\":\"false\",\"access\":\"" + access + "\"");
        // The site's bioAuth setting with enable false makes the app remove the stored token.
        Await.until("token dropped", () -> !BiometricTokenStore.getInstance().hasToken(activity));
    }

    @Test
    public void aRefusedBiometricKeyOffersTheReset() throws Exception {
        WebView web = openTrading(loginPage(), R.id.loginButton);
        // The stored token is one the server never issued, so the later biometric login is
        // refused.
        registerBiometrics(web, "not-issued");
        fromPage(web, "SESSION_TIMEOUT", "{}");
        Await.until("login page", () -> page(LoginFragment.class) != null);
        Dialog before = ShadowDialog.getLatestDialog();
        // The first automatic prompt after the timeout is locked out and its message is shown; the
        // button then starts a second prompt.
        authenticate(BiometricPrompt.ERROR_LOCKOUT);
        Dialog lockedOut = awaitDialog(before);
        assertEquals(activity.getString(R.string.biometric_authentication_error_message_too_many_attempts), message(lockedOut));
        page(LoginFragment.class).getView().findViewById(R.id.biometricButton).performClick();
        authenticate(null);
        Dialog refused = awaitDialog(lockedOut);
        assertEquals("This device's biometric login key is not valid; please register again.", message(refused));
        // Confirming the refusal drops the token, and the button goes back to offering
        // registration.
        click(refused, DialogInterface.BUTTON_POSITIVE);
        assertFalse(BiometricTokenStore.getInstance().hasToken(activity));
        assertEquals(activity.getString(R.string.login_register_for_biometric_login),
                ((TextView) page(LoginFragment.class).getView().findViewById(R.id.biometricButtonTextView)).getText().toString());
    }
}
