package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (not served): takes the screen names and hits that the app
 * gives it and sends nothing, as no analytics service can be had here.
 */
public class Tracker {

    public void setScreenName(String screenName) {
    }

    /**
     * Sends nothing; the library queues each hit for Analytics.
     */
    public void send(Map<String, String> params) {
    }
}
