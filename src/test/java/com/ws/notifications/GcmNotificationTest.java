/*
 * Sends GCM-style broadcasts through the application so that the receiver for them handles them,
 * then runs GCMNotificationIntentService by hand on the intent that the receiver started and
 * inspects the notification that it posts. Along the way, deliver checks the wake-lock handshake:
 * the lock is held once the service is started and released once the service has handled the
 * intent. The tests cover an ordinary message, whose notification opens MainActivity, and the
 * send-error and deleted-messages types.
 */
package com.ws.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ws.WondersoftRetailer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Delivers GCM messages through the manifest's receiver and runs the service that it starts. */
@RunWith(RobolectricTestRunner.class)
public class GcmNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the message as GCM does and runs the service on the intent that the receiver started. */
    private Notification deliver(Intent message) {
        NotificationManager manager = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications from an earlier deliver call, so get(0) below reads the one that
        // this call posted; the second test calls deliver twice.
        manager.cancelAll();
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Idling delivers the broadcast, so the receiver's onReceive has started the service
        // before it is looked up.
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(),
                started.getComponent().getClassName());
        // The latest wake lock is the one that startWakefulService acquired for this intent.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Robolectric only records started services, so the service is built on the recorded
        // intent and handleIntent runs it; its completeWakefulIntent call is what releases the
        // lock checked next.
        Robolectric.buildIntentService(GCMNotificationIntentService.class, started)
                .create().handleIntent();

        assertFalse(wakeLock.isHeld());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void messageShowsNotificationWhoseTapOpensMainActivity() throws Exception {
        // With no message_type extra, the stub's getMessageType reports "gcm", so this takes the
        // ordinary message path.
        Notification notification = deliver(new Intent().putExtra(Config.MESSAGE_KEY, "Stock is low"));

        assertEquals("WSRetChannel-01", notification.getChannelId());
        assertEquals("Shop Manager", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stock is low", notification.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content PendingIntent lets Robolectric record the activity that it starts.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Stock is low", open.getStringExtra(GCMNotificationIntentService.TAG));
        // Masks just these two flags, so any other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                open.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Test
    public void sendErrorAndDeletedMessagesShowTheirOwnTexts() {
        Notification sendError = deliver(new Intent()
                .putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR));
        // Only the prefix is checked, because the text goes on with the contents of the intent.
        assertTrue(sendError.extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));

        Notification deleted = deliver(new Intent()
                .putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED));
        assertTrue(deleted.extras.getString(Notification.EXTRA_TEXT)
                .startsWith("Deleted messages on server: "));
    }
}
