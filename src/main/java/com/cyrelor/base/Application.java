/*
 * Sets up process-wide state once per process start. onCreate fills the static fields other code
 * reads (properties, region, version code, auth URL), counts launches in shared preferences,
 * initializes styling and analytics, and hooks analytics to every activity start and stop. It then
 * requests the app config, which arrives asynchronously: until then configHolder.appConfig is null
 * and the update flags are false, so code that needs the config should observe configHolder. The
 * static helpers read the instance stored at the start of onCreate, so they work only after it has
 * run.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.storage.SubscriptionStore;

import java.util.List;
import java.util.Locale;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The base application: loads the settings, sets up fonts and analytics (told of the launch and of
 * every activity's start and stop), and fetches the app config from the content server into
 * {@link #configHolder}, whose observers are told when it arrives (on the first launch its
 * onboarding notifications are scheduled). Also keeps the user's subscriptions and the launch count.
 */
public class Application extends android.app.Application {

    public enum DeviceType { PHONE, TABLET, TV }

    /** Device settings that the models read: the region checked against geo restrictions. */
    public static class Config {
        public String region;
    }

    /** Holds the app config fetched from the content server; null until it arrives. */
    public static class ConfigHolder extends Observable {
        public AppConfig appConfig;

        /**
         * setChanged must come first because Observable.notifyObservers does nothing unless the
         * changed flag is set; observers then read appConfig from the holder.
         */
        void set(AppConfig appConfig) {
            this.appConfig = appConfig;
            setChanged();
            notifyObservers();
        }
    }

    public static AppProperties properties;
    public static final Config config = new Config();
    public static final ConfigHolder configHolder = new ConfigHolder();
    public static DeviceType deviceType = DeviceType.PHONE;
    public static int versionCode;
    public static String socialAuthUrl;
    /** Set once the sign-up prompt has been offered in this process. */
    public static boolean signUpPromptShown;
    public static boolean updateRequired;
    public static boolean updateAvailable;

    private static Application instance;

    public int launchCount;
    public long firstLaunch;
    private SubscriptionStore subscriptions;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that getContext and the static helpers work for everything that runs
        // during the rest of onCreate.
        instance = this;
        properties = new AppProperties(this);
        socialAuthUrl = properties.getProperty("SOCIAL_AUTH_URL");
        // Only the country part of the default locale is kept, and it is read once at startup.
        config.region = Locale.getDefault().getCountry();
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // With 0, any positive minVersionCode or latestVersionCode in the config marks an
            // update as both required and available.
            versionCode = 0;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored count goes up by one on every process start, so it is 1 on the first launch.
        // first_launch defaults to now only when it was never stored, so the first launch's time
        // is kept from then on.
        launchCount = prefs.getInt("launch_count", 0) + 1;
        firstLaunch = prefs.getLong("first_launch", System.currentTimeMillis());
        prefs.edit().putInt("launch_count", launchCount).putLong("first_launch", firstLaunch).apply();

        StylingManager.initialize(this);
        AnalyticsManager.init();
        // init must run before getInstance is used, both here and in the lifecycle callbacks
        // below.
        AnalyticsManager.getInstance().trackLaunch();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                AnalyticsManager.getInstance().onActivityStart(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AnalyticsManager.getInstance().onActivityStop(activity);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        fetchConfig();
    }

    private void fetchConfig() {
        // The call is asynchronous: onCreate returns before the config arrives, and a failed or
        // empty response leaves configHolder untouched.
        ApiFactory.getApiClient(this).config().enqueue(new Callback<AppConfig>() {
            @Override
            public void onResponse(Call<AppConfig> call, Response<AppConfig> response) {
                AppConfig appConfig = response.body();
                if (response.isSuccessful() && appConfig != null) {
                    // E.g. versionCode 12 with minVersionCode 10 and latestVersionCode 14 gives
                    // updateRequired false and updateAvailable true.
                    updateRequired = versionCode < appConfig.minVersionCode;
                    updateAvailable = versionCode < appConfig.latestVersionCode;
                    configHolder.set(appConfig);
                    // Onboarding is scheduled only when the config arrives during the very first
                    // launch; on later launches launchCount is above 1.
                    if (launchCount == 1) {
                        NotificationScheduler.getInstance().scheduleOnboarding(Application.this, appConfig.onboarding);
                    }
                }
            }

            @Override
            public void onFailure(Call<AppConfig> call, Throwable t) {
            }
        });
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean isLargeHeap() {
        // Reads the largeHeap bit that the manifest sets in the application flags.
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    /** The heap limit in MB for a large-heap app. */
    public static int getLargeMemoryClass() {
        return ((ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
    }

    /** Opens this app's store listing, on the web when no store app is there. */
    public static void openStore(Context context) {
        String id = context.getPackageName();
        try {
            // The market scheme opens the store app; NEW_TASK lets a context that is not an
            // activity start it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public SubscriptionStore getSubscriptions() {
        return subscriptions;
    }

    /**
     * Replaces any earlier store with a new one; getSubscriptions returns null until this has been
     * called.
     */
    public void setSubscriptions(List<UserSubscription> list) {
        subscriptions = new SubscriptionStore(list, this);
    }
}
