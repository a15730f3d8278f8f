/*
 * Finishes a store purchase after the API has recorded it. A verified receipt is merged into the
 * SKU cache through BillingManager.toSkuInfo, tracked and passed to the listener. A response that
 * is not successful is only logged and tracked as a failure.
 */
package com.cyrelor.base.billing;

import android.util.Log;

import com.cyrelor.base.Keys;
import com.cyrelor.base.ObserverBase.ItemCallback;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.models.CyrelorPurchase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PurchaseCallback implements Callback<CyrelorPurchase> {

  final String purchaseKey;
  final ItemCallback listener;
  final String sku;

  PurchaseCallback(BillingManager billingManager, String purchaseKey, ItemCallback listener, String sku) {
    this.purchaseKey = purchaseKey;
    this.listener = listener;
    this.sku = sku;
  }

  @Override
  public void onResponse(Call<CyrelorPurchase> call, Response<CyrelorPurchase> response) {
    if (response.isSuccessful() && response.body() != null) {
      Log.i(BillingManager.TAG, "onIabPurchaseFinished: web complete");
      // A successful response whose receipt fails verification produces no listener call and no
      // tracking.
      if (response.body().verifyReceipt(response.body().receipt, Keys.receiptKey, response.body().json)) {
        BillingManager.SkuInfo skuInfo = BillingManager.toSkuInfo(response.body());
        AnalyticsManager.getInstance().trackPurchaseCompleted(purchaseKey, response.body().skuId);
        listener.onItem(response.body().skuId, skuInfo);
      }
    } else {
      Log.i(BillingManager.TAG, "onIabPurchaseFinished: web failure " + response.message());
      AnalyticsManager.getInstance().trackPurchaseFailed(purchaseKey, sku);
    }
  }

  @Override
  public void onFailure(Call<CyrelorPurchase> call, Throwable t) {
    // there was an error
  }

}
