/*
 * Sent as the JSON body of POST purchases; both fields are fixed at construction.
 */
package com.cyrelor.base.net.models;

/**
 * The body of a free purchase: the SKU and the user it is for.
 */
public class FreePurchaseParams {
    public final String sku;
    public final String userId;

    public FreePurchaseParams(String sku, String userId) {
        this.sku = sku;
        this.userId = userId;
    }
}
