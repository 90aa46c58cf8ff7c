package com.ws.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each to GCMNotificationIntentService, holding a wake lock until
 * the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Naming the component makes the GCM broadcast an explicit intent for this one service
        // before it is started wakefully.
        intent.setComponent(new ComponentName(context, GCMNotificationIntentService.class));
        startWakefulService(context, intent);
    }
}
