package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (not served): a kit that starts and reports nothing, as no crash
 * reporting service can be had here; an uncaught exception goes to the handler that was there.
 */
public class Crashlytics extends Kit {

    /**
     * Starts nothing; the library's kit installs a crash handler.
     */
    @Override
    protected void onStart(Context context) {
    }
}
