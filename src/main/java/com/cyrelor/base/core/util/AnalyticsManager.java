package com.cyrelor.base.core.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyrelor.base.Application;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class AnalyticsManager {

    /**
     * Contract every analytics back end implements. Each manager call is fanned out to all
     * registered listeners.
     */
    interface AnalyticsListener {
        void trackEvent(String eventName, String eventLabel);
        void trackEventWithParams(String eventName, HashMap<String, String> params);
        void onActivityStart(Activity activity);
        void onActivityStop(Activity activity);
    }

    /**
     * Filled only in the constructor and not modified afterwards, so the send loops iterate over a
     * list that does not change under them.
     */
    private LinkedList<AnalyticsListener> listeners = new LinkedList<>();

    /**
     * Builds the fixed set of listeners once. TrackingDispatcher is always registered; the others
     * are added only when their configuration key is non-null. Events are delivered in this list
     * order.
     */
    private AnalyticsManager() {
        Context context = Application.getContext();
        listeners.add(new TrackingDispatcher(context));
        String analyticsKey = Application.properties.getAnalyticsTrackingId();
        // AnalyticsTracker is registered only when Google Play services reports SUCCESS and an
        // analytics key is configured. If either check fails, that tracker simply receives no
        // events.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS && analyticsKey != null)
            listeners.add(new AnalyticsTracker());
        if (Application.properties.getFlurryApiKey() != null)
            listeners.add(new FlurryTracker());
        if (Application.properties.getAppsFlyerKey() != null)
            listeners.add(new AppsFlyerTracker(Application.getContext()));
    }

    /**
     * Passes null params, so every listener's trackEventWithParams must accept a null map.
     */
    private void sendSimpleEvent(String eventName) {
        sendEvent(eventName, null);
    }

    /**
     * Uses trackEvent rather than trackEventWithParams. The event name is always "ITEM_SEARCH",
     * and the argument travels as the label.
     */
    private void sendItemSearch(String eventName) {
        for (AnalyticsListener listener: listeners)
            listener.trackEvent("ITEM_SEARCH", eventName);
    }

    /**
     * Same pattern as sendItemSearch: the name is always "ITEM_SELECTED", with the argument as the
     * label.
     */
    private void sendItemSelected(String eventName) {
        for (AnalyticsListener listener: listeners)
            listener.trackEvent("ITEM_SELECTED", eventName);
    }

    /**
     * Delivers the same map instance to every listener. A listener that changes the map would
     * affect the listeners after it.
     */
    private void sendEvent(String eventName, HashMap<String, String> params) {
        for (AnalyticsListener listener: listeners)
            listener.trackEventWithParams(eventName, params);
    }

    private static AnalyticsManager instance;

    /**
     * Returns null until init() has run, so callers made before application start-up would fail on
     * the first track call.
     */
    public static synchronized AnalyticsManager getInstance() { return instance; }

    /**
     * Each call builds a fresh instance with newly created listeners. Listener state from the
     * previous instance is not carried over.
     */
    public static synchronized void init() {
        instance = new AnalyticsManager();
    }

    /**
     * Forwarded to every listener in registration order, so each back end sees the same lifecycle
     * calls.
     */
    public void onActivityStart(Activity activity) {
        for (AnalyticsListener listener: listeners)
            listener.onActivityStart(activity);
    }

    /**
     * Must mirror onActivityStart for the same activity so that listeners tracking sessions see
     * matched start and stop calls.
     */
    public void onActivityStop(Activity activity) {
        for (AnalyticsListener listener: listeners)
            listener.onActivityStop(activity);
    }

    /** Tracks the user viewing a particular browse page.
     *
     * @param id The id of the feed the user is viewing.
     * @param notificationIntent The intent that may have originated from a notification.
     */
    public void trackCategoryBrowse(String id, Intent notificationIntent) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        sendEvent("browse.category", params);
        // The browse event is always sent first. The notification event follows only when the
        // intent carries a source extra, so one screen view can produce two events.
        trackNotificationSelected(notificationIntent, id, "category");
    }


    /** Tracks the user viewing a Collection feed.
     *
     * @param id The id of the feed the user is viewing.
     * @param notificationIntent The intent that may have originated from a notification.
     */
    public void trackCollectionBrowse(String id, Intent notificationIntent) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        sendEvent("browse.collection", params);
        trackNotificationSelected(notificationIntent, id, "collection");
    }

    /** Tracks the user selecting an item in a feed, sending custom global event.
     *
     * @param feedId The id of the feed presenting the user a Feed item that was selected.
     * @param workId The item id of the item the user selected in the given category feed.
     */
    public void trackItemSelectedWithId(String feedId, String workId) {
        // Only the feed id is forwarded, and it becomes the label of an ITEM_SELECTED event.
        sendItemSelected(feedId);
    }

    /** Tracks the user entering onboarding.
     */
    public void trackOnboardingStart() {
        sendSimpleEvent("onboarding.start");
    }

    /** Tracks the user completing the onboarding process.
     */
    public void trackOnboardingFinish() {
        sendSimpleEvent("onboarding.finish");
    }

    /** Tracks the user viewing a browse page during onboarding.
     *
     * @param id The id of the page the use is browsing.
     */
    public void trackOnboardingBrowsePage(String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        sendEvent("onboarding.browse.page", params);
    }

    /** Tracks the user searching the content database, sending custom global event.
     *
     * @param search The search term.
     */
    public void trackItemSearch(String search) {
        sendItemSearch(search);
    }

    /** Tracks the user clicking a Item in the Collection feed
     *
     */
    public void trackCollectionClick(String id, String itemId, int row, int col) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("itemId", itemId);
        // Row and column are sent as decimal strings, e.g. row 2 and column 0 become "2" and "0".
        params.put("row", String.valueOf(row));
        params.put("col", String.valueOf(col));
        sendEvent("browse.collection.click", params);
    }

    /** Tracks the user clicking a Item in the Category feed
     *
     */
    public void trackCategoryClick(String id, String itemId, int row, int col) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("itemId", itemId);
        params.put("row", String.valueOf(row));
        params.put("col", String.valueOf(col));
        sendEvent("browse.category.click", params);
    }

    /** Tracks the user clicking an item on the end page of a Collection feed
     *
     */
    public void trackCollectionEndPageItemClick(String id, String itemId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("itemId", itemId);
        sendEvent("browse.collection.end.page.item.click", params);
    }

    /** Tracks the user clicking an item on the end page of a Category feed
     *
     */
    public void trackCategoryEndPageItemClick(String id, String itemId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("itemId", itemId);
        sendEvent("browse.category.end.page.item.click", params);
    }

    /** Tracks the user cancel from 'browse'
     *
     */
    public void trackWorkCancel(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.cancel", params);
    }

    /** Tracks a single work being deleted
     *
     */
    public void trackWorkDeleted(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("work.deleted", params);
    }

    /** Tracks the user reading a work from 'browse'
     *
     */
    public void trackWorkRead(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.read", params);
    }

    /** Tracks the user clicking download from 'browse'
     *
     */
    public void trackWorkDownload(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.download", params);
    }

    /** Tracks the update prompt being shown in 'browse'
     *
     */
    public void trackWorkUpdatePrompt(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.update.prompt", params);
    }

    /** Tracks the user clicking 'do' from update prompt
     *
     */
    public void trackWorkUpdateDo(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.update.do", params);
    }

    /** Tracks the user clicking 'read' from the update prompt
     *
     */
    public void trackWorkUpdateRead(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.update.read", params);
    }

    /** Tracks the user delete single work from 'browse'
     *
     */
    public void trackBrowseWorkDeleted(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.deleted", params);
    }

    /** Tracks the user clicking download from end page
     *
     */
    public void trackEndPageDownload(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.download", params);
    }

    public void trackEndPageRead(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.read", params);
    }

    /** Tracks the update prompt being shown on the end page
     *
     */
    public void trackEndPageUpdatePrompt(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.update.prompt", params);
    }

    /** Tracks the user clicking 'do' from update prompt
     *
     */
    public void trackEndPageUpdateDo(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.update.do", params);
    }

    /** Tracks the user clicking 'read' from the update prompt
     *
     */
    public void trackEndPageUpdateRead(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.update.read", params);
    }

    /** Tracks the user clicking cancel from end page
     *
     */
    public void trackEndPageCancel(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.cancel", params);
    }

    /** Tracks the user tapping 'view show tab' on the end page
     *
     */
    public void trackEndPageViewShowTab(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.tapped.view.show.tab", params);
    }

    /** Tracks the user tapping 'view show' on the end page
     *
     */
    public void trackEndPageViewShow(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.tapped.view.show", params);
    }

    /** Tracks the user tapping 'screen dismiss' on the end page
     *
     */
    public void trackEndPageScreenDismiss(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.tapped.screen.dismiss", params);
    }

    /** Tracks the user tapping 'next show' on the last sequence of the end page
     *
     */
    public void trackEndPageNextShow(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("end.page.tapped.last.sequence.next.show", params);
    }

    /** Tracks the user clicking back button in 'systemUI'
     *
     */
    public void trackBackButton() {
        sendSimpleEvent("systemUI.backButton");
    }

    /** Tracks the user selecting a work's preview image from 'browse'
     *
     */
    public void trackWorkPreviewImage(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.preview.image", params);
    }

    /** Tracks the user selecting Video from 'browse'
     *
     */
    public void trackVideoBrowse(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.video", params);
    }

    /** Tracks a video starting to play
     *
     */
    public void trackVideoPlay(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("video.play", params);
    }

    /** Tracks a video being closed
     *
     */
    public void trackVideoClosed(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("video.closed", params);
    }

    /** Tracks the user selecting a work's cover image from 'browse'
     *
     */
    public void trackWorkCoverImage(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work.cover.image", params);
    }

    /** Tracks a work download being queued
     *
     */
    public void trackWorkDownloadQueued(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("work.download.queued", params);
    }

    /** Tracks a work download being started
     *
     */
    public void trackWorkDownloadStarted(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("work.download.started", params);
    }

    /** Tracks a work download being completed
     *
     */
    public void trackWorkDownloadCompleted(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("work.download.completed", params);
    }

    /** Tracks a work download failing
     *
     */
    public void trackWorkDownloadFailed(String _id, Throwable e) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        // The throwable must be non-null because getMessage is called on it. A throwable without a
        // message stores a null value under "message".
        params.put("message", e.getMessage());
        sendEvent("work.download.failed", params);
    }

    /** Tracks a work download being canceled
     *
     */
    public void trackWorkDownloadCanceled(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("work.download.canceled", params);
    }

    /** Tracks the user utilizing the search function.
     *
     */
    public void trackSearchBrowse() {
        sendSimpleEvent("browse.search");
    }

    /** Tracks the user selecting a Work from 'browse'
     *
     */
    public void trackWorkBrowse(String _id, Intent notificationIntent) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.work", params);
        trackNotificationSelected(notificationIntent, _id, "work");
    }

    /** Tracks the user selecting a Series list view from 'browse'
     *
     */
    public void trackSeriesBrowse(String _id, Intent notificationIntent) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.series", params);
        trackNotificationSelected(notificationIntent, _id, "series");
    }

    /** Tracks the user selecting My Books view from 'browse'
     *
     */
    public void trackMyBooksOnDevice() {
        sendSimpleEvent("browse.myBooks.on.device");
    }

    /** Tracks the user selecting My Books view from 'browse'
     *
     */
    public void trackMyBooksInCloud() {
        sendSimpleEvent("browse.myBooks.in.cloud");
    }

    /** Tracks the user selecting My Books view from 'browse'
     *
     */
    public void trackMyBooksSubscription() {
        sendSimpleEvent("browse.myBooks.subscription");
    }

    /** Tracks the user selecting a Work from List View in 'My Books'
     *
     */
    public void trackMyBooksWorkRead(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.myBooks.work.read", params);
    }

    /** Tracks the user Removing a Work from 'My Books'
     *
     */
    public void trackMyBooksWorkRemove(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.myBooks.work.remove", params);
    }

    /** Tracks the user selecting a Work from List View in 'In Cloud'
     *
     */
    public void trackMyBooksInCloudWorkSelected(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.myBooks.in.cloud.work.selected", params);
    }

    /** Tracks the user selecting a Series from List View in 'In Cloud'
     *
     */
    public void trackMyBooksInCloudSeriesSelected(String _id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        sendEvent("browse.myBooks.in.cloud.series.selected", params);
    }

    public void trackWorkSeriesSelected(String _id, String _seriesId){
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        params.put("seriesId", _seriesId);
        sendEvent("browse.work.series.selected", params);
    }

    /**
     * The related work id comes first in the parameter list, but the second argument is the one
     * reported as "id".
     */
    public void trackRelatedWorkSelected(String _relatedWorkId, String _id){
        HashMap<String, String> params = new HashMap<>();
        params.put("id", _id);
        params.put("relatedWorkId", _relatedWorkId);
        sendEvent("browse.work.related.work.selected", params);
    }

    /** Tracks the user viewing a particular reading page.
     *
     * @param id The id of the work.
     * @param sequencePageId The page id.
     */
    public void trackReadingPage(String id, String sequencePageId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("pageId", sequencePageId);
        sendEvent("reading.page", params);
    }

    /** Tracks the user viewing a particular reading page by number.
     *
     * @param id The id of the work.
     * @param pageNumber The page number.
     */
    public void trackReadingPageNumber(String id, int pageNumber) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("pageNumber", String.valueOf(pageNumber));
        // Shares the event name "reading.page" with trackReadingPage. The two are told apart only
        // by carrying pageNumber instead of pageId.
        sendEvent("reading.page", params);
    }

    /** Tracks a reading page failing to load.
     *
     * @param reason The reason of the failure.
     * @param e The error that caused the failure, may be null.
     */
    public void trackReadingPageLoadFailed(String reason, Throwable e) {
        HashMap<String, String> params = new HashMap<>();
        params.put("reason", reason);
        // The detail is added only for a non-null error and combines the class's simple name with
        // its message, e.g. "IOException: timeout". Locale.US keeps the formatting independent of
        // the device locale.
        if (e != null)
            params.put("detail", String.format(Locale.US, "%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        sendEvent("reading.page.loadFailed", params);
    }

    /** Tracks the user beginning a share operation from the reading activity.
     *
     * @param id The id of the work.
     * @param sequencePageId The page id.
     * @param startIntent The intent to begin the share operation.
     */
    public void trackReadingShareStarted(String id, String sequencePageId, Intent startIntent) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("pageId", sequencePageId);
        // A target is recorded only for an explicit intent. Implicit share intents have no
        // component, so the event then carries just id and pageId.
        if (startIntent != null) {
            ComponentName cn = startIntent.getComponent();
            if (cn != null)
                params.put("target", cn.getClassName());
        }
        sendEvent("reading.share.started", params);
    }

    /**
     * Tracks the user loading a work into the reader
     *
     * @param id The id of the work.
     * @param scriptId The id of the work's script
     */
    public void trackReadingLoaded(String id, String scriptId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("scriptId", scriptId);
        sendEvent("reading.loaded", params);
    }

    /** Tracks the orientation of the device
     *
     * @param orientation The device orientation
     */
    public void trackOrientationSwitch(int orientation) {
        HashMap<String, String> params = new HashMap<>();
        String val;

        // Any value other than the three listed constants, including
        // Configuration.ORIENTATION_UNDEFINED, is reported as "undefined".
        switch(orientation) {
        case Configuration.ORIENTATION_LANDSCAPE: val = "landscape"; break;
        case Configuration.ORIENTATION_PORTRAIT: val = "portrait"; break;
        case Configuration.ORIENTATION_SQUARE: val = "square"; break;
        default: val = "undefined"; break;
        }

        params.put("orientation", val);
        sendEvent("reading.switchOrientation", params);
    }


    /** Tracks the reading menus being raised.
     *
     */
    public void trackReadingMenusRaise() {
        sendSimpleEvent("reading.menus.raise");
    }

    /** Tracks the reading menus being lowered.
     *
     */
    public void trackReadingMenusLower() {
        sendSimpleEvent("reading.menus.lower");
    }

    /** Memory has run low.
     *
     */
    public void trackLowMemory(int memoryAmount) {
        HashMap<String, String> params = new HashMap<>();
        // The amount is passed through as its decimal string, unconverted.
        params.put("memoryAmount", String.valueOf(memoryAmount));
        sendEvent("lowMemory", params);
    }

    /**
     * The user just visited series view mode category.
     */
    public void trackSeriesViewMode(String seriesId, String viewMode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("seriesId", seriesId);
        params.put("viewMode", viewMode);
        sendEvent("browse.series.view.mode", params);
    }

    /** The user launched the app
    */
    public void trackLaunch() {
        HashMap<String, String> params = new HashMap<>();
        params.put("osVersion", Build.VERSION.RELEASE);

        // There is no default branch, so any other device type sends the launch event without a
        // deviceType key. A null deviceType would throw before anything is sent.
        switch (Application.deviceType) {
        case TABLET: params.put("deviceType", "tablet"); break;
        case PHONE: params.put("deviceType", "phone"); break;
        case TV: params.put("deviceType", "tv"); break;
        }
        params.put("deviceManufacturer", Build.MANUFACTURER);
        params.put("deviceModel", Build.MODEL);
        params.put("deviceLocale", Locale.getDefault().toString());
        try {
            Context c = Application.getContext();
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // The integer version code is sent as its decimal text, e.g. 42 becomes "42".
            params.put("appVersion",  String.valueOf(pInfo.versionCode) );
            params.put("appVersionName", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            params.put("appVersion", "unknown");
            params.put("appVersionName", "unknown");
        }

        sendEvent("launch", params);
    }

    public void trackExit() { sendSimpleEvent("exit"); }

    /** The user just visited the settings page.
     */
    public void trackSettings() {
        sendSimpleEvent("settings");
    }

    /** The user just visited the feedback page.
     */
    public void trackFeedbackView() {
        sendSimpleEvent("view.feedback");
    }

    /** The user just visited the about page.
     */
    public void trackAboutView() {
        sendSimpleEvent("view.about");
    }

    /** The user just visited the terms of service page.
     */
    public void trackTermsOfServiceView() {
        sendSimpleEvent("view.termsOfService");
    }

    /** The user just visited the privacy policy page.
     */
    public void trackPrivacyPolicyView() { sendSimpleEvent("view.privacyPolicy"); }

    /** The user just visited the acknowledgements page.
     */
    public void trackAcknowledgementsView() {
        sendSimpleEvent("view.acknowledgements");
    }


    /** The user just viewed a sign up prompt.
     */
    public void trackSignUpPrompt(String lastPage) {
        HashMap<String, String> params = new HashMap<>();
        // The last page is reported under the generic key "id".
        params.put("id", lastPage);
        sendEvent("view.signUp.prompt", params);
    }

    /** The user just clicked the "Rate Us" button
     */
    public void trackRateUsView() {
        sendSimpleEvent("view.rateUs");
    }

    /** The user started signing in.
     */
    public void trackSignInStart() {
        sendSimpleEvent("view.signIn.start");
    }

    /** The user just selected "Yes" upon being prompted to sign up.
     */
    public void trackSignUpYes() {
        sendSimpleEvent("view.signUp.yes");
    }

    /** The user just selected "No" upon being prompted to sign up.
     */
    public void trackSignUpNo() {
        sendSimpleEvent("view.signUp.no");
    }


    /** The user just selected "Later" upon being prompted to sign up.
     */
    public void trackSignUpLater() {
        sendSimpleEvent("view.signUp.later");
    }

    /** The user selected the magnifying glass to search.
     */
    public void trackSearchButtonClicked() {
        sendSimpleEvent("search.button.clicked");
    }

    /** The user failed a search.
     */
    public void trackSearchFailed(String query, String reason) {
        HashMap<String, String> params = new HashMap<>();
        params.put("query", query);
        params.put("error", reason);
        sendEvent("search.failed", params);
    }

    /** The user begin executing a purchase.
     */
    public void trackPurchaseBegan(String id, String sku) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("sku", sku);

        sendEvent("purchase.began", params);
    }

    /** The user canceled a purchase.
     */
    public void trackPurchaseCanceled(String id, String sku) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("sku", sku);

        sendEvent("purchase.canceled", params);
    }

    /** The purchase completed successfully.
     */
    public void trackPurchaseCompleted(String id, String sku) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("sku", sku);
        sendEvent("purchase.completed", params);
    }

    /** The purchase failed.
     */
    public void trackPurchaseFailed(String id, String sku) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("sku", sku);
        sendEvent("purchase.failed", params);
    }

    /** A purchase was received.
     */
    public void trackPurchaseReceived(String id, String sku) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("sku", sku);
        sendEvent("purchase.received", params);
    }

    public void trackVariant(String experiment, String variant) {
        HashMap<String, String> params = new HashMap<>();
        params.put("experiment", experiment);
        // The variant is reported under the key "treatment", not "variant".
        params.put("treatment", variant);
        sendEvent("variant", params);
    }

    /** Tracks as a notification has been created.
     * @param source The source of the notification.
     * @param id The item id
     * @param type The notification type (i.e. category, collection, work, series).
     */
    public void trackNotificationPosted(String source, String id, String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("itemId", id);
        params.put("type", type);
        // The source is concatenated straight into the event name, so a null source produces
        // "notifications.null.posted" rather than an error.
        sendEvent("notifications." + source + ".posted", params);
    }

    /** Tracks as a notification has been selected.
     * @param startIntent The intent used from the activity start.
     * @param id The item id
     * @param type The notification type (i.e. category, collection, work, series).
     */
    public void trackNotificationSelected(Intent startIntent, String id, String type) {
        // The intent is dereferenced without a null check, so every caller, including the browse
        // methods that forward their notification intent here, must pass a non-null intent. An
        // event is sent only when the intent carries a "source" extra. Ordinary navigation without
        // that extra records nothing here.
        String source = startIntent.getStringExtra("source");
        if (source != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("itemId", id);
            params.put("type", type);
            // The source text becomes part of the event name. For example, a source of "daily"
            // with type "work" sends "notifications.daily.selected" with params itemId and
            // type=work.
            sendEvent("notifications." + source + ".selected", params);
        }
    }

    /**
     * The label is used as the event name as given, with no prefix added.
     */
    public void trackEventWithDescription(String eventLabel, String description){
        HashMap<String, String> params = new HashMap<>();
        params.put("description", description);
        sendEvent(eventLabel, params);
    }
}
