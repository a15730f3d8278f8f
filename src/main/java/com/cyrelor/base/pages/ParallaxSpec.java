/*
 * Holds a parallax element's layers and depths, both set by ElementParser after its children are
 * parsed; elements is the children list itself.
 */
package com.cyrelor.base.pages;

import java.util.List;

/**
 * A "parallax" element: its layers (its children) and how far each moves, as a fraction of the
 * largest offset.
 */
public class ParallaxSpec extends PageElement {
    public List<PageElement> elements;
    public float[] depths;
    public float maxOffsetX;
    public float maxOffsetY;
}
