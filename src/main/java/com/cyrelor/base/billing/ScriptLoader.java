/*
 * Loads a script index from an AssetSource in the background and exposes it as ContentState.
 * loadInBackground runs parse, which reads the index JSON with Jackson and builds one Page and one
 * Tracker per entry under "pages". It then derives forward and backward page links. Pages whose
 * entry has "src" load their layout from a separate asset, and the rest carry it inline. The links
 * are walked from the first page to decide whether all pages form one ordered chain, and failures
 * are recorded rather than thrown, so callers check getError after loading.
 */
package com.cyrelor.base.billing;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.ContentState;
import com.cyrelor.base.loader.ResultLoader;
import com.cyrelor.base.pages.Page;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class ScriptLoader extends ResultLoader implements ContentState {
    /**
     * True only when following next links from firstPage visits exactly as many pages as the
     * script holds; it stays false if parsing fails before that check.
     */
    private boolean ordered;

    /**
     * Page whose layout sits in its own index entry; the node is kept and parsed again on every
     * loadContent call.
     */
    private static final class InlinePage extends Page {
        private final JsonNode elements;

        public InlinePage(String folder, String key, JsonNode page) throws IOException {
            super(folder, key, page);
            this.elements = page;
        }

        @Override
        public PageContent loadContent(String folder, AssetSource assets) throws IOException {
            return parseLayout(this.elements);
        }
    }

    /**
     * Page whose layout lives in a separate asset named by "src", opened from the given folder
     * only when content is requested.
     */
    private static final class SplitPage extends Page {
        private final String src;

        public SplitPage(String folder, String key, JsonNode page) {
            super(folder, key, page);

            this.src = page.path("src").asText();
        }

        @Override
        public PageContent loadContent(String folder, AssetSource assets) {
            // Stays null when opening or parsing the asset throws an IOException, so callers
            // receive null content instead of an exception.
            PageContent content = null;
            try {
                InputStream stream = assets.openAsset(folder, this.src);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode page = mapper.readTree(stream);

                content = parseLayout(page);
            } catch (IOException e) {
                Log.e("ScriptLoader", "Parse SplitPage failed: " + e.getMessage());

            }
            return content;
        }
    }

    private final String path;
    private final AssetSource source;

    private String scriptId = null;
    private String firstPage = null;
    private String lastPage = null;

    private HashMap<String, Page> pages = null;
    private HashMap<String, Tracker> pageRefs = null;
    private HashMap<String, String> previousPages = null;
    private HashMap<String, String> nextPages = null;
    private ArrayList<String> pageOrder = null;

    private Throwable error = null;

    public ScriptLoader(final Context context, final String path, final AssetSource source) {
        super(context);

        this.path = path;
        this.source = source;
    }

    /**
     * Each map field is assigned before it is filled, so if a later step throws, the getters
     * return the partly built state while getError reports the cause.
     */
    private void parse() throws IOException {

        final InputStream stream = this.source.openIndexStream(this.path);
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode script = mapper.readTree(stream);

        this.scriptId = script.path("id").asText();
        // A size such as "1024x768" splits into "1024" and "768"; a value without an "x" or with
        // non-numeric parts throws, and loadScript records that as the error.
        final String[] size_split = script.path("size").asText().split("x");
        final int width = Integer.parseInt(size_split[0]);
        final int height = Integer.parseInt(size_split[1]);
        this.firstPage = script.path("firstPage").asText();

        final HashMap<String, Page> pages = this.pages = new HashMap<>();
        final HashMap<String, Tracker> pageRefs = this.pageRefs = new HashMap<>();
        final HashMap<String, String> nextPages = this.nextPages = new HashMap<>();

        Iterator<Map.Entry<String, JsonNode>> pageEntries = script.path("pages").fields();
        while (pageEntries.hasNext()) {
            final Map.Entry<String, JsonNode> pageEntry = pageEntries.next();

            final String pageKey = pageEntry.getKey();
            final JsonNode pageData = pageEntry.getValue();

            Page page;
            if (pageData.has("src")) {
                page = new SplitPage(this.path, pageKey, pageData);
            } else {
                page = new InlinePage(this.path, pageKey, pageData);
            }
            pages.put(pageKey, page);

            // Pages without a next link get no entry, so nextPages holds only pages that continue
            // a chain.
            String next = page.next;
            if (next != null) {
                nextPages.put(pageKey, next);
            }

            pageRefs.put(pageKey, new Tracker(pageKey, page.previewImages));
        }

        // Build previous pages
        final HashMap<String, String> previousPages = this.previousPages = new HashMap<>();
        final HashSet<String> repeats = new HashSet<>();
        // Inverts nextPages. When two pages share a target, for example A and B both pointing to
        // C, the second sighting marks C as repeated.
        for (Map.Entry<String, String> entry : nextPages.entrySet()) {
            final String next = entry.getValue();
            if (previousPages.containsKey(next)) {
                repeats.add(next);
            }
            previousPages.put(next, entry.getKey());
        }

        // Remove all keys that are in the repeats set to make the mapping one-to-one.
        for (String pageKey : repeats) {
            // In that example C ends up with no previous page at all, rather than an arbitrary one
            // of A and B.
            previousPages.remove(pageKey);
        }

        String current = this.firstPage;
        int chainLength = 0;

        for (; current != null; current = nextPages.get(current)) {
            this.lastPage = current;
            chainLength += 1;
        }

        // Example: five pages linked A→B→C and D→E, starting at A, give a chain length of 3, so
        // the script is unordered and lastPage is reset to null; pageOrder is built only in the
        // ordered case and otherwise stays null.
        this.ordered = (chainLength == pages.size());
        if (this.ordered == false) {
            this.lastPage = null;
        } else {
            this.pageOrder = new ArrayList<>();

            current = this.firstPage;
            while (current != null) {
                this.pageOrder.add(current);
                current = nextPages.get(current);
            }
        }
    }

    /**
     * Returns the loader itself even after a failure; the outcome is read through getError and the
     * getters.
     */
    @Override
    public Object loadInBackground() {
        loadScript();
        return this;
    }


    @Override
    public Throwable getError() {
        return this.error;
    }

    @Override
    public HashMap<String, String> getPreviousPages() {
        return this.previousPages;
    }

    @Override
    public String getLastPage() {
        return lastPage;
    }

    @Override
    public HashMap<String, Page> getPages() {
        return this.pages;
    }

    @Override
    public HashMap<String, String> getNextPages() {
        return this.nextPages;
    }

    @Override
    public String getScriptId() {
        return this.scriptId;
    }

    @Override
    public HashMap<String, Tracker> getTrackers() {
        return this.pageRefs;
    }

    @Override
    public ArrayList<String> getPageOrder() {
        return this.pageOrder;
    }

    @Override
    public String getFirstPage() {
        return this.firstPage;
    }

    @Override
    public boolean isOrdered() {
        return ordered;
    }

    /**
     * Catches every Throwable from parse, including bad size values, logs it and stores it in
     * error, then returns this in both cases.
     */
    public ContentState loadScript() {
        try {
            parse();
        } catch (Throwable t) {
            Log.e("ScriptLoader", "onStartLoading: script load failed", t);
            this.error = t;
        }
        return this;
    }

}
