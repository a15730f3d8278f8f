/*
 * Defines the mutable tree that ElementParser builds: each node carries its own layout, style and
 * transform holders plus its child nodes. A mask is kept out of the children in a Link until link
 * moves the mask element into the sibling list beside the element it masks, so link has to run
 * over the top-level list after parsing.
 */
package com.cyrelor.base.pages;

import java.util.LinkedList;
import java.util.List;

/**
 * One element of a page's layout, as ElementParser reads it from the script: its geometry (margins
 * inside its parent), look, transform, action and children.
 */
public class PageElement extends SpecBase {

    public static class Offset {
        public float x;
        public float y;
    }

    public static class Rotation {
        public float angle;
    }

    public static class Geometry {
        public float left;
        public float top;
        public float right;
        public float bottom;
    }

    public static class Stop {
        public int color;
        public float offset;
    }

    public static class Gradient {
        public String type;
        public List<Stop> stops = new LinkedList<>();
        public Offset start;
        public Offset end;
    }

    public static class Border {
        public float width;
        public int color;
        public float cornerRadius;
        public Gradient gradient;
    }

    public static class Fill {
        public int color;
        public Gradient gradient;
    }

    /**
     * The mask of an element: the element drawn only as its mask, and its id once link placed it.
     */
    public static class Link {
        /**
         * Null until link runs; link checks it so that each mask is placed only once, even if link
         * is called again.
         */
        public String targetId;
        /**
         * The parsed mask element, which ElementParser does not add to children.
         */
        final PageElement target;

        Link(PageElement target) {
            this.target = target;
        }
    }

    public String id;
    public String name;
    /**
     * Never null; ElementParser appends the parsed children in JSON order.
     */
    public List<PageElement> children = new LinkedList<>();
    public String contentDescription;
    public float alpha;
    public String action;
    public int highlightColor;
    public Border border;
    public Fill fill;
    public Offset scale;
    public Rotation rotation;
    public Offset translation;
    public Geometry geometry;
    public Link mask;

    /**
     * Puts each mask element right after the element it masks, among the same siblings, and names
     * it in the mask, so that the views pair them.
     */
    public static void link(List<PageElement> elements) {
        // size() is read again on every pass, so the mask just inserted at i + 1 is visited next
        // and its own children and mask are linked too. Example: [A with mask M, B] becomes [A, M,
        // B], and A.mask.targetId is set to M's id.
        for (int i = 0; i < elements.size(); i++) {
            PageElement element = elements.get(i);
            // Children are linked first, so masks are placed at every depth of the tree.
            link(element.children);
            if (element.mask != null && element.mask.targetId == null) {
                element.mask.targetId = element.mask.target.id;
                elements.add(i + 1, element.mask.target);
            }
        }
    }
}
