/*
 * Covers push registration and push delivery. RegistrationIntentService is run directly through
 * onHandleWork. The test waits for both the local registrationComplete broadcast and the
 * sentTokenToServer preference, then reads the request sent to /devices on the ContentServer.
 * GcmListenerService gets messages as intent extras through onStartCommand. A message whose extra
 * JSON holds a deep link notifies under that item's id, and one with only alert and message
 * becomes a plain notification.
 */
package com.cyrelor.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrelor.base.Wait;
import com.cyrelor.stubs.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void tokenIsRegisteredAndCompletionBroadcast() throws Exception {
        AtomicBoolean complete = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete.set(true);
            }
        }, new IntentFilter("registrationComplete"));
        // Hits to /devices build up over the whole run, so the count taken before the call is the
        // index of the request this test makes.
        int before = ContentServer.hits("/devices").size();

        // onHandleWork is called on the test's own thread instead of through job scheduling.
        Robolectric.setupService(RegistrationIntentService.class).onHandleWork(new Intent());

        // Completion shows in two places, the broadcast and the saved preference, and the wait
        // requires both.
        Wait.until(() -> complete.get()
                && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        ContentServer.Hit hit = ContentServer.hits("/devices").get(before);
        // The body must contain token= followed by 32 lowercase hex digits; passing the body as
        // the assertion message shows it when the match fails.
        assertTrue(hit.body, hit.body.matches(".*token=[0-9a-f]{32}.*"));
    }

    @Test
    public void messageWithDeepLinkShowsThatItemElseAPlainNotification() throws Exception {
        GcmListenerService service = Robolectric.setupService(GcmListenerService.class);
        service.onStartCommand(new Intent().putExtra("alert", "New episode")
                .putExtra("extra", "{\"deepLink\":\"app/store/series/s-2\"}"), 0, 1);
        // The tag is the last path segment of the deep link, s-2.
        Wait.until(() -> notifications.getNotification("s-2", 1) != null);

        service.onStartCommand(new Intent().putExtra("alert", "Hello").putExtra("message", "Sale today"), 0, 2);
        // The plain notification has no tag, so it is fetched by id 0; it is read without waiting,
        // so it must already be posted when onStartCommand returns, and its text comes from
        // message, not alert.
        Notification plain = notifications.getNotification(0);
        assertEquals("Sale today", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
