/*
 * Retrofit interface in which each method maps to one HTTP request relative to the base url set
 * where the client is built, and returns a Call that runs only when executed or enqueued. Ids fill
 * the {id} path segment, form methods send url-encoded fields, and @Body methods send the object
 * through the configured converter.
 */
package com.cyrelor.base.net;

import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.PurchaseParams;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The content server's API (Retrofit), created by ApiFactory.
 */
public interface ApiClient {
    @GET("config")
    Call<AppConfig> config();

    @GET("categories/{id}")
    Call<Category> category(@Path("id") String id);

    @GET("collections/{id}")
    Call<Collection> collection(@Path("id") String id);

    @GET("bundles/{id}")
    Call<ItemBundle> bundle(@Path("id") String id);

    /**
     * The query text goes in as q, and the result is read as a Collection of sections.
     */
    @GET("search")
    Call<Collection> search(@Query("q") String query);

    @GET("works/{id}")
    Call<Work> work(@Path("id") String workId);

    /** Answers 302 with the work's content url in Location when the caller may fetch the work. */
    @GET("works/{id}/script")
    Call<ResponseBody> workScript(@Path("id") String workId);

    @GET("series/{id}")
    Call<Series> series(@Path("id") String seriesId);

    @GET("videos/{id}")
    Call<Video> video(@Path("id") String videoId);

    /** The user's purchases of any of the comma-separated SKUs. */
    @GET("purchases")
    Call<List<CyrelorPurchase>> purchase(@Query("skus") String skus);

    /**
     * The three purchase overloads differ by their arguments: SKUs as a query for a lookup, a
     * free-purchase body, or a store receipt in the path with its params body.
     */
    @POST("purchases")
    Call<CyrelorPurchase> purchase(@Body FreePurchaseParams params);

    @POST("purchases/{receipt}")
    Call<CyrelorPurchase> purchase(@Path("receipt") String receipt, @Body PurchaseParams params);

    @GET("user/subscriptions")
    Call<List<UserSubscription>> getUserSubscriptionData();

    @FormUrlEncoded
    @POST("devices")
    Call<ResponseBody> registerNotificationToken(@Field("language") String language, @Field("appId") String appId,
            @Field("gmtOffset") long gmtOffset, @Field("token") String token);

    /**
     * Sends SignupParams as the body and reads back the created User.
     */
    @POST("users")
    Call<User> signUp(@Body SignupParams params);

    /** The user with its bearer token; 401 for a wrong email or password. */
    @FormUrlEncoded
    @POST("users/signin")
    Call<User> signIn(@Field("email") String email, @Field("password") String password);

    /** 404 with an errorMessage for an unknown email. */
    @POST("users/reset")
    Call<ErrorResponse> resetPassword(@Body ResetPasswordParams params);
}
