/*
 * Handles Pushy push messaging as one process-wide object. registerDevice creates two notification
 * channels and registers with Pushy on a background task. The returned token is saved in default
 * shared preferences, where getPushyToken reads it back. Incoming pushes arrive through
 * onPushReceived, which reads the title and message extras and posts a notification. Tapping that
 * notification opens MainActivity.
 */
package com.dalsano.android.mobile2.pushy_pns;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.dalsano.android.mobile2.MainActivity;
import com.dalsano.android.mobile2.R;

import me.pushy.sdk.Pushy;

public class PushNotifier {

    private static PushNotifier instance;

    private void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
        // Notification channels exist only from API 26; on older devices this returns without
        // doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        try {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    importance
            );
            // Creating a channel whose id already exists keeps the existing channel, so channels
            // can be created again before each notification.
            notificationManager.createNotificationChannel(notificationChannel);
            Log.d("APPDEBUG", String.format("Notification channel (%s) created successfully", channelName));

        } catch (Exception e) {
            // Failures are logged rather than thrown, so notifying and registering carry on.
            Log.e("APPDEBUG", String.format("Failed to create notification channel (%s)", channelName), e);
        }
    }

    private void createNotificationChannels(Context context) {
        createNotificationChannel(context, "IMPORTANT_CHANNEL_ID", "Important Notifications", NotificationManager.IMPORTANCE_HIGH);
        createNotificationChannel(context, "NORMAL_CHANNEL_ID", "Normal Notifications (less intrusive)", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Created on first use; later calls return the same object.
     */
    public static PushNotifier getInstance() {
        if (instance == null) {
            instance = new PushNotifier();
        }
        return instance;
    }

    private void showNotification(Context context, String title, String body) {
        createNotificationChannels(context);

        // FLAG_IMMUTABLE is added only from API 23, where it exists. FLAG_UPDATE_CURRENT lets a
        // matching pending intent be reused with the new data.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        // Posts on the normal channel. The light blinks 1000 ms on and 1000 ms off, and the
        // vibration starts at once, buzzing 400 ms, pausing 250 ms, then buzzing 400 ms.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notication_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setLights(Color.BLUE, 1000, 1000)
                .setVibrate(new long[]{0, 400, 250, 400})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), flags))
                .setChannelId("NORMAL_CHANNEL_ID");
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        // The id comes from the low 32 bits of the current time, so each new notification gets its
        // own id and does not replace earlier ones.
        notificationManagerCompat.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }

    public String getPushyToken(Context context) {
        // Returns null until a registration has stored a token.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_PUSHY_TOKEN", null);
    }

    void onPushReceived(Context context, Intent intent) {

        // Populate the parameters
        String title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "";
        // A missing title or message extra becomes an empty string, so a notification is still
        // shown.
        String body = intent.getStringExtra("message") != null ? intent.getStringExtra("message") : "";

        // Display a notification based on incoming data
        showNotification(context, title, body);
    }

    public void registerDevice(Context context) {
        // Channels are created at registration time so they exist before the first push arrives.
        createNotificationChannels(context);
        // Register the device asynchronously
        new PushyRegisterTask(context).execute();
    }

    /**
     * Async task to register the device with Pushy and store the device token
     */
    private class PushyRegisterTask extends AsyncTask<Void, Void, Object> {

        /**
         * The context is kept for Pushy registration and the preference write on the background
         * thread.
         */
        Context context;

        public PushyRegisterTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Log a 'syncing with pushy' message
                Log.d("APPDEBUG", "Syncing pushy...");

                // Obtain the device token from Pushy
                String deviceToken = Pushy.register(context);

                // Save the token to SharedPreferences
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // apply writes the token asynchronously; a later getPushyToken call in the same
                // process already sees the new value.
                editor.putString("KEY_PUSHY_TOKEN", deviceToken);
                editor.apply();

                // Log the registration for debugging purposes, without the token itself
                Log.d("APPDEBUG", "Pushy device token received");

                // Pass the token to onPostExecute method
                return deviceToken;
            } catch (Exception exc) {
                // On failure nothing is stored, so any earlier token stays. The exception is
                // returned in place of a token.
                Log.e("APPDEBUG", exc.getLocalizedMessage());
                return exc;
            }
        }

        /**
         * The result, token or exception, is not used.
         */
        @Override
        protected void onPostExecute(Object result) {
        }
    }
}
