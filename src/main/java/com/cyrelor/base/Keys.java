/*
 * Holds one static string constant, receiptKey, in a final class.
 */
package com.cyrelor.base;

/**
 * Keys the app checks with. No key ships: receiptKey is empty, so every server receipt is refused.
 */
public final class Keys {
    public static final String receiptKey = "";
}
