/*
 * Loads the bundled properties asset once, in the constructor, and exposes each key through a
 * typed getter: boolean getters go through flag, and most others return the raw string.
 * Application builds one instance in onCreate, so a missing asset stops the app at startup with
 * IllegalStateException.
 */
package com.cyrelor.base.core.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The app's settings, loaded from assets/app.properties: store ids, feature flags, subscription
 * SKUs, font names and keys. A missing key reads as null, false or 0.
 */
public class AppProperties extends Properties {

    /**
     * try-with-resources closes the stream whether loading succeeds or not.
     */
    public AppProperties(Context context) {
        try (InputStream in = context.getAssets().open("app.properties")) {
            // Properties.load reads the stream as ISO 8859-1, so other characters need unicode
            // escapes in the file.
            load(in);
        } catch (IOException e) {
            throw new IllegalStateException("app.properties missing", e);
        }
    }

    /**
     * parseBoolean is true only for "true" in any letter case; null or any other text gives false.
     */
    private boolean flag(String key) { return Boolean.parseBoolean(getProperty(key)); }

    public String getAppName() { return getProperty("APP_NAME"); }
    public String getAppTitle() { return getProperty("APP_TITLE"); }
    public String getAppId() { return getProperty("APP_ID"); }
    public String getUserId() { return getProperty("USER_ID"); }
    public String getUserAgent() { return getProperty("USER_AGENT"); }

    public boolean isSubscriptionsEnabled() { return flag("SUBSCRIPTIONS_ENABLED"); }
    public boolean isGlobalSubscription() { return flag("GLOBAL_SUBSCRIPTION"); }
    /**
     * An absent key reads as 0; a value that is not an integer throws NumberFormatException.
     */
    public int getSubscriptionWorkLimit() { return Integer.parseInt(getProperty("SUBSCRIPTION_WORK_LIMIT", "0")); }
    public String getSubscriptionSku() { return getProperty("SUBSCRIPTION_SKU"); }
    /** The plan SKUs 1..3 (trial, offer, plan). */
    public String getSubscriptionSku(int index) { return getProperty("SUBSCRIPTION_SKU_" + index); }
    public String getSubscriptionName() { return getProperty("SUBSCRIPTION_NAME"); }
    public String getSubscriptionPrice() { return getProperty("SUBSCRIPTION_PRICE"); }
    public String getSubscriptionPeriod() { return getProperty("SUBSCRIPTION_PERIOD"); }
    public boolean acceptsAnySubscription() { return flag("ACCEPT_ANY_SUBSCRIPTION"); }
    public boolean isUserSubscriptionEnabled() { return flag("USER_SUBSCRIPTION_ENABLED"); }
    public boolean isPlayBillingEnabled() { return flag("PLAY_BILLING_ENABLED"); }
    public boolean isSyncEnabled() { return flag("SYNC_ENABLED"); }

    /** A new list on each call, so callers may add to it. */
    public List<String> getSkuPrefixes() {
        // Splits on commas without trimming: "a,b" gives "a" and "b", while "a, b" gives "a" and "
        // b". The isEmpty check turns an unset key into an empty list.
        String value = getProperty("SKU_PREFIXES", "");
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    public String getGcmSenderId() { return getProperty("GCM_SENDER_ID"); }
    public String getAnalyticsTrackingId() { return getProperty("ANALYTICS_TRACKING_ID"); }
    public String getFlurryApiKey() { return getProperty("FLURRY_API_KEY"); }
    public String getAppsFlyerKey() { return getProperty("APPSFLYER_KEY"); }

    public String getRegularFontName() { return getProperty("REGULAR_FONT"); }
    public String getBoldFontName() { return getProperty("BOLD_FONT"); }
    public String getDefaultRegularFontName() { return getProperty("DEFAULT_REGULAR_FONT"); }
    public String getDefaultBoldFontName() { return getProperty("DEFAULT_BOLD_FONT"); }
    public boolean useDefaultSpinner() { return flag("USE_DEFAULT_SPINNER"); }

    public String getIntroWorkId() { return getProperty("INTRO_ID"); }
    public boolean isOnboardingEnabled() { return flag("ONBOARDING_ENABLED"); }
    public String getDefaultId() { return getProperty("DEFAULT_ID"); }
    public String getDefaultType() { return getProperty("DEFAULT_TYPE"); }
    public String getBrowseListId() { return getProperty("BROWSE_LIST_ID"); }
    public String getBrowseListType() { return getProperty("BROWSE_LIST_TYPE"); }
    public String getStoreSource() { return getProperty("STORE_SOURCE"); }
    public String getStoreKind() { return getProperty("STORE_KIND"); }
    public boolean isListViewOnly() { return flag("LIST_VIEW_ONLY"); }
    /**
     * True whenever the key is present in the file, whatever its value.
     */
    public boolean hasShareUrl() { return getShareUrl() != null; }
    public String getShareUrl() { return getProperty("SHARE_URL"); }
}
