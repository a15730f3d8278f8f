package com.cyrelor.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stands in for the Play billing service, which can't run here: a Robolectric shadow of billing
 * 4.0.0's BillingClient.Builder (registered in src/test/resources/robolectric.properties) whose
 * build() gives a client of its own instead of the library's BillingClientImpl, a class that
 * Robolectric fails to instrument. The client connects, answers SKU details for the products of
 * stubs/data/catalog.json with their prices, titles and descriptions, owns nothing, and ends every
 * purchase flow with USER_CANCELED. Only a test's own {@link #addPurchase} call gives it a
 * purchase. Callbacks run on the main looper, as the library's do.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final HashMap<String, List<Purchase>> purchases = new HashMap<>();
    private static Object purchasesTest;

    @RealObject
    private BillingClient.Builder builder;
    private PurchasesUpdatedListener listener;

    /** Owned from now on, for every client of this test: skuType is "inapp" or "subs". */
    public static void addPurchase(String skuType, Purchase purchase) {
        owned(skuType).add(purchase);
    }

    /** The purchases of the running test (its application); a new test starts with none. */
    private static List<Purchase> owned(String skuType) {
        if (purchasesTest != RuntimeEnvironment.getApplication()) {
            purchases.clear();
            purchasesTest = RuntimeEnvironment.getApplication();
        }
        return purchases.computeIfAbsent(skuType, type -> new ArrayList<>());
    }

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        // Checks nothing and ignores every other Builder setting, unlike the library's build,
        // which throws when no listener was set or pending purchases were not enabled.
        return new Client(listener);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The store's side of one connection. */
    private static final class Client extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener listener;
        private boolean ready;

        Client(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            ready = true;
            // Always connects with OK and no Play service behind it, where the library can fail to
            // connect.
            main.post(() -> stateListener.onBillingSetupFinished(result(OK)));
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public int getConnectionState() {
            return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Every feature is reported supported, where the library answers per feature.
            return result(OK);
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
            List<SkuDetails> details = new ArrayList<>();
            try (Reader catalog = new FileReader("stubs/data/catalog.json")) {
                JsonObject products = JsonParser.parseReader(catalog).getAsJsonObject().getAsJsonObject("products");
                for (String sku : params.getSkusList()) {
                    if (products.has(sku)) {
                        JsonObject product = products.getAsJsonObject(sku);
                        details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                                .put("price", product.get("price").getAsString()).put("title", product.get("title").getAsString())
                                .put("description", product.get("description").getAsString()).toString()));
                    }
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(() -> detailsListener.onSkuDetailsResponse(result(OK), details));
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            // Only purchases given by addPurchase in this test, as a new list.
            return new Purchase.PurchasesResult(result(OK), new ArrayList<>(owned(skuType)));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // No purchase screen is shown; whatever the params, the flow ends USER_CANCELED with
            // no purchases.
            main.post(() -> listener.onPurchasesUpdated(result(USER_CANCELED), null));
            return result(OK);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
            // This and the four methods below throw UnsupportedOperationException, where the
            // library reports its result to the given listener.
            throw new UnsupportedOperationException();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener changeListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
            throw new UnsupportedOperationException();
        }
    }
}
