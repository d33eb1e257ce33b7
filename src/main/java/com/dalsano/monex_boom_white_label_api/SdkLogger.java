/*
 * Keeps one shared logger whose debug flag gates every message. While the flag is false, which is
 * its starting value, log calls return without writing anything.
 */
package com.dalsano.monex_boom_white_label_api;

import android.util.Log;

class SdkLogger {
    private static SdkLogger instance;
    private final String prefix;

    private boolean debugEnabled;

    private SdkLogger() {
        this.prefix = "<<<[TRADING_SDK]>>> ";

        this.debugEnabled = false;
    }

    static SdkLogger getInstance() {
        if (instance == null) {
            instance = new SdkLogger();
        }

        return instance;
    }

    void log(String message) {
        if (!debugEnabled) {
            return;
        }

        // The fixed prefix is passed as the Android log tag.
        Log.d(prefix, message);
    }

    void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
    }
}
