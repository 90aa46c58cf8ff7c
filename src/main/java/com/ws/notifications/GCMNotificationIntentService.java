/*
 * Turns incoming GCM intents into status-bar notifications that reopen MainActivity when tapped.
 * onHandleIntent runs on the IntentService worker thread and reads the GCM message type from the
 * intent. For send errors, deleted messages and regular messages it passes a text to
 * sendNotification. At the end of onHandleIntent, GcmBroadcastReceiver.completeWakefulIntent is
 * called with the same intent. sendNotification builds the tap intent and posts the notification
 * through a channel on Android O and later, or with NotificationCompat on earlier versions.
 */
package com.ws.notifications;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ws.WondersoftRetailer.MainActivity;
import com.ws.WondersoftRetailer.R;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.O)
public class GCMNotificationIntentService extends IntentService {
    public static final String TAG = "GCMNotificationIntentService";

    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Intents with no extras, and message types other than the three checked below, post
        // nothing.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Three five-second sleeps delay the notification by about 15 seconds. An
                // interrupt is logged and the loop moves on.
                for (int i = 0; i < 3; i++) {
                    Log.i(TAG, "Working... " + (i + 1) + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Log.i("Problem", e.getMessage());
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                // The string concatenation turns a missing "message" extra into the text "null"
                // instead of failing.
                sendNotification(""+ extras.get(Config.MESSAGE_KEY));
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {
        // Both values come from the clock, truncated to int, so each call gets a fresh request
        // code and notification id. A new notification is added instead of replacing the previous
        // one, and FLAG_CANCEL_CURRENT only cancels a pending intent with the same code.
        int requestId = (int) System.currentTimeMillis();
        int notificationId = (int) Calendar.getInstance().getTimeInMillis();
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Bundle extras = new Bundle();
        extras.putString(TAG, msg);
        notificationIntent.putExtras(extras);
        // With both flags, an existing MainActivity in the task has the activities above it
        // cleared and receives the intent through onNewIntent, instead of a new instance being
        // started.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                requestId, notificationIntent,  PendingIntent.FLAG_CANCEL_CURRENT);
        String channelId = "WSRetChannel-01";
        CharSequence name = "WSRetChannel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists leaves its user-visible settings
            // unchanged, so the lights, vibration and high importance set here apply only on first
            // creation.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);

            Notification.Builder mBuilder = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("Shop Manager")
                    .setContentText(msg)
                    .setContentIntent(contentIntent)
                    .setChannelId(channelId);

            mBuilder.setAutoCancel(true);

            mNotificationManager.notify(notificationId, mBuilder.build());

        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("Shop Manager")
                            .setContentText(msg)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentIntent(contentIntent);

            // Vibration, lights and sound are set on each notification here because before Android
            // O there is no channel to carry them.
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            mBuilder.setLights(Color.RED, 3000, 3000);
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            mBuilder.setAutoCancel(true);

            mNotificationManager.notify(notificationId, mBuilder.build());
        }
        Log.e("NEW NOTIFICATION ID IS --- ", String.valueOf(notificationId));
        Log.d(TAG, "Notification sent successfully.");
    }
}
