/*
 * Runs the app's main screen: a 600 ms splash, then a toolbar, a fragment container, two bottom
 * navigation bars, a swappable end-side menu and a start drawer that holds a WebView created when
 * a page is first loaded. Navigation goes through showFragment, which trims the back stack to the
 * requested level and records it in navigationDepth; navigateBack walks that depth down and
 * finishes the activity at zero. Leaving a visible TradingFragment is routed through
 * runAfterLogoutCheck, which asks for confirmation and tears down the trading session and web view
 * before the requested page is shown. Deep links, QR scan results and upgrade broadcasts are
 * turned into account-opening pages, authenticator screens or update dialogs.
 */
package com.dalsano.android.mobile2;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.content.HomeFragment;
import app.content.LoginFragment;
import app.content.SettingsFragment;
import app.content.TradingFragment;
import app.content.VideoFragment;
import app.content.WebFragment;
import app.util.LocaleUtil;
import app.util.PushTopicSync;
import app.util.RootDetector;
import app.util.ServerTimeSync;
import app.util.UpdateChecker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsano.android.mobile2.fragment.ContactFragment;
import com.dalsano.android.mobile2.pushy_pns.PushNotifier;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.google.common.primitives.Ints;

/**
 * Main activity, and also the TouchInterceptionDecider handed to its own drawer layout. On a
 * rooted device only the rooted layout and a dialog are shown, and none of the navigation below is
 * built.
 */
public class MainActivity extends LocalizedActivity implements TouchInterceptionDecider {

    /**
     * Request code for the camera permission request in startQrScan, matched in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 201;
    /**
     * Request code for starting QRCodeScannerActivity, matched in onActivityResult.
     */
    private static final int QR_SCAN_REQUEST = 101;

    /**
     * Holds the pending splash-to-main-screen runnable; it is non-null only between
     * scheduleMainInit and the runnable's run, so onDestroy can cancel it.
     */
    private Handler delayHandler;

    /**
     * Null until initMainScreen runs, which is why onBackPressed checks for null first.
     */
    private BoomDrawerLayout drawerLayout;
    WebView webView;
    Toolbar toolbar;
    /**
     * Toolbar title captured by showPageTitle before it overwrites it; navigateBack restores it
     * when going back to a level above 1.
     */
    String savedTitle;
    /**
     * Level of the page last shown by showFragment: 1 for the home level, 2 for pages opened from
     * it. navigateBack decrements it and finishes the activity when it reaches 0.
     */
    int navigationDepth = 0;
    Button loginButton;
    ImageButton sideWebButton;
    ImageButton backButton;
    /**
     * Set once in onCreate; onResume checks it so that no receiver registration or update check
     * happens on the rooted screen.
     */
    private boolean isRooted;
    private NavigationView tradingSideMenu;
    private NavigationView normalSideMenu;
    private ViewGroup sideMenuContainer;

    UpgradeReceiver upgradeReceiver;
    IntentFilter upgradeFilter;
    private UpdateChecker updateChecker;
    /**
     * Menu items disabled when tapped so a second tap cannot start the same flow again; onResume
     * enables them again.
     */
    private MenuItem authenticatorItem;
    private MenuItem scanItem;
    BottomNavigationView bottomNav;

    private BottomNavigationView tradingBottomNav;
    private View tradeButtonContainer;
    private Button tradeButton;
    /**
     * Set only after initMainScreen has run; until then handleIntent ignores every intent because
     * the views it relies on do not exist.
     */
    private boolean appInitialized = false;

    /**
     * Wires the normal-mode bottom bar. Every branch returns false, so the bar never marks an item
     * as selected itself; the checked item is set by updateBottomNavIcons from showFragment
     * instead.
     */
    private void setupBottomNavigation()
    {
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                Runnable eventHandler;
                switch(item.getItemId())
                {
                    case R.id.bottomMenu_authenticator:
                        // The tapped item is kept so onResume can enable it again after
                        // AccountListingActivity returns.
                        authenticatorItem = item;
                        authenticatorItem.setEnabled(false);
                        openAccountListing();
                        return false;
                    case R.id.bottomMenu_home:
                        eventHandler = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Tapping Home while the home page is already visible does
                                // nothing, so no duplicate HomeFragment is pushed.
                                if (!isFragmentShown(HomeFragment.class))
                                {
                                    showLogoToolbar();
                                    HomeFragment homeFragment = new HomeFragment();
                                    showFragment(homeFragment, 1);
                                }
                            }
                        };
                        // If a trading session is visible this first asks the user to log out; the
                        // home page is shown only after confirmation.
                        runAfterLogoutCheck(eventHandler);
                        return false;
                    case R.id.bottomMenu_menu:
                        if (drawerLayout.isDrawerOpen(Gravity.END))
                            drawerLayout.closeDrawer(Gravity.END);
                        else
                            drawerLayout.openDrawer(Gravity.END);
                        return false;
                    case R.id.bottomMenu_newsLetter:
                        // A shown web page stays as it is; runAfterLogoutCheck would destroy its
                        // web view and leave it blank.
                        if (isFragmentShown(WebFragment.class))
                            return false;
                        eventHandler = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Level 2 means the back stack is trimmed to one entry before this
                                // page is added, so Back returns to the home level.
                                if (!isFragmentShown(WebFragment.class))
                                {
                                    String langCode = LocaleUtil.getLanguageCode(MainActivity.this);
                                    Bundle args = new Bundle();
                                    args.putString("url", "https://www.company.example/" + langCode + "/trading_tools/technical_anaylsis_tools/archives/app.html");
                                    args.putBoolean("isNewWebView", true);
                                    showPageTitle(getResources().getString(R.string.homePage_dailyNewsletter), false);
                                    Fragment webFragment = new WebFragment();
                                    webFragment.setArguments(args);
                                    showFragment(webFragment, 2);
                                }
                            }
                        };
                        runAfterLogoutCheck(eventHandler);
                        return false;
                    case R.id.bottomMenu_scan:
                        // Disabled until the scan flow ends: startQrScan enables it again on its
                        // early exits, and onResume does so otherwise.
                        scanItem = item;
                        scanItem.setEnabled(false);
                        startQrScan();
                        return false;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Both side menus are built once and kept in fields; swapSideMenu only moves one of them in
     * and out of the container, so each keeps its own state.
     */
    private void initSideMenus()
    {
        sideMenuContainer = findViewById(R.id.end_side_menu_container);
        normalSideMenu = createNormalSideMenu();
        tradingSideMenu = createTradingSideMenu();
    }

    /**
     * Wires the trading-mode bottom bar and its separate Trade button. Each action is forwarded to
     * the visible TradingFragment through sendTradingAction and has no effect when none is
     * visible.
     */
    private void setupTradingNavigation()
    {
        tradeButton = findViewById(R.id.bottom_navigation_view_for_trading_mode_trade_button);
        tradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendTradingAction(TradingFragment.TradingPage.PLACE_ORDER);
            }
        });

        tradeButtonContainer = findViewById(R.id.bottom_navigation_view_for_trading_mode_trade_button_container);


        tradingBottomNav = findViewById(R.id.bottom_navigation_view_for_trading_mode);
        // Items of this menu stay unchecked
        tradingBottomNav.getMenu().setGroupCheckable(0, false, true);

        tradingBottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                switch(item.getItemId())
                {
                    case R.id.bottomMenu_menu:
                        toggleEndDrawer();
                        return false;
                    case R.id.bottomMenu_fundsManagement:
                        sendTradingAction(TradingFragment.TradingPage.FUNDS_MANAGEMENT);
                        return false;
                    case R.id.bottomMenu_portfolioDetail:
                        sendTradingAction(TradingFragment.TradingPage.PORTFOLIO);
                        return false;
                    case R.id.bottomMenu_orderStatus:
                        sendTradingAction(TradingFragment.TradingPage.ORDER_STATUS);
                        return false;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Builds the real main screen after the splash. The order matters: the toolbar, login button
     * and bottom bars must be found before showFragment, which changes their visibility and
     * colors, and the side menus must exist before setTradingMode, whose swapSideMenu adds one of
     * them to the container.
     */
    private void initMainScreen()
    {
        PushNotifier.getInstance().registerDevice(this);
        // Replaces the splash layout set in onCreate; every findViewById below depends on this
        // layout.
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            // The toolbar shows its own logo or title views, so the action bar's built-in title is
            // turned off.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        // The start drawer stays locked closed until a web page is loaded into it
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);

        // The drawer layout consults shouldBlockInterception below for touch events.
        drawerLayout.setInterceptionDecider(this);
        // Login button event handler
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openTrading();
            }
        });

        //Show web drawer event handler
        sideWebButton = findViewById(R.id.sideWebButton);
        sideWebButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the start drawer; while it is locked closed, before a page has been
                // loaded, openDrawer has no visible effect.
                if (drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.closeDrawer(Gravity.START);
                else
                    drawerLayout.openDrawer(Gravity.START);
            }
        });

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        initSideMenus();
        setupTradingNavigation();
        setupBottomNavigation();
        // Starts in normal mode: normal bottom bar and normal side menu.
        setTradingMode(false);

        HomeFragment homeFragment = new HomeFragment();
        // Level 1 clears the whole back stack before adding the home page, so it becomes the
        // single bottom entry.
        showFragment(homeFragment, 1);

        PushTopicSync.getInstance().syncTopics();
    }

    /**
     * Opens the disclaimer URL from resources in whatever app the user picks from a chooser.
     */
    private void openDisclaimer()
    {
        String openUrl = getString(R.string.settings_disclaimerUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(i, getString(R.string.chooser_message_view_disclaimer_by)));
    }

    /**
     * Tries the Play Store's market scheme first; when no app can handle it, startActivity throws
     * ActivityNotFoundException and the store's web page is opened instead.
     */
    private void openAppStore()
    {
        String appPackageName = getPackageName();
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Removes whatever fragment sits in mainContainer; the transaction is committed even when
     * there is nothing to remove.
     */
    private void removeMainFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (currentFragment != null)
        {
            transaction.remove(currentFragment);
        }

        transaction.commit();
    }

    /**
     * Waits 600 ms on the splash layout, then builds the main screen on the main thread. The order
     * inside the runnable matters: appInitialized must be true before handleIntent, or the launch
     * intent would be dropped by its first check.
     */
    private void scheduleMainInit()
    {
        final int dur = 600;
        delayHandler = new Handler(Looper.getMainLooper());
        delayHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                initMainScreen();
                appInitialized = true;
                // Cleared so onDestroy does not try to cancel a runnable that has already run.
                delayHandler = null;
                // Handles the intent the activity was launched with; an intent given to
                // onNewIntent while the splash was still showing was already dropped by
                // handleIntent's initialization check.
                handleIntent(getIntent());
            }
        }, dur);
    }

    /**
     * Forwards a page request to the TradingFragment; nothing happens when it is absent or not
     * visible, for example when a trading-menu action arrives while another page is shown.
     */
    private void sendTradingAction(TradingFragment.TradingPage page)
    {
        TradingFragment fragment = (TradingFragment) findFragment(TradingFragment.class);
        if(fragment == null || !fragment.isVisible())
        {
            return;
        }
        fragment.openPage(page);
    }

    /**
     * True while the server time is still before the time stored by the "remind me later" button
     * in showUpdateDialog. With nothing stored the default 0 keeps the reminder active for any
     * positive server time.
     */
    private boolean isUpdateReminderSnoozed()
    {
        // Must stay equal to the key written in showUpdateDialog.
        final String SHARED_PREFERENCES_KEY = "DONT_REMIND_ABOUT_UPDATE_EARLIER_THAN_TIME_PREFERENCE_KEY";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long earliestReminderTimeMillis = prefs.getLong(SHARED_PREFERENCES_KEY, 0);
        long currentTimeMillis = ServerTimeSync.getInstance().getServerTime();

        return currentTimeMillis < earliestReminderTimeMillis;
    }

    /**
     * Runs eventHandler right away unless a TradingFragment is visible, in which case
     * showLogoutConfirm runs it only after the user confirms. On the direct path a visible
     * WebFragment's web view is destroyed before the handler replaces that page.
     */
    private void runAfterLogoutCheck(Runnable eventHandler)
    {
        if(isFragmentShown(TradingFragment.class))
        {
            showLogoutConfirm(eventHandler);
        }
        else
        {
            WebFragment webFragment = (WebFragment)findFragment(WebFragment.class);
            if (webFragment != null  && webFragment.isVisible())
            {
                webFragment.destroyWebView();
            }
            eventHandler.run();
        }
    }

    /**
     * Builds the side menu used outside trading mode. It is inflated without being attached;
     * swapSideMenu attaches it.
     */
    private NavigationView createNormalSideMenu()
    {
        final LayoutInflater inflater = getLayoutInflater();
        final NavigationView navView = (NavigationView) inflater.inflate(R.layout.normal_side_menu, sideMenuContainer, false);
        // A null tint list keeps each menu icon's own colors instead of a uniform tint.
        navView.setItemIconTintList(null);
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Runnable eventHandler;
                switch (menuItem.getItemId()) {
                    case R.id.nav_trading:
                        // Skips opening another login page when the login or trading page is
                        // already visible.
                        if (!isFragmentShown(LoginFragment.class) && !isFragmentShown(TradingFragment.class))
                            openTrading();
                        break;

                    case R.id.nav_home:
                        eventHandler = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isFragmentShown(HomeFragment.class))
                                {
                                    showLogoToolbar();
                                    HomeFragment homeFragment = new HomeFragment();
                                    showFragment(homeFragment, 1);
                                }
                            }
                        };
                        runAfterLogoutCheck(eventHandler);
                        break;

                    case R.id.nav_contact:
                        eventHandler = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isFragmentShown(ContactFragment.class))
                                {
                                    showPageTitle(getResources().getString(R.string.drawer_contact), false);
                                    ContactFragment contactFragment = new ContactFragment();
                                    showFragment(contactFragment, 2);
                                }
                            }
                        };
                        runAfterLogoutCheck(eventHandler);
                        break;

                    case R.id.nav_setting:
                        eventHandler = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isFragmentShown(SettingsFragment.class))
                                {
                                    showPageTitle(getResources().getString(R.string.drawer_setting), false);
                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    showFragment(settingsFragment, 2);
                                }
                            }
                        };

                        runAfterLogoutCheck(eventHandler);
                        break;

                    case R.id.nav_disclaimer:
                        openDisclaimer();
                        break;

                    case R.id.nav_desktop:
                        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example"));
                        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(target);
                        break;
                }

                // Every item, handled or not, toggles the end drawer; since the item was tapped
                // inside the open drawer, this closes it.
                toggleEndDrawer();
                // True lets the NavigationView mark the tapped item as selected.
                return true;
            }
        });

        return navView;
    }

    /**
     * Builds the trading-mode side menu. Its header holds the logout and settings buttons, and
     * every action closes all drawers before it is forwarded to the TradingFragment.
     */
    private NavigationView createTradingSideMenu()
    {
        final LayoutInflater inflater = getLayoutInflater();
        final NavigationView navView = (NavigationView) inflater.inflate(R.layout.trading_side_menu, sideMenuContainer, false);
        // The header of index 0 is the one declared in the trading_side_menu layout; the logout
        // and settings buttons are looked up inside it.
        final View headerView = navView.getHeaderView(0);

        final Button logoutButton = headerView.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                drawerLayout.closeDrawers();
                sendTradingAction(TradingFragment.TradingPage.LOGOUT);
            }
        });

        final Button settingButton = headerView.findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                drawerLayout.closeDrawers();
                sendTradingAction(TradingFragment.TradingPage.SETTING);
            }
        });

        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {
                    case R.id.account_balance:
                        sendTradingAction(TradingFragment.TradingPage.ACCOUNT_BALANCE);
                        break;
                    case R.id.ipo:
                        sendTradingAction(TradingFragment.TradingPage.IPO);
                        break;
                    case R.id.market_holiday:
                        sendTradingAction(TradingFragment.TradingPage.MARKET_HOLIDAY);
                        break;
                    case R.id.history:
                        sendTradingAction(TradingFragment.TradingPage.HISTORY);
                        break;
                    case R.id.symbol_lookup:
                        sendTradingAction(TradingFragment.TradingPage.SYMBOL_LOOKUP);
                        break;
                    case R.id.contact_us:
                        sendTradingAction(TradingFragment.TradingPage.CONTACT_US);
                        break;
                    case R.id.authenticator:
                        openAccountListing();
                        break;
                    case R.id.disclaimer:
                        openDisclaimer();
                        break;
                }
                // False keeps the tapped item from being shown as selected, so this menu has no
                // persistent selection.
                return false;
            }
        });

        return navView;
    }

    /**
     * Empties the container first so exactly one of the two prebuilt menus is attached at a time.
     */
    private void swapSideMenu(boolean isTrading)
    {
        sideMenuContainer.removeAllViews();
        sideMenuContainer.addView(isTrading ? tradingSideMenu : normalSideMenu);
    }

    /**
     * The simple class name serves as the fragment tag and as the back-stack entry name;
     * findFragment and isFragmentShown can only find fragments added by showFragment, which uses
     * the same tag.
     */
    private String getFragmentTag(Class<? extends Fragment> fragmentClass)
    {
       return fragmentClass.getSimpleName();
    }

    private Fragment findFragment(Class<? extends Fragment> fragmentClass)
    {
        return getSupportFragmentManager().findFragmentByTag(getFragmentTag(fragmentClass));
    }

    /**
     * Leaves trading mode: the TradingFragment releases its trading view, the toolbar hidden by
     * showFragment for that fragment becomes visible again, and the normal bottom bar and side
     * menu come back. Without a TradingFragment nothing changes.
     */
    private void resetTradingSession()
    {
        TradingFragment fragment = (TradingFragment) findFragment(TradingFragment.class);
        if(fragment == null)
        {
            return;
        }

        fragment.releaseTradingView();
        toolbar.setVisibility(View.VISIBLE);
        setTradingMode(false);
    }

    /**
     * Update dialog without a dismiss choice: it cannot be cancelled and its only button opens the
     * store.
     */
    private void showForceUpdateDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getResources().getString(R.string.forceUpdateMsg));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.updateNow),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppStore();
                    }
                });
        dialog.show();
    }

    /**
     * Receives the two upgrade actions registered in onCreate. It is registered in onResume and
     * unregistered in onPause, so these dialogs only appear while the activity is in the
     * foreground.
     */
    public class UpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null) {
                if (intent.getAction().equals("com.dalsano.android.mobile2.hasupgrade")) {
                    // An optional update is announced only when the "remind me later" time has
                    // passed; a forced update is never snoozed.
                    if (!isUpdateReminderSnoozed())
                        showUpdateDialog();
                }
                else if (intent.getAction().equals("com.dalsano.android.mobile2.forceupgrade")) {
                    showForceUpdateDialog();
                }
            }
        }
    }

    private void openAccountListing()
    {
       startActivity(new Intent(MainActivity.this, AccountListingActivity.class));
    }

    /**
     * Shows the login page at level 2. Passing true to showPageTitle hides the back button on this
     * page.
     */
    private void openTrading()
    {
        showPageTitle(getResources().getString(R.string.drawer_trading), true);
        LoginFragment fragment = new LoginFragment();
        showFragment(fragment, 2);
    }

    /**
     * Starts the QR scan flow in three stages: a camera check, an Android 5 check and a runtime
     * permission request. The scanner itself starts in onRequestPermissionsResult once the
     * permission is granted.
     */
    private void startQrScan()
    {
        // If device has no camera
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.camera_not_found)
                    .setPositiveButton(R.string.web_ok, null)
                    .show();

            // The scan item was disabled when tapped, so this early exit enables it again;
            // otherwise it would stay disabled until the next onResume.
            scanItem.setEnabled(true);
        }
        else
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.feature_is_only_available_for_android5_or_up)
                        .setPositiveButton(R.string.web_ok, null)
                        .show();

                scanItem.setEnabled(true);
                return;
            }

            // Request camera permission and handle results
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    /**
     * When AccountOpeningActivity.isLocalAppUrl accepts the URI, AccountOpeningActivity is opened
     * with the URL from buildLocalizedUrl as its "url" extra; any other URI only produces an
     * invalid-QR-code dialog.
     */
    private void handleAccountOpeningUri(Uri uri)
    {
        if(AccountOpeningActivity.isLocalAppUrl(uri))
        {
            String url = AccountOpeningActivity.buildLocalizedUrl(MainActivity.this, uri);
            Intent intent = new Intent(MainActivity.this, AccountOpeningActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
        else
        {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.invalid_account_opening_qr_code)
                    .setMessage(R.string.please_try_again_with_a_valid_account_opening_qr_code)
                    .setPositiveButton(R.string.web_ok, null)
                    .show();
        }

    }

    private void handleIntent(Intent intent)
    {
        if(!appInitialized)
        {
            return;
        }

        if(intent == null)
        {
            return;
        }

        // See if there's a deep link in the intent
        Uri uri = intent.getData();

        if (uri == null)
        {
            return;
        }

        if(!uri.getScheme().toLowerCase().equals("boomtrading"))
        {
            return;
        }

        if(!uri.getAuthority().toLowerCase().equals("account_opening"))
        {
            return;
        }

        // getQueryParameter returns the decoded value, so an encoded URL in the parameter arrives
        // in its plain form.
        String deepUrlParam = uri.getQueryParameter("url");
        if(deepUrlParam == null) {
            return;
        }

        Uri deepUrl = Uri.parse(deepUrlParam);

        handleAccountOpeningUri(deepUrl);
    }

    /**
     * Optional-update dialog. "Update now" opens the store; "remind me later" snoozes the reminder
     * that isUpdateReminderSnoozed checks.
     */
    private void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.hasUpdateMsg))
                .setPositiveButton(getResources().getString(R.string.updateNow), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openAppStore();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.remindMeLater), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final String SHARED_PREFERENCES_KEY = "DONT_REMIND_ABOUT_UPDATE_EARLIER_THAN_TIME_PREFERENCE_KEY";

                        // The snooze end is the server time plus one calendar day in the device's
                        // default time zone; for a server time T the stored value is T moved
                        // forward by one day, which is 24 hours except across a daylight-saving
                        // change.
                        Calendar calendarDate = Calendar.getInstance();
                        calendarDate.setTimeInMillis(ServerTimeSync.getInstance().getServerTime());
                        calendarDate.add(Calendar.DAY_OF_MONTH, 1);

                        long earliestReminderTimeMillis = calendarDate.getTimeInMillis();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        prefs.edit().putLong(SHARED_PREFERENCES_KEY, earliestReminderTimeMillis).apply();

                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Creates the start-drawer WebView on demand and adds it to the left navigation view.
     * loadWebUrl calls this when no web view exists yet, and destroyWebView sets the field back to
     * null, so a later load builds a fresh one.
     */
    public void initWebView()
    {
        NavigationView webDrawer = findViewById(R.id.nav_view_left);

        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        webView.setWebViewClient(new WebViewClient()
        {
            // Every navigation inside the page is reloaded in this same view with an added Referer
            // header; returning true tells the WebView the load has been handled, so it does not
            // load the URL again itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView wView, String url)
            {
                // Modify the request and add new header
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "https://trade.company.example/");
                wView.loadUrl(url, extraHeaders);

                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webDrawer.addView(webView);
    }

    /**
     * True only for a fragment added by showFragment under its class tag that is currently
     * visible; a fragment left in the manager but hidden or replaced counts as not shown.
     */
    boolean isFragmentShown(Class<? extends Fragment> fragmentClass) {
        Fragment fragment = findFragment(fragmentClass);
        return fragment != null && fragment.isVisible();
    }

    public void toggleEndDrawer()
    {
        if (drawerLayout.isDrawerOpen(Gravity.END))
            drawerLayout.closeDrawer(Gravity.END);
        else
            drawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Loads a URL with the given headers into the start-drawer web view, creating it if needed,
     * and unlocks the drawer so it can be opened.
     */
    public void loadWebUrl(String url, Map<String, String> additionalHttpHeaders)
    {
        if (webView == null)
            initWebView();

        webView.loadUrl(url, additionalHttpHeaders);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);

        // Toggle the web drawer open
        sideWebButton.performClick();
    }


    void showBackButton()
    {
        findViewById(R.id.backButton).setVisibility(View.VISIBLE);
    }

    /**
     * Shows a fragment at a navigation level and sets navigationDepth to it. The back stack is
     * first cut so the new entry becomes entry number level: because popBackStack only queues its
     * pop, the entry count stays the same during the loop. With 3 entries, level 1 pops all 3 and
     * level 2 pops 2, leaving 1; when there are fewer than level - 1 entries nothing is popped. A
     * null fragment only trims the stack.
     */
    public void showFragment(Fragment fragment, int level)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Remove From Backstack
        for (int i = 0; i < fragmentManager.getBackStackEntryCount() - (level - 1); i++)
        {
            fragmentManager.popBackStack();
        }

        if(fragment != null)
        {
            String tag = getFragmentTag(fragment.getClass());
            // Updates the bottom-bar highlight before the transaction runs, using the incoming
            // fragment's tag.
            updateBottomNavIcons(tag);

            // The trading page hides the toolbar; resetTradingSession makes it visible again.
            toolbar.setVisibility(
                    tag.equals(getFragmentTag(TradingFragment.class))
                            ? View.GONE  : View.VISIBLE);

            if (tag.equals(getFragmentTag(LoginFragment.class)) || tag.equals(getFragmentTag(TradingFragment.class)))
                hideLoginButton();
            else
                setLoginButtonActive(level==1);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The class-name tag set here is what findFragment and isFragmentShown look up later.
            transaction.replace(R.id.mainContainer, fragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        }

        navigationDepth = level;
    }

    void hideBackButton()
    {
        findViewById(R.id.backButton).setVisibility(View.GONE);
    }

    /**
     * Switches the toolbar to its home look: logo, white background and no back button. The title
     * is made INVISIBLE rather than GONE, so it keeps its place in the layout.
     */
    public void showLogoToolbar()
    {
        findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
        findViewById(R.id.toolbar_title).setVisibility(View.INVISIBLE);
        setToolbarColor(false);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Shows the login button, in the primary color when active and in white otherwise.
     */
    public void setLoginButtonActive(boolean isActive)
    {
        if (isActive)
            loginButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        else
            loginButton.setTextColor(getResources().getColor(R.color.colorWhite));

        loginButton.setVisibility(View.VISIBLE);
    }

    public void hideLoginButton()
    {
        loginButton.setVisibility(View.GONE);
    }

    /**
     * Switches between the normal bottom bar and the trading bottom bar with its Trade button, and
     * attaches the matching side menu.
     */
    public void setTradingMode(boolean mode)
    {
        if(mode)
        {
            bottomNav.setVisibility(View.GONE);
            tradingBottomNav.setVisibility(View.VISIBLE);
            tradeButtonContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            bottomNav.setVisibility(View.VISIBLE);
            tradingBottomNav.setVisibility(View.GONE);
            tradeButtonContainer.setVisibility(View.GONE);
        }

        swapSideMenu(mode);
    }

    /**
     * While a move event falls inside the web view's visible area, this returns true as long as
     * the page can still scroll to the right, so the drawer only gets the gesture once the page
     * has reached its right edge. Events outside the web view, other actions, or no web view at
     * all give false.
     */
    @Override
    public boolean shouldBlockInterception(MotionEvent ev)
    {
        // Make webview swipe to the right limit before system gesture take care of it
        if(webView != null && ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            final float x = ev.getRawX();
            final float y = ev.getRawY();

            Rect globalRect = new Rect();
            webView.getGlobalVisibleRect(globalRect);
            if (globalRect.contains((int)x, (int)y))
            {
                return webView.canScrollHorizontally(1);
            }
        }

        return false;
    }

    /**
     * Sets the normal bottom bar's highlight from a fragment tag: the newsletter item for
     * WebFragment, the home item for HomeFragment. For any other page the non-checkable color
     * selector is applied instead, so no item looks selected.
     */
    void updateBottomNavIcons(String tag)
    {
        final ColorStateList colorStateList = getResources().getColorStateList(R.color.bottom_nav_icon_color_selector);
        bottomNav.setItemIconTintList(colorStateList);
        bottomNav.setItemTextColor(colorStateList);

        Menu menu = bottomNav.getMenu();
        if (tag.equals(getFragmentTag(WebFragment.class)))
            menu.findItem(R.id.bottomMenu_newsLetter).setChecked(true);
        else if (tag.equals(getFragmentTag(HomeFragment.class)))
            menu.findItem(R.id.bottomMenu_home).setChecked(true);
        else
        {
            final ColorStateList notCheckableColorStateList = getResources().getColorStateList(R.color.bottom_nav_not_checkable_icon_color_selector);
            bottomNav.setItemIconTintList(notCheckableColorStateList);
            bottomNav.setItemTextColor(notCheckableColorStateList);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // A tap that starts outside the focused text field hides the soft keyboard. The event is
        // still passed on below, so the tap reaches its target as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if (v instanceof EditText)
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY()))
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Switches the toolbar to a titled page: the logo is hidden, the primary background is set and
     * the new title is written. The previous title is first saved in savedTitle for navigateBack.
     * The back button is hidden when showLoginButton is true and shown otherwise.
     */
    public void showPageTitle(String pageTitle, boolean showLoginButton)
    {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // This cast expects getText to return a String; a styled CharSequence in the title view
        // would not be one.
        savedTitle = (String) toolbarTitle.getText();
        findViewById(R.id.toolbar_logo).setVisibility(View.INVISIBLE);
        toolbarTitle.setVisibility(View.VISIBLE);

        setToolbarColor(true);
        setToolbarTitleText(pageTitle);
        if (showLoginButton)
            hideBackButton();
        else
            showBackButton();
    }

    void setToolbarColor(boolean isTitlePage)
    {
        if (isTitlePage)
            findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        else
            findViewById(R.id.toolbar).setBackgroundColor(Color.WHITE);
    }

    void setToolbarTitleText(String title)
    {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
    }

    /**
     * Asset lookups go through the AssetManager of the Resources returned by getResources rather
     * than through the base context's own.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * Closes the web drawer; public so other components holding this activity can close it.
     */
    public void closeStartDrawer()
    {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Locks the start drawer closed, then detaches, clears and destroys the web view and nulls the
     * field, so the next loadWebUrl builds a new one. The lock is applied even when there is no
     * web view.
     */
    public void destroyWebView()
    {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        if (webView != null)
        {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Asks whether to leave the trading session. On confirm the trading view is released, trading
     * mode and the web view are torn down, and then eventHandler runs; cancel closes the dialog
     * and drops the handler, so the current page stays.
     */
    void showLogoutConfirm(final Runnable eventHandler)
    {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        else
            builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.web_logoutTitle))
                .setMessage(getResources().getString(R.string.web_logoutContent))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getResources().getString(R.string.web_confirm), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        resetTradingSession();
                        destroyWebView();

                        eventHandler.run();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.web_cancel), null)
                .show();
    }

    /**
     * Handles the QR scanner's result. A cancelled or failed scan, that is anything but RESULT_OK,
     * is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case QR_SCAN_REQUEST:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();

                    // Authenticator QR codes go to AccountListingActivity; anything else is treated as an
                    // account opening link
                    if ((uri.getScheme() != null) && Arrays.asList("otpauth", "boomauth").contains(uri.getScheme().toLowerCase())) {
                        Intent intent = new Intent(this, AccountListingActivity.class);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    else
                    {
                        handleAccountOpeningUri(uri);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Back is handled in this order: close an open drawer (the end drawer first when both are
     * open), then let a visible VideoFragment consume it, then go back a level, confirming a
     * logout first when a trading page is visible.
     */
    @Override
    public void onBackPressed()
    {
        final DrawerLayout dl = drawerLayout;
        // Before the splash finishes, and on the rooted screen, there is no drawer layout, so the
        // default behavior applies.
        if(dl == null)
        {
            super.onBackPressed();
            return;
        }

        if (dl.isDrawerOpen(Gravity.END) || dl.isDrawerOpen(Gravity.START))
        {
            dl.closeDrawer(dl.isDrawerOpen(Gravity.END) ? Gravity.END : Gravity.START);
            return;
        }

        final Fragment vidFrag = findFragment(VideoFragment.class);
        if (vidFrag != null && vidFrag.isVisible())
        {
            // A false return means the video page did not use the press itself, so the app goes
            // back a level.
            if (!((VideoFragment)vidFrag).handleBackPress())
            {
                navigateBack();
            }

            return;
        }

        Runnable eventHandler = new Runnable()
        {
            @Override
            public void run()
            {
                navigateBack();
            }
        };

        runAfterLogoutCheck(eventHandler);
    }

    /**
     * On a rooted device this shows only the rooted layout and a dialog whose dismissal finishes
     * the activity, and it returns before the splash and the upgrade receiver are set up.
     * Otherwise it shows the splash and schedules the main screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        isRooted = RootDetector.isRooted(this);
        if(isRooted)
        {
            setContentView(R.layout.rooted);

            AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.root_dialog_title)
                    .setMessage(R.string.root_dialog_message)
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            finish();
                        }
                    })
                    .create();

            // Tapping outside does not close the dialog, so the activity finishes only through an
            // explicit dismissal.
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();

            return;
        }

        setContentView(R.layout.splash);
        scheduleMainInit();

        upgradeReceiver = new UpgradeReceiver();
        upgradeFilter = new IntentFilter();
        upgradeFilter.addAction("com.dalsano.android.mobile2.hasupgrade");
        upgradeFilter.addAction("com.dalsano.android.mobile2.forceupgrade");

        // Note: We're not calling updateChecker.checkForUpdate() here - leaving
        // that to onResume, so that the appropriate broadcast receiver is
        // set up
    }

    /**
     * Deep links that arrive while the activity is running go through the same checks as the
     * launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregister from broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
    }

    @Override
    protected void onDestroy()
    {
        // A splash delay still pending builds nothing on a finished activity.
        if (delayHandler != null)
        {
            delayHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Handles the camera permission answer from startQrScan. An interrupted request returns an
     * empty array, which contains no DENIED entry and so looks fully granted; the length check
     * keeps that case from starting the scanner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CAMERA_PERMISSION_REQUEST:
                // Ints.asList wraps the int array so contains can test for a single DENIED entry.
                boolean allGranted = !Ints.asList(grantResults).contains(PackageManager.PERMISSION_DENIED);
                if (grantResults.length > 0 && allGranted)
                {
                    startActivityForResult(new Intent(MainActivity.this, QRCodeScannerActivity.class), QR_SCAN_REQUEST);
                }
                else
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.please_provide_permission_for_camera_access)
                            .setPositiveButton(R.string.web_ok, null);
                    dialog.show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    /**
     * Re-enables the bottom-bar items that were disabled when their flows started, registers the
     * upgrade receiver and only then runs a fresh update check, so broadcasts caused by the check
     * can reach the receiver.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(isRooted)
        {
            return;
        }

        if (authenticatorItem != null)
        {
            authenticatorItem.setEnabled(true);
        }

        if (scanItem != null)
        {
            scanItem.setEnabled(true);
        }

        // If we want to receive update broadcasts, now's the time to do it. We unregister in
        // onPause()
        LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver, upgradeFilter);

        updateChecker = new UpdateChecker(this);
        updateChecker.checkForUpdate();
    }

    /**
     * Goes back one level. At depth 0 or below the activity finishes. Otherwise the top back-stack
     * entry is popped and the fragment in mainContainer removed; returning to level 1 restores the
     * home toolbar, the active login button and the home highlight, while deeper levels get back
     * the title saved by showPageTitle.
     */
    public void navigateBack()
    {
        if (--navigationDepth <= 0)
        {
            finish();
            super.onBackPressed();
            return;
        }

        // The pop is only queued, and removeMainFragment commits its own transaction right after
        // it.
        getSupportFragmentManager().popBackStack();
        removeMainFragment();

        if (navigationDepth == 1)
        {
            showLogoToolbar();
            setLoginButtonActive(true);
            updateBottomNavIcons(getFragmentTag(HomeFragment.class));
        }
        else
            setToolbarTitleText(savedTitle);
    }
}
