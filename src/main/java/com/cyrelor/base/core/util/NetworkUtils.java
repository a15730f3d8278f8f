/*
 * Reads the connectivity service and the default shared preferences. Every switch is looked up by
 * its key string from resources and is true when unset. Each per-kind notification check combines
 * the master switch with its own.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.cyrelor.reader.R;

/**
 * Whether the device is online, and the notification switches of the settings screen (keys in
 * strings.xml, shared with xml/pref_general.xml; each is on until the user turns it off). Every
 * kind of notification also needs the "all notifications" switch.
 */
public class NetworkUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service or an active network the answer is false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private static boolean setting(Context context, int keyId) {
        // getString turns the resource id into the preference key, so the key text must match the
        // settings screen's.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(keyId), true);
    }

    public static boolean notificationsEnabled(Context context) {
        return setting(context, R.string.pref_key_notifications_all);
    }

    public static boolean downloadCompleteEnabled(Context context) {
        // The master switch is read first; when it is off, the kind's own switch is never read.
        return notificationsEnabled(context) && setting(context, R.string.pref_key_notifications_download);
    }

    public static boolean continueEnabled(Context context) {
        return notificationsEnabled(context) && setting(context, R.string.pref_key_notifications_continue);
    }

    public static boolean onboardingEnabled(Context context) {
        return notificationsEnabled(context) && setting(context, R.string.pref_key_notifications_onboarding);
    }

    /**
     * Sound and vibration read only their own switch, not the master one.
     */
    public static boolean soundEnabled(Context context) {
        return setting(context, R.string.pref_key_notifications_sound);
    }

    public static boolean vibrateEnabled(Context context) {
        return setting(context, R.string.pref_key_notifications_vibration);
    }
}
