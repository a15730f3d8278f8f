/*
 * Starts crash reporting, listens for the local "registrationComplete" broadcast and queues the
 * registration service when checkPlayServices() passes. The receiver is created in onCreate and
 * registered there, registered again in every onResume and unregistered in every onPause. The
 * registered flag stops onCreate followed by onResume from registering the same receiver twice. An
 * IllegalStateException thrown during this setup is logged as a warning, and onCreate still
 * completes.
 */
package com.cyrelor.reader.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.reader.DrawerActivity;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends DrawerActivity {

    private static final String TAG = MainActivity.class.getName();

    private BroadcastReceiver tokenReceiver;
    /**
     * True while tokenReceiver is registered. registerTokenReceiver sets it and onPause clears it,
     * so the first onResume after onCreate finds it true and skips a second registration.
     */
    private AtomicBoolean registered = new AtomicBoolean();

    // Registers the token receiver once until the next onPause()
    private void registerTokenReceiver() {
        if (!registered.get()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));
            registered.set(true);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up right after super.onCreate, before the receiver and service
        // work below can throw.
        Fabric.with(this, new Crashlytics());

        try {
            // Receiver for the token registration result
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final SharedPreferences sharedPreferences = PreferenceManager.
                            getDefaultSharedPreferences(context);

                    sharedPreferences.getBoolean("sentTokenToServer", false);
                }
            };

            // Register receiver for this activity
            registerTokenReceiver();

            // Check for play services
            if (checkPlayServices()) {
                // The service only gets this work when checkPlayServices() returns true; otherwise
                // nothing is queued and the receiver stays registered anyway.
                final Intent intent = new Intent(this, RegistrationIntentService.class);

                RegistrationIntentService.enqueueWork(this, intent);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);

        // Clearing the flag after unregistering lets the next onResume register the receiver
        // again.
        registered.set(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerTokenReceiver();
    }
}
