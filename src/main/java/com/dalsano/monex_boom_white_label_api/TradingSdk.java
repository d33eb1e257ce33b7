/*
 * Public entry point for SDK-wide settings. It exposes fixed version strings used in request
 * headers and log output, and turns debug logging on or off through the shared logger.
 */
package com.dalsano.monex_boom_white_label_api;

public final class TradingSdk {
    private static TradingSdk instance;

    public static synchronized TradingSdk getInstance() {
        if (instance == null) {
            instance = new TradingSdk();
        }

        return instance;
    }

    static String getVersionInfo() {
        return String.format("Mobile Trading SDK (for BOOM) Version: %s, %s", getVersion(), getVersionHash());
    }

    static String getVersion() {
        return "0.5.0";
    }

    static String getVersionHash() {
        return "869a663";
    }

    public void setDebugMode(boolean enabled) {
        // singleton call for global states
        SdkLogger.getInstance().setDebugEnabled(enabled);

        // The flag is set first so that these two log calls are not dropped by the logger's own
        // check; nothing is logged when disabling.
        if (enabled) {
            SdkLogger.getInstance().log("using debug mode");
            SdkLogger.getInstance().log(getVersionInfo());
        }
    }

    public void reset() {

    }
}
