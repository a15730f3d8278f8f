/*
 * Wraps a SkuDetails with an owned flag; every getter except isOwned reads straight from
 * SkuDetails, so those getters need a non-null skuDetails.
 */
package com.cyrelor.reader.models;

import com.android.billingclient.api.SkuDetails;

/**
 * A subscription product as the store describes it, and whether the user owns it.
 */
public class Product {
    private final SkuDetails skuDetails;
    private final boolean owned;

    public Product(SkuDetails skuDetails, boolean owned, String type) {
        this.skuDetails = skuDetails;
        // owned is fixed here, so a change in ownership needs a new Product.
        this.owned = owned;
    }

    public String getSku() {
        return skuDetails.getSku();
    }

    public String getTitle() {
        return skuDetails.getTitle();
    }

    public String getDescription() {
        return skuDetails.getDescription();
    }

    public String getPrice() {
        return skuDetails.getPrice();
    }

    public boolean isOwned() {
        return owned;
    }
}
