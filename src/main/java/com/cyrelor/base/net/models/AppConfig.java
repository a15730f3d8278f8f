/*
 * Plain Gson target: fields left out of the server's json stay null, or 0 for the version codes.
 */
package com.cyrelor.base.net.models;

import java.util.List;
import java.util.Map;

/**
 * The configuration the server sends at start: experiment overrides, SKU overrides and prefixes, drawer
 * extras, onboarding notifications and the lowest and latest app versions (build numbers).
 */
public class AppConfig {
    public Map<String, String> experimentOverrides;
    public Sku sku;
    /**
     * Navigation and Onboarding are nested objects in the same json.
     */
    public Navigation navigation;
    public Onboarding onboarding;
    public int minVersionCode;
    public int latestVersionCode;

    /** SKU rewrites: {@code override} maps an item SKU to a store SKU; {@code prefix} lists preferred prefixes. */
    public static class Sku {
        public Map<String, String> override;
        public List<String> prefix;
    }
}
