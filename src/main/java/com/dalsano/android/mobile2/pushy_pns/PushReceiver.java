/*
 * Forwards every received broadcast to the shared PushNotifier, which shows it as a notification.
 */
package com.dalsano.android.mobile2.pushy_pns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotifier.getInstance().onPushReceived(context, intent);
    }
}
