/*
 * Plain data read from json; slots and carousel may each be null when absent, and the constructor
 * stores them as given.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * How a section is laid out in one orientation: the {@code slots} of a row, repeated until the
 * section's items are placed; with a {@code carousel}, the items page through one carousel row instead.
 */
public class LayoutDetail {
    public List<Slot> slots;
    public CarouselSlot carousel;

    public LayoutDetail(List<Slot> slots, CarouselSlot carousel) {
        this.slots = slots;
        this.carousel = carousel;
    }
}
