/*
 * Turns incoming GCM push messages into notifications, and only while the device is online. When
 * the "extra" JSON holds a deepLink with at least four slash-separated parts, the work is handed
 * to ItemNotification. Any JSON failure instead shows a plain system notification that opens
 * BaseActivity.
 */
package com.cyrelor.base.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.NetworkUtils;
import com.cyrelor.base.notifications.ItemNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

    private static final String TAG = GcmListenerService.class.getSimpleName();

    private void showNotification(Bundle data) {
        String appTitle = Application.properties.getAppTitle();

        Intent intent = new Intent(this, BaseActivity.class);
        Context context = getApplicationContext();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Used only by the fallback notification; request code 0 with FLAG_ONE_SHOT means the
        // intent can fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Both texts fall back to the app title when the key is absent.
        String message = data.getString("message", appTitle);
        String alert = data.getString("alert", appTitle);

        try {
            // Without a well-formed deepLink (or without extra) we fall back to a plain
            // notification (when JSONException is thrown below).
            JSONObject extra = new JSONObject(data.getString("extra", "{}"));
            String[] pieces = extra.getString("deepLink").split("/");

            if (pieces.length > 3) {
                ItemNotification notification = ItemNotification.create(context, "remote", pieces[3], pieces[2], alert);
                if (notification != null) {
                    notification.show();
                }
            }
        } catch (JSONException jex) {
            Log.w(TAG, "Payload is not well formed or no deepLink: ", jex);

            // The plain notification always uses id 0, so each one replaces the previous; it plays
            // the default sound and is dismissed when tapped.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stat_notify_logo)
                .setContentTitle(alert)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "Data: " + data);
        if (NetworkUtils.isOnline(this)) {
            showNotification(data);
        }
    }
}
