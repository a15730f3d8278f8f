/*
 * Gson fills both fields from json; either may be null when the server omits it.
 */
package com.cyrelor.base.net.models;

/**
 * A section's layout in portrait and in landscape.
 */
public class Layout {
    public LayoutDetail portrait;
    public LayoutDetail landscape;

    public Layout(LayoutDetail portrait, LayoutDetail landscape) {
        this.portrait = portrait;
        this.landscape = landscape;
    }
}
