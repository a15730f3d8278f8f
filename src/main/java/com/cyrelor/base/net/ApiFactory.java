/*
 * Builds and caches the Retrofit-based ApiClient used for network calls, on one shared OkHttp
 * setup. That setup has a logging interceptor, a cookie jar backed by a persistent store, and an
 * AuthInterceptor that adds fixed query parameters, a User-Agent and the session's bearer token.
 * The first getApiClient call creates every static piece; later calls only refresh the token and
 * create a new proxy from the stored Retrofit. logout clears the cookies, the session and that
 * same interceptor's token, so getApiClient must have run before it.
 */
package com.cyrelor.base.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrelor.base.Application;
import com.cyrelor.base.StringRes;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.net.cookie.PersistentCookieStore;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.CategoryDeserializer;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.base.storage.UserSession;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.Executor;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This class creates instances of the {@link ApiClient} interface for making
 * networking calls.
 */
public final class ApiFactory {
    private static String baseUrl;
    private static Retrofit retrofit;
    private static AuthInterceptor authInterceptor;
    private static ApiClient apiClient;
    private static PersistentCookieStore cookieStore;

    /**
     * Holds the Authorization value ready to send; the other values it adds are fixed when it is
     * built.
     */
    public static final class AuthInterceptor implements Interceptor {
        private final String buildNumber;
        private final String appName;
        private String authToken = null;
        private String screenSize;
        private String userAgent;

        /**
         * Picks up a token already stored in the session, so a signed-in user is authenticated
         * from the first request. A missing app name becomes "unknown".
         */
        AuthInterceptor(Context context, String buildNumber, String screenSize) {
            this.buildNumber = buildNumber;
            final String appName = Application.properties.getAppName();
            this.appName = appName != null ? appName : "unknown";
            this.screenSize = screenSize;
            final UserSession session = UserSession.getInstance(context);
            final String token = session.getToken();
            if (token != null) {
                setToken(token);
            }
            this.userAgent = context.getString(StringRes.url_scheme);
        }

        /**
         * Stores the full header value, so token abc becomes "bearer abc"; null clears it and no
         * Authorization header is sent.
         */
        void setToken(String token) {
            this.authToken = token != null ? "bearer " + token : null;
        }

        /**
         * Adds device (android-tv on TV devices, otherwise android), size, api_key, bn and app to
         * the query of every request, keeping its existing parameters.
         */
        @Override
        public Response intercept(Chain chain)
                throws IOException {
            // Append required query parameters to every request
            HttpUrl url = chain.request().url().newBuilder()
                    .addQueryParameter("device", (Application.deviceType == Application.DeviceType.TV) ? "android-tv" : "android")
                    .addQueryParameter("size", screenSize)
                    .addQueryParameter("api_key", "android")
                    .addQueryParameter("bn", buildNumber)
                    .addQueryParameter("app", appName)
                    .build();
            // Begin a new request builder
            Request.Builder builder = chain.request().newBuilder();
            builder.addHeader("User-Agent", userAgent);

            // If this client is authenticated inject the token
            String token = authToken;
            // The field is read once into a local, so a concurrent setToken cannot change it
            // between the check and the header.
            if (token != null) {
                builder.addHeader("Authorization", token);
            }

            // Inject the url into the request builder
            builder.url(url);

            return chain.proceed(builder.build());
        }
    }

    /**
     * Given to Retrofit as its callback executor, so callbacks run directly on the thread that
     * completes the call instead of being posted elsewhere.
     */
    private static final class SyncExecutor implements Executor {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    }

    /**
     * Creates a reference to the API client instance.
     *
     * @param context an Android {@link Context}
     * @return an instance of {@link ApiClient}
     */
    @SuppressLint("TrulyRandom")
    public static synchronized ApiClient getApiClient(Context context) {
        // Later calls return a new proxy from the stored Retrofit rather than the cached
        // apiClient, sharing its client, cookies and interceptor.
        if (apiClient != null) {
            // The one interceptor follows the session, so a sign-in since the last call is sent.
            authInterceptor.setToken(UserSession.getInstance(context).getToken());
            return retrofit.create(ApiClient.class);
        }

        if (baseUrl == null) {
            final String appName = Application.properties.getAppName();
            final String appNameSafe = (appName != null ? appName : "unknown");
            // Falls back to the given default URL when the API_URL property is absent.
            baseUrl = Application.properties.getProperty("API_URL", "https://api.comics.example/");
            final Uri.Builder builder = Uri.parse(Application.socialAuthUrl).buildUpon();
            builder.appendQueryParameter("app", appNameSafe);
            final String authUrl = builder.build().toString();
        }
        // Cookies go through a java.net CookieManager that accepts all cookies and persists them
        // in this store, which logout later empties.
        cookieStore = new PersistentCookieStore(context);
        final CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
        final JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);
        SyncExecutor syncExecutor = new SyncExecutor();

        String size = "";
        // The size parameter sent on every request depends on whether the app runs with a large
        // heap.
        if (Application.isLargeHeap()) {
            size = context.getString(StringRes.script_size);
        } else {
            size = context.getString(StringRes.phone_size);
        }
        // The version code is sent as the bn query parameter.
        authInterceptor = new AuthInterceptor(context, String.valueOf(Application.versionCode), size);

        // Inject Gson
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .registerTypeAdapter(Category.class, new CategoryDeserializer())
                .create();
        // Retrofit requires OkHttp client
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
        // Redirects are not followed, so the work script's 302 reaches its caller.
        okhttpBuilder.followRedirects(false);

        UserSession.getInstance(context);

        // Log requests; their bodies carry credentials and tokens, so only a debuggable build logs.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Reads the manifest's debuggable flag; BODY logs headers and bodies, and NONE logs
        // nothing.
        final boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        httpLoggingInterceptor.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        okhttpBuilder.addInterceptor(httpLoggingInterceptor);

        // Inject auth tokens
        okhttpBuilder.addInterceptor(authInterceptor);

        // Inject cookies
        okhttpBuilder.cookieJar(cookieJar);

        final Dispatcher dispatcher = new Dispatcher();
        okhttpBuilder.dispatcher(dispatcher);
        // Create client
        final OkHttpClient client = okhttpBuilder.build();
        // Retrofit configuration
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Responses are parsed with the Gson above, which keeps JSON field names identical to the
        // Java fields and uses CategoryDeserializer for Category.
        retrofitBuilder.baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(syncExecutor)
                .client(client);
        // Stored so that later calls can create proxies from it.
        retrofit = retrofitBuilder.build();
        apiClient = retrofit.create(ApiClient.class);
        return apiClient;
    }

    /**
     * Log the current user out.
     *
     * @param context a Context
     */
    public static void logout(Context context) {
        // Clears the WebView cookies and the persistent OkHttp cookie store, then the session and
        // the interceptor's token, so later requests go out without authentication.
        final android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieStore.removeAll();
        final UserSession userSession = UserSession.getInstance(context);
        userSession.logout();
        authInterceptor.setToken(null);
        BillingManager.clearCache();

        // When sync is enabled, subscriptions are synced again after the session has been cleared.
        if (Application.properties.isSyncEnabled()) {
            SubscriptionStore subs = ((Application) context.getApplicationContext()).getSubscriptions();
            if (subs != null) {
                subs.syncAll();
            }
        }
    }
}
