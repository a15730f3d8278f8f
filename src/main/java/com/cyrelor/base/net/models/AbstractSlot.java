/*
 * Base of the row slot types; CarouselSlot extends it with width and items.
 */
package com.cyrelor.base.net.models;

/**
 * A place in a row of the store: its height to width {@code ratio} (0.5625 for 16:9) and its overlay
 * style ("none" hides the names over the cover).
 */
public abstract class AbstractSlot {
    public float ratio;
    public String overlay;
}
