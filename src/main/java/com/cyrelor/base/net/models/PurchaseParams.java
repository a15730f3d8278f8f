/*
 * Sent as the JSON body of POST purchases/{receipt}; json must be the store's text unchanged for
 * its signature to match.
 */
package com.cyrelor.base.net.models;

/**
 * The body of a store purchase sent for the server to verify: the SKU, the purchase's original json and
 * its signature.
 */
public class PurchaseParams {
    public final String sku;
    public final String json;
    public final String signature;

    public PurchaseParams(String sku, String json, String signature) {
        this.sku = sku;
        this.json = json;
        this.signature = signature;
    }
}
