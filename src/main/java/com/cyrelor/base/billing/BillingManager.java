/*
 * Loads in-app product data and runs purchases by combining the platform billing client, a static
 * per-SKU cache and the app's purchase API. Loading connects the client, delivers cached owned
 * items first, then queries store details and owned purchases and delivers them, and finally asks
 * the API for server-side purchases and delivers those too. A single load can therefore deliver
 * several SkuResult updates. A purchase first checks the API for an existing verified purchase and
 * launches the store flow only when there is none. The store result comes back through
 * onPurchasesUpdated and is acknowledged, then sent to the API; PurchaseCallback finishes it.
 */
package com.cyrelor.base.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cyrelor.base.Application;
import com.cyrelor.base.Keys;
import com.cyrelor.base.ObserverBase.ItemCallback;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.StringUtils;
import com.cyrelor.base.loader.HandlerLoader;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.PurchaseParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillingManager extends HandlerLoader<BillingManager.SkuResult> implements PurchasesUpdatedListener {

  static final String TAG = "d";

  /**
   * Static cache shared across all instances of the billing manager.
   */
  private static HashMap<String, BillingManager.SkuInfo> skuCache = new HashMap<>();

  public static void clearCache() {
    skuCache.clear();
  }

  /**
   * Exactly one of skuInfos or error is non-null, depending on which constructor built the result.
   */
  public static final class SkuResult {

    public final HashMap<String, BillingManager.SkuInfo> skuInfos;
    public final String error;

    public SkuResult(HashMap<String, BillingManager.SkuInfo> skuInfos) {
      this.skuInfos = skuInfos;
      this.error = null;
    }

    public SkuResult(String error) {
      this.skuInfos = null;
      this.error = error;
    }

  }

  private BillingClient billingClient;
  private final HashMap<String, HashSet<String>> skuIds;

  /**
   * A null skuIds becomes an empty map, which makes setup deliver an empty success. Registering
   * this object as the listener routes every store purchase result to onPurchasesUpdated.
   */
  public BillingManager(Context context, HashMap<String, HashSet<String>> skuIds) {
    super(context);
    if (skuIds != null) {
      this.skuIds = skuIds;
    } else {
      this.skuIds = new HashMap<>();
    }
    BillingClient.Builder builder = BillingClient.newBuilder(context);
    builder.enablePendingPurchases();
    builder.setListener(this);
    billingClient = builder.build();

  }

  @Override
  protected void onReset() {
    super.onReset();
    if (billingClient != null) {
      billingClient.endConnection();
      this.billingClient = null;
    }
  }

  @Override
  protected void startLoad() {
    if (billingClient != null) {
      billingClient.startConnection(new BillingClientStateListener() {

        @Override
        public void onBillingServiceDisconnected() {

        }

        @Override
        public void onBillingSetupFinished(BillingResult params) {
          BillingManager.this.onBillingSetupFinished(params);
        }

      });
    }
  }

  /**
   * Handles three outcomes. A nonzero code delivers an error and drops the client. No SKUs
   * delivers an empty success without querying the store. Otherwise the cached data is delivered
   * first and then the store is queried.
   */
  private void onBillingSetupFinished(BillingResult params) {
    if (params.getResponseCode() != 0) {
      Log.w(TAG, "onIabSetupFinished: failed");
      deliverResult(new BillingManager.SkuResult("setup failed"));

      if (billingClient != null) {
        billingClient.endConnection();
        this.billingClient = null;
      }
    } else if (skuIds != null && skuIds.size() == 0) {
      deliverResult(new BillingManager.SkuResult(new HashMap<>()));
    } else {
      loadCachedSkus();

    }

  }

  /**
   * Delivers early only those cached entries that already hold a purchase, so owned items can be
   * shown before the store answers. If none are cached, nothing is delivered at this step.
   */
  private void loadCachedSkus() {
    HashMap<String, BillingManager.SkuInfo> cachedSkuInfos = new HashMap<>();
    for (String key : skuIds.keySet()) {
      for (String sku : skuIds.get(key)) {
        String skuLower = sku.toLowerCase(Locale.US);
        BillingManager.SkuInfo skuInfo = skuCache.get(skuLower);
        if (skuInfo != null && (skuInfo.hasPurchase())) {
          cachedSkuInfos.put(skuLower, skuInfo);
        }
      }
    }
    if (cachedSkuInfos.size() > 0) {
      deliverResult(new SkuResult(cachedSkuInfos));
    }

    // The store query uses the map's keys, while onQueryInventoryFinished matches the details
    // against the SKUs held in the map's values.
    queryInventory(new HashSet<>(skuIds.keySet()));
  }

  private void queryInventory(HashSet<String> skuList) {
    if (billingClient != null) {

      // SKUs are lower-cased into a set, so ids that differ only by case are requested once.
      HashSet<String> skuSet = new HashSet<>();
      for (String sku : skuList) {
        skuSet.add(sku.toLowerCase(Locale.US));
      }

      SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
      skuDetailsParamsBuilder.setSkusList(new LinkedList<>(skuSet));
      skuDetailsParamsBuilder.setType("inapp");
      SkuDetailsParams skuDetailsParams = skuDetailsParamsBuilder.build();

      billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult params, List<SkuDetails> skuDetailsList) {
          onQueryInventoryFinished(params.getResponseCode(), skuDetailsList);
        }
      });

    }
  }

  /**
   * On a nonzero code it cancels the load and delivers an error. Otherwise it builds a fresh
   * SkuInfo for every SKU in the value sets, caches each one under its lower-cased id, and
   * delivers them all together.
   */
  private void onQueryInventoryFinished(int error, List<SkuDetails> inventoryList) {
    if (error != 0) {
      Log.w(TAG, "onQueryInventoryFinished: failed\n Reason: " + error);
      cancelLoad();
      deliverResult(new BillingManager.SkuResult("query failed"));
    } else {

      HashMap<String, BillingManager.SkuInfo> skuInfos = new HashMap<>();
      for (String key : skuIds.keySet()) {
        HashSet<String> skuSet = skuIds.get(key);
        if (skuSet != null) {
          for (String sku : skuSet) {
            String skuLower = sku.toLowerCase(Locale.US);
            BillingManager.SkuInfo oldSkuInfo = skuCache.get(skuLower);
            // Carries over the server purchase from the earlier cache entry, because the store
            // query cannot supply it.
            CyrelorPurchase cyrelorPurchase = (oldSkuInfo != null) ? oldSkuInfo.cyrelorPurchase : null;

            SkuDetails productDetails = null;
            Purchase billingPurchase = null;

            // The comparison uses the lower-cased id, so store details match only when their SKU
            // is lower case. If several entries match, the last one wins.
            for (SkuDetails productDetailsTemp : inventoryList) {
              if (productDetailsTemp.getSku().equals(skuLower)) {
                productDetails = productDetailsTemp;
              }
            }

            // Owned purchases are queried synchronously for every SKU. Only the first SKU of each
            // purchase is compared.
            Purchase.PurchasesResult purchasesResult = this.billingClient.queryPurchases("inapp");
            if (purchasesResult.getResponseCode() == 0) {
              for (Purchase purchaseTemp : purchasesResult.getPurchasesList()) {
                String purchaseToken = purchaseTemp.getDeveloperPayload();
                // A purchase is accepted if its time is below the fixed constant, or if its
                // developer payload equals purchaseKey, which is the token followed by the first
                // SKU. For example, token "t1" with SKU "a" needs the payload "t1a".
                boolean beforeCutOff = ((purchaseTemp.getPurchaseTime() < 1487951990513L) || (purchaseToken != null && purchaseToken.equals(purchaseKey(purchaseTemp))));
                if (purchaseTemp.getSkus().get(0).equals(skuLower) && beforeCutOff) {
                  billingPurchase = purchaseTemp;
                }
              }
            }

            BillingManager.SkuInfo skuInfo = new BillingManager.SkuInfo(productDetails, billingPurchase, cyrelorPurchase);
            skuInfos.put(skuLower, skuInfo);
            skuCache.put(skuLower, skuInfo);
          }
        }
      }

      deliverResult(new BillingManager.SkuResult(skuInfos));

      // Posting the server fetch to the handler makes it run after this delivery has returned.
      handler.post(new Runnable() {
        @Override
        public void run() {
          fetchCyrelorSkus();
        }
      });
    }
  }

  /**
   * Sends one API request per key, with that key's SKU set joined by commas. Each verified
   * purchase is merged into the cache through toSkuInfo and delivered. Then the whole shared cache
   * is delivered.
   */
  private void fetchCyrelorSkus() {
    for (final String key : new ArrayList<>(skuIds.keySet())) {
      ArrayList<String> skuList = new ArrayList<>(Objects.requireNonNull(skuIds.get(key)));
      ApiFactory.getApiClient(getContext()).purchase(StringUtils.join(skuList, ',')).enqueue(new Callback<List<CyrelorPurchase>>() {

        @Override
        public void onResponse(Call<List<CyrelorPurchase>> call, Response<List<CyrelorPurchase>> response) {
          if (response.isSuccessful() && response.body() != null) {
            HashMap<String, BillingManager.SkuInfo> skuInfos = new HashMap<>();
            for (CyrelorPurchase mp : response.body()) {
              // Any purchase whose receipt fails verification against Keys.receiptKey is ignored.
              if (mp.verifyReceipt(mp.receipt, Keys.receiptKey, mp.json)) {
                BillingManager.SkuInfo skuInfo = toSkuInfo(mp);
                skuInfos.put(mp.skuId, skuInfo);
              }
            }

            if (skuInfos.size() > 0) {
              deliverResult(new BillingManager.SkuResult(skuInfos));
            }

            SkuInfo skuInfo = skuCache.get(key.toLowerCase(Locale.US));
            if (skuInfo != null) {
              skuInfo.fromCache.set(true);
              skuCache.put(key, skuInfo);
            }
            // Delivers the static cache map itself, so the result includes SKUs cached by every
            // instance.
            deliverResult(new BillingManager.SkuResult(skuCache));

          } else {
            Log.w(TAG, "updateSkuInfoCacheForIds(): failed to update from Cyrelor");
            Log.d(TAG, "ids: " + skuIds);
          }
        }

        @Override
        public void onFailure(Call<List<CyrelorPurchase>> call, Throwable t) {
          Log.w(TAG, "updateSkuInfoCacheForIds(): failed to update from Cyrelor");
          Log.d(TAG, "ids: " + skuIds);
        }
      });
    }

  }

  /**
   * Free products go straight to the API with the user id. Paid products go through
   * purchaseWithBilling. Both paths end in handleCyrelorPurchases, or call listener.onDone when a
   * step fails.
   */
  public void purchase(Activity activity, String skuId, List<String> validSkuList, ItemCallback listener, boolean isFreeProduct) {
    if (isFreeProduct) {
      final String validatedSku = normalizeSku(skuId, validSkuList);
      final FreePurchaseParams freePurchaseParams = new FreePurchaseParams(validatedSku, Application.properties.getUserId());
      ApiFactory.getApiClient(getContext()).purchase(freePurchaseParams).enqueue(new Callback<CyrelorPurchase>() {

        @Override
        public void onResponse(Call<CyrelorPurchase> call, Response<CyrelorPurchase> response) {
          if (response.isSuccessful() && response.body() != null) {
            List<CyrelorPurchase> cyrelorPurchases = new ArrayList<>();
            cyrelorPurchases.add(response.body());
            handleCyrelorPurchases(activity, cyrelorPurchases, listener, skuId, validatedSku);
          } else {
            Log.w(TAG, "purchase(): failed purchase from Cyrelor");
            listener.onDone();
          }
        }

        @Override
        public void onFailure(Call<CyrelorPurchase> call, Throwable t) {
          Log.w(TAG, "purchase(): failed purchase from Cyrelor " + t.getMessage());
          listener.onDone();
        }
      });
    } else {
      purchaseWithBilling(activity, skuId, validSkuList, listener);
    }
  }

  /**
   * If there is no client or it is not ready, the method calls listener.onDone at once. Otherwise
   * it first asks the API for existing purchases of validSkuList. trackPurchaseBegan runs right
   * after the request is queued, before any response arrives.
   */
  private void purchaseWithBilling(Activity activity, String skuId, List<String> validSkuList, final ItemCallback listener) {
    if (billingClient != null) {
      if (!billingClient.isReady()) {
        listener.onDone();

      } else {
        final String validatedSku = normalizeSku(skuId, validSkuList);
        ApiFactory.getApiClient(getContext()).purchase(StringUtils.join(validSkuList, ',')).enqueue(new Callback<List<CyrelorPurchase>>() {
          @Override
          public void onResponse(Call<List<CyrelorPurchase>> call, Response<List<CyrelorPurchase>> response) {
            if (response.isSuccessful() && response.body() != null) {
              handleCyrelorPurchases(activity, response.body(), listener, skuId, validatedSku);
            } else {
              Log.w(TAG, "purchase(): failed purchase from Cyrelor");
              listener.onDone();

            }
          }

          @Override
          public void onFailure(Call<List<CyrelorPurchase>> call, Throwable t) {
            Log.w(TAG, "purchase(): failed purchase from Cyrelor");
            listener.onDone();

          }
        });

        AnalyticsManager.getInstance().trackPurchaseBegan(skuId, validatedSku);
      }
    } else {
      listener.onDone();

    }
  }

  /**
   * If the activity or the client is null, nothing happens and the listener is never called.
   * Otherwise the first verified server purchase is reported through onItem and stops the search.
   * Only when none verifies does the method launch the store flow for validatedSku.
   */
  private void handleCyrelorPurchases(Activity activity, List<CyrelorPurchase> cyrelorPurchases, ItemCallback listener, String skuId, String validatedSku) {
    if (activity != null && billingClient != null) {
      // store the callback so the purchase result can be matched when it arrives
      purchaseListener = listener;
      // These fields must be set before the store flow starts, because onPurchasesUpdated reads
      // them instead of receiving them as arguments.
      purchaseKey = skuId;
      purchaseSku = validatedSku;

      boolean callbackComplete = false;
      for (CyrelorPurchase mp : cyrelorPurchases) {
        Log.i(TAG, "purchase(): cyrelor complete");
        if (mp.verifyReceipt(mp.receipt, Keys.receiptKey, mp.json)) {
          callbackComplete = true;
          BillingManager.SkuInfo skuInfo = toSkuInfo(mp);
          AnalyticsManager.getInstance().trackPurchaseCompleted(skuId, mp.skuId);
          listener.onItem(mp.skuId, skuInfo);
          break;
        }
      }

      if (!callbackComplete) {
        Log.i(TAG, "purchase(): no Cyrelor purchase, continuing");
        List<String> skuIraplist = Collections.singletonList(validatedSku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuIraplist);
        params.setType("inapp");
        SkuDetailsParams skuDetailsParams = params.build();

        // The lambda only launches the flow. The purchase outcome arrives later in
        // onPurchasesUpdated.
        billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
          if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            // the store doesn't sell this SKU: the purchase fails
            listener.onDone();
            return;
          }
          BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
          flowParams.setSkuDetails(skuDetailsList.get(0));
          BillingFlowParams mFlowParams = flowParams.build();

          // Launch the billing flow
          billingClient.launchBillingFlow(activity, mFlowParams);
        });

      }
    }

  }

  /**
   * Purchases that are already acknowledged cause no call at all. After a successful
   * acknowledgement, the order is posted to the API, and PurchaseCallback verifies it and notifies
   * the listener.
   */
  private void acknowledgePurchase(String skuId, String validatedSku, Purchase purchase, ItemCallback listener) {
    purchase.getPurchaseTime();
    if (!purchase.isAcknowledged()) {
      AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
      acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
      final AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();

      billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
        if (billingResult.getResponseCode() == 0) {
          Log.d(TAG, "Purchase was acknowledged");
          final PurchaseParams purchaseParams = new PurchaseParams(validatedSku, purchase.getOriginalJson(), purchase.getSignature());

          String purchaseReceipt = purchase.getOrderId();
          // For example, order id "X1" gives "google-X1". An empty order id gives "google-test-"
          // followed by the first 32 characters of the purchase token.
          String receipt = purchaseReceipt.isEmpty() ? "google-test-" + purchase.getPurchaseToken().substring(0, 32) : "google-" + purchaseReceipt;
          ApiFactory.getApiClient(getContext()).purchase(receipt, purchaseParams)
              .enqueue(new PurchaseCallback(this, skuId, listener, validatedSku));
        }
      });
    }

  }

  /**
   * Joins store details, a store purchase and a server purchase for one SKU; any of the three may
   * be null. The fromCache flag can be changed after construction even though the other fields are
   * final.
   */
  public static final class SkuInfo {

    public final SkuDetails productDetails;
    final Purchase billingPurchase;
    public final CyrelorPurchase cyrelorPurchase;
    public final AtomicBoolean fromCache = new AtomicBoolean();

    public SkuInfo(SkuDetails productDetails, Purchase billingPurchase, CyrelorPurchase cyrelorPurchase) {
      this(productDetails, billingPurchase, cyrelorPurchase, false);
    }

    /**
     * Counts as owned when either the store purchase or the server purchase is present.
     */
    public boolean hasPurchase() {
      return cyrelorPurchase != null || billingPurchase != null;
    }

    @Override
    public boolean equals(Object o) {
      if (o == null) {
        return false;
      } else if (o instanceof SkuInfo) {
        return ((SkuInfo) o).productDetails.getSku().equalsIgnoreCase(productDetails.getSku());
      } else if (o instanceof String) {
        return ((String) o).equalsIgnoreCase(productDetails.getSku());
      }
      return false;
    }

    public SkuInfo(SkuDetails productDetails, Purchase billingPurchase, CyrelorPurchase cyrelorPurchase, boolean fromCache) {
      this.productDetails = productDetails;
      this.billingPurchase = billingPurchase;
      this.cyrelorPurchase = cyrelorPurchase;
      this.fromCache.set(fromCache);
    }

  }

  /**
   * Keeps the cached store details and store purchase, replaces the server purchase, marks the
   * result as from cache, and writes it back under the lower-cased SKU id.
   */
  public static BillingManager.SkuInfo toSkuInfo(CyrelorPurchase cyrelorPurchase) {
    BillingManager.SkuInfo skuInfo = null;
    BillingManager.SkuInfo oldSkuInfo = skuCache.get(cyrelorPurchase.skuId.toLowerCase(Locale.US));
    if (oldSkuInfo != null) {
      skuInfo = new BillingManager.SkuInfo(oldSkuInfo.productDetails, oldSkuInfo.billingPurchase, cyrelorPurchase, true);
    } else {
      skuInfo = new BillingManager.SkuInfo(null, null, cyrelorPurchase, true);
    }
    skuCache.put(cyrelorPurchase.skuId.toLowerCase(Locale.US), skuInfo);
    return skuInfo;
  }

  /**
   * A config override for the exact skuId wins. Otherwise dashes become underscores, for example
   * "Book-12" becomes "book_12" once lower-cased. When the valid list has more than one entry, the
   * first entry that starts with a known prefix replaces it.
   */
  public static String normalizeSku(String skuId, List<String> validSkuList) {
    AppConfig appConfig = Application.configHolder.appConfig;
    AppConfig.Sku sku = (appConfig != null) ? appConfig.sku : null;

    String validatedSku = skuId.replace("-", "_");
    boolean found = false;
    if (sku != null && sku.override != null &&
        sku.override.containsKey(skuId)) {
      validatedSku = sku.override.get(skuId);
      found = true;
    }
    // Prefixes form the outer loop, so an earlier prefix beats list order. With prefixes
    // ["p_","q_"] and the list ["q_1","p_2"], the result is "p_2". Config prefixes are appended
    // after the property prefixes.
    if (!found && validSkuList != null && validSkuList.size() > 1) {
      List<String> prefixes = Application.properties.getSkuPrefixes();
      if (sku != null && sku.prefix != null) {
        prefixes.addAll(sku.prefix);
      }

      for (String prefix : prefixes) {
        for (String psku : validSkuList) {
          if (psku.startsWith(prefix)) {
            validatedSku = psku;
            found = true;
            break;
          }
        }
        if (found) {
          break;
        }
      }
    }

    return validatedSku.toLowerCase(Locale.US);
  }

  /**
   * Holds the state of the purchase in progress. It is set by handleCyrelorPurchases and read by
   * onPurchasesUpdated, so a new purchase overwrites it.
   */
  private ItemCallback purchaseListener;
  private String purchaseKey;
  private String purchaseSku;

  @Override
  public void onPurchasesUpdated(BillingResult params, List<Purchase> purchases) {

    int response = params.getResponseCode();
    if (response != 0) {
      if (response == 1) {
        Log.i(TAG, "onIabPurchaseFinished: canceled");
        purchaseListener.onClear();
        AnalyticsManager.getInstance().trackPurchaseCanceled(purchaseKey, purchaseSku);
      } else {
        Log.i(TAG, "onIabPurchaseFinished: failed");
        purchaseListener.onDone();
        AnalyticsManager.getInstance().trackPurchaseFailed(purchaseKey, purchaseSku);
      }
    } else {
      Log.i(TAG, "onIabPurchaseFinished: complete");
      if (params.getResponseCode() == 0) {
        AnalyticsManager.getInstance().trackPurchaseReceived(purchaseKey, purchaseSku);
        if (purchases != null) {
          for (Purchase purchase : purchases) {
            acknowledgePurchase(purchaseKey, purchaseSku, purchase, purchaseListener);
          }
        }
      }
    }

  }

  /**
   * Token followed by the first SKU. This is the value the developer-payload check in
   * onQueryInventoryFinished compares against.
   */
  private static String purchaseKey(Purchase purchase) {
    return purchase.getPurchaseToken() + purchase.getSkus().get(0);
  }

}
