/*
 * Lets a screen ask the activity that hosts it to switch to a browse screen with the given id,
 * type and title.
 */
package com.cyrelor.base.user;

/**
 * The activity holding the navigation drawer, as its screens see it: it can show a browse screen
 * (a null id shows its default one).
 */
public interface DrawerHost {
    void showBrowseFragment(String browseId, String browseType, String toolbarTitle, Boolean isFromDrawer);
}
