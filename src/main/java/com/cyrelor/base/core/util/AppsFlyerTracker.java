/*
 * Passes analytics calls to the AppsFlyer SDK, which the constructor initialises with the
 * configured key and starts. Parametrised events are logged with a copy of their params and search
 * events are ignored; activity start and stop map to the SDK's session and pause calls.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.cyrelor.base.Application;

import java.util.HashMap;

public class AppsFlyerTracker implements AnalyticsManager.AnalyticsListener {

    private Context context;

    public AppsFlyerTracker(Context context) {
        this.context = context;
        AppsFlyerLib.getInstance().init(Application.properties.getAppsFlyerKey(), null, this.context);
        AppsFlyerLib.getInstance().start(this.context);
    }

    @Override
    public void trackEvent(String eventName, String searchTerm) {
    }

    @Override
    public void trackEventWithParams(String eventName, HashMap<String, String> params) {
        // The SDK takes Object values, so the String map is copied; null or empty params give an
        // empty map.
        HashMap<String, Object> p = new HashMap<>();
        if (params != null && !params.isEmpty()) {
            p.putAll(params);
        }
        AppsFlyerLib.getInstance().logEvent(context, eventName, p);
    }

    @Override
    public void onActivityStop(Activity activity) {
        AppsFlyerLib.getInstance().onPause(activity);
    }

    @Override
    public void onActivityStart(Activity activity) {
        AppsFlyerLib.getInstance().logSession(activity);
    }
}
