/*
 * Base for script pages: the constructor reads a page's name, next link and preview image sources
 * from its JSON, and subclasses decide in loadContent where the layout JSON comes from.
 * parseLayout turns that layout into PageContent by parsing each element, linking the elements,
 * and reading the first sequence and the view bounds. While parsing, the page records whether any
 * element tree contains a pano or parallax element and whether sequences are declared.
 */
package com.cyrelor.base.pages;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.playback.PageTurner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class Page {

    public final static class PageContent {

        public final LinkedList<PageElement> elements;
        public final LinkedList<SoundConfig> sequences;
        public final PageTurner firstSequence;
        public final PageBounds view;

        public PageContent(Page page, LinkedList<PageElement> elements, LinkedList<SoundConfig> sequences, PageTurner firstSequence, PageBounds view) {
            this.elements = elements;
            this.sequences = sequences;
            this.firstSequence = firstSequence;
            this.view = view;
        }

    }

    public final static class PageBounds {

        public final int width;
        public final int height;

        PageBounds(JsonNode view) {
            view.path("x").asInt();
            view.path("y").asInt();

            // A missing width or height reads as 0.
            this.width = view.path("width").asInt();
            this.height = view.path("height").asInt();
        }

    }

    /**
     * These flags start false and are only ever set to true by parseLayout, so they reflect every
     * layout parsed so far.
     */
    public boolean hasSequences;
    public boolean isPano;
    public boolean isParallax;

    public final String folder;
    public final String key;

    public final String name;
    public final String next;
    public final HashMap<String, String> previewImages;

    protected Page(String folder, String key, JsonNode page) {
        this.folder = folder;
        this.key = key;
        this.name = page.path("name").asText();
        // A missing "next" key or a JSON null gives null: the page ends its chain.
        this.next = page.path("next").textValue();

        this.hasSequences = false;
        this.isPano = false;
        this.isParallax = false;

        this.previewImages = new HashMap<>();

        // Maps each preview image key to the text of its "src"; a missing previewImages object
        // leaves the map empty.
        Iterator<Map.Entry<String, JsonNode>> images = page.path("previewImages").fields();
        while (images.hasNext()) {
            final Map.Entry<String, JsonNode> image = images.next();
            final JsonNode imageData = image.getValue();
            this.previewImages.put(image.getKey(), imageData.path("src").asText());
        }
    }

    /**
     * Visits the element and all its non-null descendants depth-first, so a pano nested anywhere
     * in a tree still sets isPano.
     */
    private void markTypes(PageElement elt) {
        String type = elt.type;
        if ("pano".equals(type)) {
            this.isPano = true;
        } else if ("parallax".equals(type)) {
            this.isParallax = true;
        }
        for (PageElement kid : elt.children) {
            if (kid != null) {
                markTypes(kid);
            }
        }
    }

    protected PageContent parseLayout(JsonNode page) throws IOException {
        final LinkedList<PageElement> elements = new LinkedList<>();
        // The same sequences list is passed to every ElementParser call, so whatever the parser
        // adds accumulates across all elements of the page.
        final LinkedList<SoundConfig> sequences = new LinkedList<>();
        final Iterator<Map.Entry<String, JsonNode>> elementEntries = page.path("elements").fields();
        while (elementEntries.hasNext()) {
            final Map.Entry<String, JsonNode> elementEntry = elementEntries.next();
            final PageElement element = ElementParser.parse(elementEntry.getKey(), elementEntry.getValue(), sequences);
            if (element != null) {
                markTypes(element);
                elements.add(element);
            }
        }
        // Called once after every element is parsed, so linking sees the complete list; elements
        // for which the parser returned null never reach it.
        PageElement.link(elements);

        // PageTurner.EMPTY is used when there is no firstSequence.
        final PageTurner firstSequence = page.hasNonNull("firstSequence") ? new PageTurner(page) : PageTurner.EMPTY;

        if (page.hasNonNull("sequences")) {
            this.hasSequences = true;
        }

        final PageBounds view = new PageBounds(page.path("view"));

        return new PageContent(this, elements, sequences, firstSequence, view);
    }

    public abstract PageContent loadContent(String folder, AssetSource assets) throws IOException;

}
