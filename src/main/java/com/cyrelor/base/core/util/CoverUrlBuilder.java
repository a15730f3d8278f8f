/*
 * Scans every cover once and keeps the best entry seen so far. A ratio difference within 0.01 of
 * the best counts as a tie, and ties are broken by width.
 */
package com.cyrelor.base.core.util;

import java.util.Map;

/**
 * Picks a cover url from an item's covers, keyed "WxH" (pixels): the one whose aspect ratio is
 * nearest the wanted ratio, and of those the narrowest at least the wanted width (else the widest).
 */
public class CoverUrlBuilder {

    public static String buildUrl(Map<String, String> covers, double ratio, double width) {
        if (covers == null) {
            return null;
        }
        String best = null;
        double bestDiff = 0, bestWidth = 0;
        for (Map.Entry<String, String> entry : covers.entrySet()) {
            // A key such as "640x360" splits into two numbers; keys without exactly one "x", or
            // with parts that are not numbers, are skipped.
            String[] size = entry.getKey().split("x");
            if (size.length != 2) {
                continue;
            }
            double w, h;
            try {
                w = Double.parseDouble(size[0]);
                h = Double.parseDouble(size[1]);
            } catch (NumberFormatException e) {
                continue;
            }
            // For 640x360 and a ratio of 1.5, diff is |1.778 − 1.5| ≈ 0.278.
            double diff = Math.abs(w / h - ratio);
            boolean better;
            if (best == null || diff < bestDiff - 0.01) {
                better = true;
            } else if (diff > bestDiff + 0.01) {
                better = false;
            } else if (bestWidth >= width) {
                better = w >= width && w < bestWidth;
            } else {
                better = w > bestWidth;
            }
            if (better) {
                best = entry.getValue();
                bestDiff = diff;
                bestWidth = w;
            }
        }
        // If no key parsed, the first value in the map's iteration order is returned; an empty map
        // gives null.
        return best != null || covers.isEmpty() ? best : covers.values().iterator().next();
    }
}
