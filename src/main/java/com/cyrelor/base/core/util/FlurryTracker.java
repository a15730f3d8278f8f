/*
 * Forwards parametrised events to Flurry and ties its session to activity callbacks; search events
 * are ignored. onActivityStop builds the agent with the configured key, turns off location
 * reporting and starts a session, while onActivityStart ends one.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.cyrelor.base.Application;

import java.util.HashMap;

public class FlurryTracker implements AnalyticsManager.AnalyticsListener {

    private final FlurryAgent.Builder builder;

    public FlurryTracker() {
        // Logging is disabled once here; each build in onActivityStop reuses this same builder.
        builder = new FlurryAgent.Builder().withLogEnabled(false);
    }

    @Override
    public void trackEventWithParams(String eventName, HashMap<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }

    @Override
    public void trackEvent(String eventName, String searchTerm) {

    }

    @Override
    public void onActivityStart(Activity activity) {
        FlurryAgent.onEndSession(activity);
    }

    @Override
    public void onActivityStop(Activity activity) {
        builder.build(activity, Application.properties.getFlurryApiKey());
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(activity);
    }
}
