package com.cyrelor.base.core.util;

import android.app.Activity;
import android.util.Pair;

import com.cyrelor.base.Application;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Only trackEventWithParams calls are queued while the tracker is null; trackEvent calls made then
 * are dropped.
 */
public class AnalyticsTracker implements AnalyticsManager.AnalyticsListener {

    /**
     * Filled only while the tracker is null and emptied once, when the tracker is created.
     */
    private LinkedList<Pair<String, HashMap<String, String>>> pendingEvents = new LinkedList<>();
    private com.google.android.gms.analytics.f tracker = null;


    @Override
    public void trackEventWithParams(String eventName, HashMap<String, String> params) {
        if (tracker != null) {
            com.google.android.gms.analytics.d hitBuilder = new com.google.android.gms.analytics.d();
            if (params != null) {
                hitBuilder.a(1, params.get("id"));
            }
            tracker.g(eventName);
            tracker.a(hitBuilder.a());
        } else {
            pendingEvents.add(new Pair<>(eventName, params));
        }
    }


    @Override
    public void trackEvent(String eventName, String searchTerm) {
        if (tracker == null) {
            return;
        }
        com.google.android.gms.analytics.b_2 builder = new com.google.android.gms.analytics.b_2();
        builder.b("SEARCH");
        builder.a(eventName);
        builder.a(1, searchTerm);
        tracker.a(builder.a());
    }

    @Override
    public void onActivityStart(Activity activity) {

    }

    @Override
    public void onActivityStop(Activity activity) {
        // The tracker is created only on the first stop; later stops do nothing.
        if (tracker == null) {
            tracker = com.google.android.gms.analytics.a_2.a(activity).c(Application.properties.getAnalyticsTrackingId());
            // Send the events that were queued before the tracker existed
            for (Pair<String, HashMap<String, String>> event : pendingEvents) {
                tracker.g(event.first);
                com.google.android.gms.analytics.c_2<com.google.android.gms.analytics.b_2> builder = new com.google.android.gms.analytics.b_2();
                builder.a(event.second);
                tracker.a(((com.google.android.gms.analytics.b_2) builder).a());
            }
            // Cleared after the replay so queued events are sent exactly once.
            pendingEvents.clear();
        }
    }
}
