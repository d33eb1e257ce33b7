package app.util;

import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Cookies: a process-wide store for the app's own HTTP requests, and the WebViews' cookies.
 */
public class CookieUtil {

    /** Installs the store that keeps the cookies servers set, unless one is installed already. */
    public static void install(Context context) {
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
    }

    /** Removes every cookie, the WebViews' and the store's. */
    public static void clearCookies(Context context) {
        android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();
        webCookies.removeAllCookies(null);
        webCookies.flush();
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }
}
