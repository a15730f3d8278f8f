/*
 * An immutable value object: the four values are set once in the constructor and only read back,
 * with no checks or conversions on the way in, so a changed toolbar needs a new BrowseHeader.
 */
package com.cyrelor.reader;

/**
 * What a drawer screen's toolbar shows: its menu (-1 for none), the debug menu, its title, and
 * whether the drawer can be opened (otherwise an up arrow shows).
 */
public class BrowseHeader {
    private final int menuResId;
    private final int debugMenuResId;
    private final String title;
    private final Boolean drawerEnabled;

    public BrowseHeader(int menuResId, int debugMenuResId, String title, Boolean drawerEnabled) {
        this.menuResId = menuResId;
        this.debugMenuResId = debugMenuResId;
        this.title = title;
        this.drawerEnabled = drawerEnabled;
    }

    public String getTitle() {
        return title;
    }

    public int getMenuResId() {
        return menuResId;
    }

    public int getDebugMenuResId() {
        return debugMenuResId;
    }

    public boolean isDrawerEnabled() {
        return drawerEnabled;
    }
}
