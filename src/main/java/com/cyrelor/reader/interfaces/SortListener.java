/*
 * MyBooksFragment implements it and restarts its loader for sort types 0 to 4.
 */
package com.cyrelor.reader.interfaces;

/**
 * Told the sort order picked in a sort sheet.
 */
public interface SortListener {
    void onSortChanged(int sort);
}
