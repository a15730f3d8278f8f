/*
 * Keeps three presenters and routes each call to the one whose SKU id equals the product's SKU.
 * purchase remembers that presenter, so the billing result from onPurchasesUpdated reaches it.
 */
package com.cyrelor.reader.purchase.subscription;

import com.android.billingclient.api.Purchase;
import com.cyrelor.reader.models.Product;
import com.cyrelor.reader.subscription.BillingHost;
import com.cyrelor.reader.subscription.SubscriptionPresenter;
import com.cyrelor.reader.subscription.SubscriptionViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the subscription rows through the trial, offer and plan presenters: each binds the row of
 * its SKU, buys that SKU and shows the result on its row.
 */
public class SkuPurchaseFlow {

    /**
     * Searched in this order, so if two presenters share a SKU id the earlier one always wins.
     */
    private final List<SubscriptionPresenter> items = new ArrayList<>();

    private SubscriptionPresenter purchasing;

    public SkuPurchaseFlow(BillingHost billingHost, SubscriptionPresenter.RefreshListener listener) {
        items.add(new SubscriptionTrialItem(billingHost, listener));
        items.add(new SubscriptionOfferItem(billingHost, listener));
        items.add(new SubscriptionPlanItem(billingHost, listener));
    }

    /**
     * Returns the ids, in presenter order, of those presenters whose product type equals
     * productType; if none match, the list is empty.
     */
    public List<String> getSkus(String productType) {
        List<String> skus = new ArrayList<>();
        for (SubscriptionPresenter item : items) {
            if (item.getProductType().equals(productType)) {
                skus.add(item.getSkuId());
            }
        }
        return skus;
    }

    private SubscriptionPresenter itemFor(Product sku) {
        for (SubscriptionPresenter item : items) {
            if (sku.getSku().equals(item.getSkuId())) {
                return item;
            }
        }
        return null;
    }

    public void bind(Product sku, SubscriptionViewHolder holder) {
        SubscriptionPresenter item = itemFor(sku);
        if (item != null) {
            item.bind(sku, holder);
        }
    }

    public void purchase(Product sku) {
        // Overwritten on each purchase, even with null for an unknown SKU, so billing results go
        // to the presenter of the latest purchase or are dropped.
        purchasing = itemFor(sku);
        if (purchasing != null) {
            purchasing.purchase(sku);
        }
    }

    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (purchasing != null) {
            purchasing.onPurchasesUpdated(responseCode, purchases);
        }
    }
}
