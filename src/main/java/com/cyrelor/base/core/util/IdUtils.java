/*
 * Gives the same result as StringUtils.encode, which it calls with the id.
 */
package com.cyrelor.base.core.util;

/** Ids in the form the subscription store keeps them. */
public class IdUtils {

    public static String sanitize(String id) {
        return StringUtils.encode(id);
    }
}
