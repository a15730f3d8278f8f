/*
 * Holds one page sound as ElementParser reads it; id is the element key, and volume defaults to 1.
 */
package com.cyrelor.base.pages;

/**
 * A "sound" element of a page: the file played, its volume, its pan and how often it repeats
 * (-1 for ever).
 */
public class SoundConfig {
    public String id;
    public String path;
    public float volume;
    public float pan;
    public int loopCount;
}
