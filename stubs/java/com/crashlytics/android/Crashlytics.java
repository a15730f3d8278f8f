package com.crashlytics.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (not served): records each uncaught exception's stack trace in
 * files/crashes.log, then hands it on to the handler that was there before.
 */
public class Crashlytics extends Kit {

    @Override
    protected void onStart(Context context) {
        final File log = new File(context.getFilesDir(), "crashes.log");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
                    e.printStackTrace(out);
                } catch (IOException ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }
}
