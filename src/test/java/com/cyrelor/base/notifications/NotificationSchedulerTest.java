/*
 * Drives the singleton NotificationScheduler against Robolectric's shadow notification and alarm
 * managers, with the ContentServer started for the loads the scheduler makes. Notifications appear
 * asynchronously, so each check polls with Wait.until for a notification tagged with the item id
 * and numbered 1. Alarms are tied to an item through the itemId extra of their PendingIntent. They
 * are delivered either by firing them in the shadow or by passing an Intent straight to
 * handleAlarm. Suppression state lives on the shared scheduler, so tests that expect a
 * notification reset it first.
 */
package com.cyrelor.base.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cyrelor.base.Wait;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.reader.R;
import com.cyrelor.stubs.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationScheduler scheduler = NotificationScheduler.getInstance();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void finishedDownloadNotifiesAndTapOpensTheWork() throws Exception {
        // The scheduler is a singleton, so suppression left by another test would silence this
        // notification; resetting first keeps the outcome independent of test order.
        scheduler.resetSuppressed();
        scheduler.notifyDownloadComplete(app, "w-2");
        // The notification is posted after an asynchronous load, hence the poll; its tag is the
        // work id and its id is 1.
        Wait.until(() -> notifications.getNotification("w-2", 1) != null);
        Notification notification = notifications.getNotification("w-2", 1);
        // Only the id was passed in, so the title with full name and work name must have been
        // looked up for it.
        assertEquals("Harbor Lights #2: The Map", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The content intent can hold a stack of intents; the last one is the screen that opens,
        // which must be WorkActivity.
        assertEquals("com.cyrelor.reader.WorkActivity", intents[intents.length - 1].getComponent().getClassName());
    }

    @Test
    public void reminderFiresFromItsAlarm() throws Exception {
        Work work = new Work();
        work.id = "w-3";
        work.fullName = "Harbor Lights #3";
        scheduler.scheduleFinishReminder(app, work);
        // Firing the first alarm set for w-3 must lead to a notification under the same tag and id
        // a download would use.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarmsFor("w-3").get(0));
        Wait.until(() -> notifications.getNotification("w-3", 1) != null);
    }

    @Test
    public void aFinishedDownloadOfAWorkAlreadyOpenedNotifies() throws Exception {
        // Saving a read position records w-1 as already opened; the test shows this alone does not
        // suppress the download notification.
        ReaderStore.getInstance(app).saveLastRead("w-1", "p1", "p1", false);
        scheduler.resetSuppressed();
        scheduler.notifyDownloadComplete(app, "w-1");
        Wait.until(() -> notifications.getNotification("w-1", 1) != null);
    }

    @Test
    public void aFinishReminderReplacesTheContinueAlarmOfTheSameWork() {
        Work next = new Work();
        next.id = "w-3";
        Work work = new Work();
        work.name = "The Map";
        work.nextWork = next;
        // The continue alarm is keyed to the next work's id, w-3, so it and the finish reminder
        // below target the same item.
        scheduler.scheduleContinue(app, work);
        // The full name is set only after the continue alarm is scheduled, just before the
        // reminder that reads it.
        next.fullName = "Harbor Lights #3";
        scheduler.scheduleFinishReminder(app, next);
        List<ShadowAlarmManager.ScheduledAlarm> forTheWork = alarmsFor("w-3");
        // Exactly one alarm remains for w-3 and its source is finish, so scheduling the reminder
        // removed or overwrote the continue alarm.
        assertEquals(1, forTheWork.size());
        assertEquals("finish", shadowOf(forTheWork.get(0).operation).getSavedIntent().getStringExtra("source"));
    }

    /** The alarms set for an item; the app's start may set onboarding alarms beside them. */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(String itemId) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms whose intent has no itemId return null here and are skipped, because equals
            // is called on the non-null argument.
            if (itemId.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("itemId"))) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    @Test
    public void switchOffAndItemOnScreenSilenceNotifications() throws Exception {
        // apply writes to disk later but updates the in-memory preferences at once, so handleAlarm
        // below already sees the switch off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_notifications_continue), false).apply();
        Intent alarm = new Intent().putExtra("itemId", "w-3").putExtra("type", "work").putExtra("source", "finish");
        // A finish alarm for w-3 with the continue switch off must post nothing.
        scheduler.handleAlarm(app, alarm);

        // Marks w-4 as the item on screen, so its download completion below must be silenced.
        scheduler.replaceSuppressed(app, "w-4");
        scheduler.notifyDownloadComplete(app, "w-4");
        // the same alarm kind under the general switch, as a control that loads go through
        alarm.putExtra("source", "remote").putExtra("itemId", "w-1");
        scheduler.handleAlarm(app, alarm);
        // Waiting for the control's notification gives the two silenced cases time to have posted,
        // so the null checks that follow mean something.
        Wait.until(() -> notifications.getNotification("w-1", 1) != null);
        assertNull(notifications.getNotification("w-3", 1));
        assertNull(notifications.getNotification("w-4", 1));
    }
}
