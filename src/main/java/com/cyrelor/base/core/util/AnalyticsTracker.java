/*
 * Forwards analytics calls to a Google Analytics tracker, and queues screen events that arrive
 * before that tracker exists. onActivityStop creates the tracker once, from the stopped activity
 * and the configured tracking id. It then replays the queued events and clears the queue, so later
 * calls send directly. Search events sent before the tracker exists are dropped, not queued.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.util.Pair;

import com.cyrelor.base.Application;

import java.util.HashMap;
import java.util.LinkedList;

public class AnalyticsTracker implements AnalyticsManager.AnalyticsListener {

    /**
     * Events received before the tracker exists, in arrival order; the params map may be null.
     */
    private LinkedList<Pair<String, HashMap<String, String>>> pendingEvents = new LinkedList<>();
    private com.google.android.gms.analytics.Tracker tracker = null;


    @Override
    public void trackEventWithParams(String eventName, HashMap<String, String> params) {
        if (tracker != null) {
            com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder hitBuilder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
            if (params != null) {
                // Only the "id" entry of params reaches the hit, as custom dimension 1; other keys
                // are ignored, and a missing "id" gives a null dimension.
                hitBuilder.setCustomDimension(1, params.get("id"));
            }
            tracker.setScreenName(eventName);
            tracker.send(hitBuilder.build());
        } else {
            pendingEvents.add(new Pair<>(eventName, params));
        }
    }


    @Override
    public void trackEvent(String eventName, String searchTerm) {
        if (tracker == null) {
            return;
        }
        com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
        builder.setCategory("SEARCH");
        builder.setAction(eventName);
        builder.setCustomDimension(1, searchTerm);
        tracker.send(builder.build());
    }

    @Override
    public void onActivityStart(Activity activity) {

    }

    @Override
    public void onActivityStop(Activity activity) {
        if (tracker == null) {
            // The null check means creation and replay happen only on the first stop; later stops
            // change nothing.
            tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(activity).newTracker(Application.properties.getAnalyticsTrackingId());
            // Send the events that were queued before the tracker existed
            for (Pair<String, HashMap<String, String>> event : pendingEvents) {
                tracker.setScreenName(event.first);
                com.google.android.gms.analytics.HitBuilders.HitBuilder<com.google.android.gms.analytics.HitBuilders.EventBuilder> builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                // Replayed events become event hits with the params map set as raw hit fields, not
                // screen views with a custom dimension as on the live path.
                builder.setAll(event.second);
                tracker.send(builder.build());
            }
            pendingEvents.clear();
        }
    }
}
