/*
 * Two independent helpers: a separator join, and the URL-safe Base64 id form that IdUtils also
 * uses.
 */
package com.cyrelor.base.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** String helpers: joining lists and the stored form of ids. */
public class StringUtils {

    /** The parts joined with the separator; null for an empty list. */
    public static String join(List<String> parts, char separator) {
        if (parts.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // The separator goes in before each part once the built text is non-empty, so
            // ["a","b"] with ',' gives "a,b".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /** The form in which ids are stored (preferences, database): URL-safe Base64 of the id. */
    public static String encode(String id) {
        // With no padding or line breaks, "ab" becomes "YWI" rather than "YWI=", and "-" and "_"
        // replace "+" and "/"; id must be non-null.
        return Base64.encodeToString(id.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
