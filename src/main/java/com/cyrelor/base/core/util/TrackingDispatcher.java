/*
 * Queues tracking events in memory and sends each as a signed GET request from a low-priority
 * daemon thread. The constructor loads or creates a per-install user id, derives the Basic
 * authorization header from it, and starts the thread. The thread wakes every 30 seconds and
 * dispatches when a network is connected. An activity start more than 2.5 seconds after the last
 * stop also dispatches, on a new thread. dispatchEvents is synchronized, so the two paths never
 * send at the same time.
 */
package com.cyrelor.base.core.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.cyrelor.base.Application;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TrackingDispatcher extends Thread implements AnalyticsManager.AnalyticsListener {
    private static final String LOGTAG = "CyrelorTrackingBackend";
    private static final String BASE_URL = "https://tracking.example/";
    private static final String TRACKING_KEY = "YOUR_TRACKING_KEY";

    private final Context context;
    /**
     * A concurrent queue, because callers of trackEventWithParams, the loop thread and the ad-hoc
     * dispatch threads all use it without a shared lock.
     */
    private final ConcurrentLinkedQueue<TrackingEvent> eventQueue;
    private final String userId;
    private final String authorization;

    /**
     * Set by onActivityStop; it is 0 until the first stop, so the first start always sees a huge
     * idle time and dispatches when online.
     */
    private long lastActivityTime;

    public TrackingDispatcher(Context context) {
        super("mf-tr");
        setPriority(Thread.MIN_PRIORITY);
        // As a daemon the loop does not keep the process alive; it also runs at the lowest
        // priority.
        setDaemon(true);

        this.context = context;
        this.eventQueue = new ConcurrentLinkedQueue<>();
        this.userId = loadOrCreateUserId(context);
        this.authorization = buildAuthorization(this.userId);

        Log.d(LOGTAG, "start");
        start();
    }

    @Override
    public void run() {
        while (true) {
            Log.d(LOGTAG, "run: loop");
            try {
                Thread.sleep(30000L);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the loop; any events still queued stay in
                // memory only.
                break;
            }

            if (isNetworkAvailable()) {
                dispatchEvents();
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private String loadOrCreateUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tracking", Context.MODE_PRIVATE);
        String userId = prefs.getString("userId", null);
        // The id is generated once and stored in the "tracking" preferences, so the same id is
        // sent on later launches.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).apply();
        }
        Log.d(LOGTAG, "getAuthorization: userId ready");
        return userId;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private String buildAuthorization(String userId) {
        // The username is the user id and the password is empty: for id "abc" the header is "Basic
        // " plus Base64 of "abc:". NO_WRAP keeps it on one line.
        return String.format(Locale.US, "Basic %s",
                Base64.encodeToString(String.format(Locale.US, "%s:", userId).getBytes(), Base64.NO_WRAP));
    }

    @Override
    public void trackEventWithParams(String eventName, HashMap<String, String> params) {
        // A null map becomes an empty one so that buildUrl and sign can iterate over it and count
        // it; the timestamp is taken at enqueue time, not at send time.
        if (params == null) {
            params = new HashMap<>();
        }
        eventQueue.add(new TrackingEvent(eventName, params, System.currentTimeMillis()));
    }

    @Override
    public void trackEvent(String eventName, String searchTerm) {

    }

    @Override
    public void onActivityStart(Activity activity) {
        long idleTimeMillis = System.currentTimeMillis() - lastActivityTime;
        if (idleTimeMillis > 2500L && isNetworkAvailable()) {
            // A separate thread keeps the caller from blocking on the network calls.
            new Thread() {
                @Override
                public void run() {
                    dispatchEvents();
                }
            }.start();
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        lastActivityTime = System.currentTimeMillis();
    }

    private synchronized void dispatchEvents() {
        if (eventQueue.isEmpty()) {
            Log.d(LOGTAG, "dispatch: empty");
            return;
        }

        // The queue is drained into a local list first, so events re-queued during this pass wait
        // for the next dispatch instead of looping here.
        LinkedList<TrackingEvent> pendingEvents = new LinkedList<>();
        while (true) {
            TrackingEvent event = eventQueue.poll();
            if (event == null) {
                break;
            }
            pendingEvents.add(event);
        }
        Log.d(LOGTAG, "dispatch: events.size=" + pendingEvents.size());

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A new client with only a 5 second connect timeout is built for each dispatch.
        builder.connectTimeout(5, TimeUnit.SECONDS);
        OkHttpClient httpClient = builder.build();

        for (TrackingEvent event : pendingEvents) {
            // An event is put back in the queue only if its URL had not been built before this attempt
            boolean pending = event.isPending();
            try {
                URL url = event.buildUrl(userId);

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                requestBuilder.addHeader("Authorization", authorization);
                requestBuilder.addHeader("User-Agent", Application.properties.getUserAgent());
                requestBuilder.addHeader("Device-Type", Application.deviceType == Application.DeviceType.TV ? "android-tv" : "android");

                Response response = httpClient.newCall(requestBuilder.build()).execute();
                int code = response.code();
                // Only the code is read; closing releases the connection.
                response.close();

                // Any status but 204 counts as failure. The first attempt caches the URL, so a
                // re-queued event is no longer pending. It is therefore dropped if its second
                // attempt also fails.
                if (code != 204 && pending) {
                    eventQueue.add(event);
                }
            } catch (IOException e) {
                if (pending) {
                    eventQueue.add(event);
                }
            }
        }
    }

    private static final class TrackingEvent {
        private final String name;
        private final HashMap<String, String> params;
        private final long timestamp;
        /**
         * A cache filled by the first buildUrl call; its presence is what isPending reports.
         */
        private URL url;

        private TrackingEvent(String name, HashMap<String, String> params, long timestamp) {
            this.name = name;
            this.params = params;
            this.timestamp = timestamp;
            this.url = null;
        }

        public boolean isPending() {
            return url == null;
        }

        public URL buildUrl(String userId) throws MalformedURLException {
            // Building once keeps the same timestamp and signature on a retry.
            if (url == null) {
                // With name "open" this gives <TRACKING_URL>v2/open/?_device=android&_t=...;
                // the event params follow the underscore-prefixed keys.
                Uri.Builder builder = Uri.parse(Application.properties.getProperty("TRACKING_URL", BASE_URL)).buildUpon()
                        .appendPath("v2")
                        .appendPath(name)
                        .appendPath("") // trailing slash
                        .appendQueryParameter("_device", Application.deviceType == Application.DeviceType.TV ? "android-tv" : "android")
                        .appendQueryParameter("_t", String.valueOf(timestamp))
                        .appendQueryParameter("_s", sign(userId, name, params))
                        .appendQueryParameter("_app", Application.properties.getUserAgent());
                // HashMap iteration order is unspecified, so the order of these parameters varies.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                url = new URL(builder.build().toString());
            }
            return url;
        }

        private String sign(String userId, String name, HashMap<String, String> params) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // Joins the user id, path, param count, timestamp and key with "+". For example,
                // name "open" with 2 params at timestamp 1000 gives
                // "<userId>+/v2/open/+2+1000+<key>". Only the number of params is signed, not
                // their values.
                byte[] input = String.format(Locale.US, "%s+/v2/%s/+%d+%d+%s",
                        userId, name, params.size(), timestamp, TRACKING_KEY).getBytes("UTF-8");
                md.update(input, 0, input.length);

                StringBuilder sb = new StringBuilder();
                for (byte b : md.digest()) {
                    // For a byte, %02x prints the unsigned value, so each of SHA-1's 20 bytes
                    // gives two characters: 40 in all.
                    sb.append(String.format(Locale.US, "%02x", b));
                }
                return sb.toString();
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                Log.i(LOGTAG, "signature: failed", e);
                // On failure the literal "failed" is sent as _s, and the request still goes out.
                return "failed";
            }
        }
    }
}
