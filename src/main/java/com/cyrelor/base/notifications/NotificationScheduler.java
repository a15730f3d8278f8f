/*
 * Process-wide singleton that schedules notification alarms and tracks which item ids must not be
 * notified. Scheduled alarms broadcast to NotificationReceiver with the extras itemId, type,
 * message and source; handleAlarm() reads those same extras back, checks the setting for that
 * source and hands them to ItemNotification.create(). The suppressed-id set and the last reset
 * time are shared with ItemNotification, which checks them before posting and before adding sound.
 * The static IntentFactory must be set before any notification is built, because the notification
 * subclasses call it to make their intents.
 */
package com.cyrelor.base.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.StringRes;
import com.cyrelor.base.core.util.NetworkUtils;
import com.cyrelor.base.net.models.Onboarding;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class NotificationScheduler {

    /**
     * Created lazily in getInstance(), which is synchronized so only one instance is made.
     */
    private static NotificationScheduler instance;
    /**
     * Ids in this set get no notification, and a non-empty set also mutes notification sound
     * through isSuppressed().
     */
    private HashSet<String> suppressedIds = new HashSet<>();
    /**
     * Starts at 0, so the 2500 ms window in isSuppressed() stays closed until resetSuppressed()
     * runs.
     */
    private long lastResetTime = 0;

    public interface IntentFactory {
        Intent createVideoIntent(Context context, Video video);

        Intent createSeriesIntent(Context context, String seriesId);

        Intent createWorkIntent(Context context, String workId, String source);

        Intent createReaderIntent(Context context, String workId, boolean rightToLeft);

        Intent createWebWorkIntent(Context context, String workId);
    }

    static IntentFactory intentFactory;


    public static void setIntentFactory(IntentFactory factory) {
        intentFactory = factory;
    }

    public synchronized static NotificationScheduler getInstance() {
        if (instance == null) {
            instance = new NotificationScheduler();
        }
        return instance;
    }

    /**
     * Pairs schedule[i] with messages[i]; entries beyond the shorter list are ignored, so 2
     * offsets with 3 messages give 2 alarms.
     */
    public void scheduleOnboarding(Context context, Onboarding config) {
        Log.d("Notifcations", "scheduledOnboarding: ");
        if (config == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        List<Integer> schedule = config.schedule;
        List<Onboarding.OnboardingMessage> messages = config.messages;
        if ((alarmManager == null) || (schedule == null) || (messages == null)) {
            return;
        }
        long now = System.currentTimeMillis();

        int length = Math.min(schedule.size(), messages.size());
        for (int i = 0; i < length; i++) {
            int offsetSeconds = schedule.get(i);
            Onboarding.OnboardingMessage msg = messages.get(i);

            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.putExtra("itemId", msg.id);
            intent.putExtra("type", msg.type);
            intent.putExtra("message", msg.message);
            intent.putExtra("source", "onboarding");

            // schedule entries are offsets in seconds
            long next = now + (offsetSeconds * 1000);

            // The offset is the request code and the flags are 0, so two entries with the same
            // offset share one PendingIntent, which keeps the first entry's extras, and the second
            // alarm replaces the first.
            PendingIntent pending = PendingIntent.getBroadcast(context, offsetSeconds, intent, 0);
            alarmManager.set(AlarmManager.RTC, next, pending);
        }
    }

    /**
     * Skipped for suppressed ids and when the download-complete setting is off; the message has
     * the app name formatted in, with a fixed fallback name.
     */
    public void notifyDownloadComplete(Context context, String itemId) {

        // skip this
        if (suppressedIds.contains(itemId)) {
            return;
        }

        if (NetworkUtils.downloadCompleteEnabled(context)) {
            String appName = Application.properties.getProperty("APP_NAME");
            if (appName == null) {
                appName = "Cyrelor";
            }

            String message = String.format(context.getResources().getString(StringRes.notif_download_complete), appName);
            new WorkNotification(context, "download", itemId, message).show();
        }
    }

    /**
     * Fires one day later with source "finish", which WorkNotification uses to drop the reminder
     * once the work is finished.
     */
    public void scheduleFinishReminder(Context context, Work work) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("itemId", work.id);
        intent.putExtra("type", "work");
        intent.putExtra("message", String.format(
                Locale.getDefault(),
                context.getString(StringRes.notif_finish_work),
                work.fullName));
        intent.putExtra("source", "finish");

        scheduleAlarm(context, work, intent);

    }

    /**
     * Clears every id but keeps isSuppressed() true for 2500 ms after this call.
     */
    public void resetSuppressed() {
        suppressedIds.clear();
        lastResetTime = System.currentTimeMillis();
    }

    /**
     * Only the new id is cancelled by cancelAll, because the set is cleared first; notifications
     * already posted for earlier ids stay.
     */
    public void replaceSuppressed(Context context, String suppressedId) {
        suppressedIds.clear();
        suppressedIds.add(suppressedId);
        cancelAll(context);
    }

    /**
     * The source extra selects which user setting gates the alarm; a missing source makes the
     * switch throw NullPointerException.
     */
    public void handleAlarm(Context context, Intent intent) {
        Log.d("Notifcations", "handleAlarm: ");
        String itemId = intent.getStringExtra("itemId");
        String type = intent.getStringExtra("type");
        String message = intent.getStringExtra("message");
        String source = intent.getStringExtra("source");

        boolean enabled = false;
        switch (source) {
            case "onboarding":
                enabled = NetworkUtils.onboardingEnabled(context);
                if (!enabled) {
                    Log.d("Notifcations", "handleAlarm: onboarding disabled");
                }
                break;
            case "continue":
            case "finish":
                enabled = NetworkUtils.continueEnabled(context);
                if (!enabled) {
                    Log.d("Notifcations", "handleAlarm: continue disabled");
                }
                break;
            default:
                enabled = NetworkUtils.notificationsEnabled(context);
                if (!enabled) {
                    Log.d("Notifcations", "handleAlarm: continue disabled");
                }
        }
        if (!enabled) {
            return;
        }

        // create() returns null for an unknown type, so those alarms end here without any
        // notification.
        ItemNotification notification = ItemNotification.create(context, source, itemId, type, message);
        if (notification != null) {
            notification.show();
        }
    }

    /**
     * Uses the same tag and id pair (item id, 1) that ItemNotification posts with.
     */
    public void cancelNotification(Context context, String itemId) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyMgr != null) {
            notifyMgr.cancel(itemId, 1);
        }
    }

    /**
     * The alarm targets the next work's id, while the message names the current work; the template
     * without a sub-name is used when the next work's subName is null or empty.
     */
    public void scheduleContinue(Context context, Work work) {
        Work next = work.nextWork;
        if (next == null) {
            return;
        }

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("itemId", next.id);
        intent.putExtra("type", "work");
        String message;
        if (next.subName == null || next.subName.isEmpty()) {
            message = String.format(Locale.getDefault(),
                    context.getString(StringRes.notif_continue_series_no_sub), work.name);
        } else {
            message = String.format(Locale.getDefault(),
                    context.getString(StringRes.notif_continue_series), work.name, next.subName);
        }
        intent.putExtra("message", message);
        intent.putExtra("source", "continue");

        scheduleAlarm(context, next, intent);
    }

    public void replaceSuppressedSet(Context context, HashSet<String> newSuppressed) {
        suppressedIds.clear();
        suppressedIds.addAll(newSuppressed);
        cancelAll(context);
    }

    /**
     * Request code is the work id's hash with FLAG_UPDATE_CURRENT, so any later alarm for the same
     * id, finish or continue, replaces this one and its extras.
     */
    private void scheduleAlarm(Context context, Work work, Intent intent) {
        PendingIntent pending = PendingIntent.getBroadcast(context, work.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC alarms do not wake the device; they fire at the next wake after this time.
        long next = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        alarmManager.set(AlarmManager.RTC, next, pending);
    }

    /**
     * Cancels only the ids now in the set, not notifications for ids that were removed.
     */
    private void cancelAll(Context context) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : suppressedIds) {
            mgr.cancel(id, 1);
        }
    }

    /**
     * With lastResetTime at t, this is true at t+1000 and false at t+3000 as long as the set is
     * empty.
     */
    public boolean isSuppressed() {
        return (suppressedIds.size() > 0) || (System.currentTimeMillis() - lastResetTime < 2500);
    }

    public boolean isSuppressedId(String id) {
        return suppressedIds.contains(id);
    }
}
