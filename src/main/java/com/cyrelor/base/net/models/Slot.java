/*
 * Holds one cover of a row: its width fraction, the ratio it stores in the field the superclass
 * declares, and the item, which stays null in layout patterns.
 */
package com.cyrelor.base.net.models;

/**
 * One cover in a row: its {@code width} as a fraction of the row's width and the item it shows. In a
 * LayoutDetail the item is null: the slots there are the pattern that a section's items fill in turn.
 */
public class Slot extends AbstractSlot {
    public float width;
    public Item item;

    public Slot(float width, float ratio, Item item) {
        this.width = width;
        this.ratio = ratio;
        this.item = item;
    }
}
