/*
 * Holds one subscription the user holds as a plain record filled by its constructor; isValid and
 * expires are kept exactly as given, and platform is an int whose values nothing here interprets.
 */
package com.cyrelor.base.net.models;

/**
 * A subscription the user holds: its store {@code sku}, the {@code subscription} id that works name,
 * whether it is valid now, when it expires, its order id and the platform it was bought on.
 */
public class UserSubscription {
    public String sku;
    public String subscription;
    public boolean isValid;
    public String expires;
    public String orderId;
    public int platform;

    public UserSubscription(String sku, String subscription, boolean isValid, String expires, String orderId, int platform) {
        this.sku = sku;
        this.subscription = subscription;
        this.isValid = isValid;
        this.expires = expires;
        this.orderId = orderId;
        this.platform = platform;
    }
}
