/*
 * Holds what ElementParser reads for an image element, with fit, frame and frame-set settings as
 * small mutable holders; the parser always creates fit and offset but leaves frameSet null unless
 * the JSON has one.
 */
package com.cyrelor.base.pages;

import java.util.LinkedList;
import java.util.List;

/**
 * An "image" element: one picture (with an optional mask picture whose red channel becomes its
 * alpha) or a sprite of frames, placed by fit mode, alignment and offset.
 */
public class ElementSpec extends PageElement {

    public static class FitSpec {
        public String mode;
        public float scale;
    }

    public static class FrameSpec {
        public String uri;
        /**
         * How long the frame is shown, in milliseconds.
         */
        public float duration;
    }

    public static class FrameSetSpec {
        /**
         * The loop count as read: -1 repeats for ever, and a missing value reads as 0.
         */
        public int loop;
        public List<FrameSpec> frames = new LinkedList<>();
    }

    public String imageUri;
    public String maskUri;
    public String altImageUri;
    public String altMaskUri;
    public String alignment;
    public FitSpec fit;
    public Offset offset;
    public FrameSetSpec frameSet;
}
