/*
 * Holds the id of one subscription through which a work is available.
 */
package com.cyrelor.base.net.models;

/**
 * A subscription that includes a work, by its id.
 */
public class SubscriptionItem {
    public String id;
}
