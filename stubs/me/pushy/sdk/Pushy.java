/*
 * Stand-in for the Pushy push SDK (me.pushy.sdk.Pushy), which no registry serves and whose service
 * can't be reached here. register gives the device a token of its own; listen connects the app to
 * the stand-in's push channel, and deliver (what Pushy's servers do for a push sent to the token)
 * hands a push to the app as Pushy does: a "pushy.me" broadcast to the app's receivers, with the
 * push data as extras.
 */
package me.pushy.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Map;

public class Pushy {
    private static Context listeningContext;

    /** Starts receiving pushes for the app. */
    public static void listen(Context context) {
        listeningContext = context.getApplicationContext();
    }

    /** The device's push token, made on the first registration and kept afterwards. */
    public static synchronized String register(Context context) {
        SharedPreferences store = context.getSharedPreferences("pushy_stand_in", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[11];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            store.edit().putString("token", token).commit();
        }
        return token;
    }

    /** Delivers a push to the listening app; false when the app is not listening. */
    public static boolean deliver(Map<String, String> data) {
        if (listeningContext == null) {
            return false;
        }
        Intent push = new Intent("pushy.me").setPackage(listeningContext.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        listeningContext.sendBroadcast(push);
        return true;
    }
}
