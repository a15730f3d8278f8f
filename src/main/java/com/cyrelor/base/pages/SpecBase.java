/*
 * Holds the type string that all parsed page elements share.
 */
package com.cyrelor.base.pages;

/**
 * What every parsed script element has: its type ("container", "image", "parallax", "pano").
 */
public class SpecBase {
    public String type;
}
