/*
 * Ratio and overlay come from AbstractSlot; width and items are its own.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * A row that pages through several items, each cover {@code width} pixels wide.
 */
public class CarouselSlot extends AbstractSlot {
    public int width;
    public List<Item> items;
}
