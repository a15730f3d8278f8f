/*
 * Buy or download button for an item bundle, whose label and enabled state follow the bundle's
 * billing state. An observer calls updateState with the ItemController, which replaces the stored
 * bundle and posts the refresh to the UI thread.
 */
package com.cyrelor.base.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.android.billingclient.api.SkuDetails;
import com.cyrelor.base.ItemController;
import com.cyrelor.base.ObserverBase;
import com.cyrelor.base.StringRes;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.net.models.Item;

/**
 * Items in a bundle button
 *
 */
public class BundleButton extends ProgressButton {

  private ItemController bundle;

  public BundleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setBundle(ItemController bundle) {
    this.bundle = bundle;
  }

  /**
   * The observable must be an ItemController and the view's context must be an Activity, or the
   * casts throw. The checks run in order, so an owned purchase wins over everything. A paid item
   * then shows loading while no SKU info exists, an error while a reload is pending, and loading
   * until the SKU info is marked fromCache. Only then does it show the store price, or unavailable
   * when no details came back. A free item is either owned or offers a download.
   */
  public void updateState(final ObserverBase observable) {
    bundle = (ItemController) observable;

    ((Activity) getContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {

        Item item = bundle.itemBundle;
        BillingManager.SkuInfo bestItem = bundle.findBestItem();

        if (!item.isFree()) {

          if (bestItem != null && bestItem.hasPurchase()) {
            setText(StringRes.label_owned);
            setEnabled(false);
          } else if (bestItem == null) {
            setText(StringRes.loading);
            setEnabled(false);
          } else if (bundle.needsReload) {
            setText(StringRes.iab_error);
            setEnabled(false);
          } else if (!bestItem.fromCache.get()) {
            setText(StringRes.loading);
            setEnabled(false);
          } else {
            SkuDetails detail = bestItem.productDetails;

            if (detail != null) {
              setText(detail.getPrice());
              setEnabled(true);
            } else {
              setText(StringRes.unavailable);
              setEnabled(false);
            }
          }

        } else {
          if (bestItem != null && bestItem.hasPurchase()) {
            setText(StringRes.label_owned);
            setEnabled(false);
          } else {
            setText(StringRes.download);
            setEnabled(true);
          }
        }
      }
    });
  }
}
