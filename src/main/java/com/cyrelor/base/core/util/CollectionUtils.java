/*
 * Null-safe list helpers: emptyIfNull hands back the caller's own list, while toList always builds
 * a fresh one.
 */
package com.cyrelor.base.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Null-safe helpers for lists. */
public class CollectionUtils {

    /**
     * A null list gives a shared immutable empty list, so callers must not add to the result.
     */
    public static <T> List<T> emptyIfNull(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }

    /** A copy of the collection as a list; empty for null. */
    public static <T> List<T> toList(Collection<T> collection) {
        return collection != null ? new ArrayList<>(collection) : new ArrayList<T>();
    }
}
