/*
 * A single callback through which a filter sheet reports the chosen int mode.
 */
package com.cyrelor.reader.menu;

/**
 * Receives the filter chosen in a filter sheet: 0 all, 1 owned, 2 on device.
 */
public interface FilterListener {
    void applyFilter(int filterMode);
}
