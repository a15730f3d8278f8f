/*
 * Forwards every broadcast it receives, with its context and intent, to the shared
 * NotificationScheduler instance, which decides what the alarm means.
 */
package com.cyrelor.base.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms NotificationScheduler sets and hands them to it.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationScheduler.getInstance().handleAlarm(context, intent);
    }
}
