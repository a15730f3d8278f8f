/*
 * Fetches a GCM token for the configured sender id, sends it once to the backend and subscribes it
 * to the topics in TOPICS. The "sentTokenToServer" preference records whether the backend accepted
 * the token: success sets it, and every failure path clears it so the next run tries again. A
 * local "registrationComplete" broadcast goes out after each run, success or not.
 */
package com.cyrelor.base.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.cyrelor.base.Application;
import com.cyrelor.base.net.ApiFactory;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationIntentService extends JobIntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    private static final String[] TOPICS = {"global"};

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1010;

    /** Enqueue job **/
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            String senderId = Application.properties.getGcmSenderId();
            InstanceID instanceID = InstanceID.getInstance(this);

            // A missing sender id is raised as an exception and handled by the catch below like
            // any other failure.
            if (senderId == null) {
                throw new IllegalArgumentException("GCM Token is null, please configure flavor");
            }
            String token = instanceID.getToken(senderId, "GCM", null);
            Log.i(TAG, "GCM Registration Token received");

            sendTokenToServer(sharedPreferences, token);
            subscribeToTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);

            sharedPreferences
                .edit()
                .putBoolean("sentTokenToServer", false)
                .apply();
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // sendTokenToServer only enqueues the request, so this broadcast can arrive before the
        // server has replied.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendTokenToServer(final SharedPreferences sharedPreferences, String token) {
        // Do not register notification token to server if blacklisted
        if (!sharedPreferences.getBoolean("sentTokenToServer", false) && !token.equalsIgnoreCase("BLACKLISTED")) {
            String language = Locale.getDefault().getLanguage();
            // Converts the raw offset, which leaves out daylight saving, from milliseconds to
            // whole hours, truncating: +5:30 is 19800000 ms, which gives 5.
            long gmtOffset = TimeUnit.HOURS.convert(
                TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS
            );

            ApiFactory.getApiClient(this)
                    .registerNotificationToken(language, Application.properties.getAppId(), gmtOffset, token)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.w(TAG, "Notification token could not be sent " + t.getMessage());
                            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                        }

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Only a successful HTTP response sets the flag; any other status
                            // leaves it false so the next run retries.
                            if (response.isSuccessful()) {
                                Log.i(TAG, "Notification token sent to server");
                                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                            } else {
                                sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                            }
                        }
                    });
        }
    }

    /**
     * Each topic becomes "/topics/<name>"; this runs even when the token was not sent to the
     * server, and an IOException stops the loop and reaches onHandleWork.
     */
    private void subscribeToTopics(String token) throws IOException {
        com.google.android.gms.gcm.GcmPubSub pubSub = com.google.android.gms.gcm.GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
