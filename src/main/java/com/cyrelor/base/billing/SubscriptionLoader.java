/*
 * Loads the user's subscriptions and, when Play Billing is enabled, adds the owned Play
 * subscription purchases to them. startLoad first checks the app properties; if user subscriptions
 * are on, it fetches the server's list and stores it on the Application. With Play Billing also
 * on, it builds a BillingClient, connects on the main looper, queries details for three configured
 * SKUs and then the owned purchases, and adds one UserSubscription per purchase. A null result
 * means the load finished without error, and a SkuResult carries a failure message or response
 * code.
 */
package com.cyrelor.base.billing;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.cyrelor.base.Application;
import com.cyrelor.base.StringRes;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.loader.HandlerLoader;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SubscriptionLoader extends HandlerLoader<BillingManager.SkuResult> implements PurchasesUpdatedListener {
    /**
     * Created only inside the successful API callback, so it stays null until then and
     * hasSubscriptions must not be called earlier.
     */
    private BillingClient billingClient;
    private ApiClient apiClient;

    public SubscriptionLoader(Context context){
        super(context);
        this.apiClient = ApiFactory.getApiClient(context);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    /**
     * Asks the connected client whether the subscriptions feature is available, treating a
     * response code of 0 as supported; this needs billingClient to be set and connected.
     */
    private boolean hasSubscriptions() {
        return billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0;
    }

    @Override
    protected void startLoad() {
        final Application app = (Application) getContext().getApplicationContext();

        // With user subscriptions turned off, nothing is fetched and a null result is delivered at
        // once.
        if (Application.properties.isUserSubscriptionEnabled() == true) {
            this.apiClient.getUserSubscriptionData().enqueue(new Callback<List<UserSubscription>>() {
                @Override
                public void onResponse(Call<List<UserSubscription>> call, Response<List<UserSubscription>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Replaces the stored subscriptions with the server's list before any Play
                        // purchases are appended to it.
                        app.setSubscriptions(response.body());
                        if (Application.properties.isPlayBillingEnabled() == true) {
                            final AppProperties properties = Application.properties;

                            // The loader itself is registered as the purchases listener, and
                            // pending purchases are enabled on the builder before build.
                            billingClient = BillingClient.newBuilder(app).setListener(SubscriptionLoader.this).enablePendingPurchases().build();

                            // startConnection is posted to the context's main looper instead of
                            // being called on the network callback's thread.
                            new Handler(getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    billingClient.startConnection(new BillingClientStateListener() {
                                        @Override
                                        public void onBillingSetupFinished(BillingResult billingResult) {
                                            final int result = billingResult.getResponseCode();
                                            if (result == 0) {
                                                ArrayList<String> skus = new ArrayList<>();
                                                // The SKUs come from app properties at positions 1,
                                                // 2 and 3 and are queried together as type "subs".
                                                skus.add(properties.getSubscriptionSku(1));
                                                skus.add(properties.getSubscriptionSku(2));
                                                skus.add(properties.getSubscriptionSku(3));

                                                SkuDetailsParams.Builder b = SkuDetailsParams.newBuilder();
                                                b.setSkusList(skus);
                                                b.setType("subs");
                                                SkuDetailsParams params = b.build();

                                                billingClient.querySkuDetailsAsync(params, (billingSetupResult, skuDetailsList) -> {
                                                    // Only response code 0 continues to the purchase
                                                    // query and the result delivery.
                                                    if (billingSetupResult.getResponseCode() == 0) {
                                                        List<String> skuList = new ArrayList<>();
                                                        if (hasSubscriptions()) {
                                                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
                                                            if (purchasesResult.getResponseCode() == 0) {
                                                                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                                                                    // Takes only the first SKU of each purchase, so a
                                                                    // purchase that lists two SKUs still adds one entry;
                                                                    // two owned purchases add two UserSubscription
                                                                    // entries.
                                                                    skuList.add(purchase.getSkus().get(0));
                                                                }
                                                            }
                                                        }

                                                        for (String productId : skuList) {
                                                            // Each purchase becomes a UserSubscription with its
                                                            // product id and the other arguments fixed as shown,
                                                            // appended to the list stored earlier on the app.
                                                            UserSubscription specificSub = new UserSubscription(productId, "", true, "", "", 2);
                                                            app.getSubscriptions().addSubscription(specificSub);
                                                        }

                                                        deliverResult(null);
                                                    }
                                                });
                                            } else {
                                                // A failed setup shows a long toast and delivers the
                                                // response code as text, so a code of 3 becomes "3".
                                                Toast.makeText(app, StringRes.error_billing_unavailable, Toast.LENGTH_LONG).show();
                                                deliverResult(new BillingManager.SkuResult(String.valueOf(result)));
                                            }
                                        }

                                        @Override
                                        public void onBillingServiceDisconnected() {
                                            return;
                                        }
                                    });
                                }
                            });
                        } else {
                            deliverResult(null);
                        }
                    } else {
                        // An unsuccessful response or an empty body clears the stored
                        // subscriptions and delivers the failure message, as a network failure does.
                        app.setSubscriptions((List<UserSubscription>) null);
                        deliverResult(new BillingManager.SkuResult(new HttpException(response).getMessage()));
                    }
                }

                @Override
                public void onFailure(Call<List<UserSubscription>> call, Throwable t) {
                    app.setSubscriptions((List<UserSubscription>) null);
                    deliverResult(new BillingManager.SkuResult(t.getMessage()));
                }
            });
        } else {
            deliverResult(null);
        }
    }
}
