/*
 * Builds CollectionResult and BundleResult values whose constructors call rows twice, so both
 * orientations are laid out up front and a rotation needs no reload. rows walks each section and
 * drops filtered items, then adds an optional header. It picks the orientation's layout or
 * DEFAULT_LAYOUT and emits either one carousel group or a run of slot groups that repeat the
 * layout's slot pattern.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.text.TextUtils;

import com.cyrelor.base.ItemController;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Slot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns a collection or a bundle into the rows of a list, once for portrait and once for landscape:
 * for each section a header, then its items placed in the slots of its layout, row by row.
 */
public class BrowseResultFactory {

    /** Three covers a row, for a section that has no layout of its own. */
    private static final LayoutDetail DEFAULT_LAYOUT = new LayoutDetail(Arrays.asList(
            new Slot(1 / 3f, 1.5f, null), new Slot(1 / 3f, 1.5f, null), new Slot(1 / 3f, 1.5f, null)), null);

    public static class CollectionResult {
        public final Throwable error;
        public final Item item;
        public final LinkedList<ItemsLoader.Row> portraitRows;
        public final LinkedList<ItemsLoader.Row> landscapeRows;

        /**
         * With no item both row lists come out empty, so an error result can still be handed to an
         * adapter.
         */
        public CollectionResult(Throwable error) {
            this(error, null, false);
        }

        CollectionResult(Throwable error, ItemBundle item, boolean bundlesEnabled) {
            this.error = error;
            this.item = item;
            portraitRows = rows(item, true, bundlesEnabled);
            landscapeRows = rows(item, false, bundlesEnabled);
        }
    }

    /** A bundle's rows, with the controller that tracks its purchase. */
    public static class BundleResult extends CollectionResult {
        public final ItemBundle bundle;
        public final ItemController itemController;

        BundleResult(ItemBundle bundle) {
            // Passes true for bundlesEnabled, so a bundle's own result keeps items of type
            // "bundle".
            super(null, bundle, true);
            this.bundle = bundle;
            itemController = new ItemController(bundle);
        }
    }

    public static CollectionResult create(Context context, boolean bundlesEnabled, ItemBundle bundle, boolean isBundle) {
        // With isBundle set, the bundlesEnabled argument is not used, since BundleResult always
        // keeps bundle items.
        return isBundle ? new BundleResult(bundle) : new CollectionResult(null, bundle, bundlesEnabled);
    }

    /** Without bundlesEnabled, items of type "bundle" are left out. A null collection gives no rows. */
    public static CollectionResult createResult(Collection collection, boolean bundlesEnabled) {
        return new CollectionResult(null, collection, bundlesEnabled);
    }

    private static LinkedList<ItemsLoader.Row> rows(ItemBundle bundle, boolean portrait, boolean bundlesEnabled) {
        LinkedList<ItemsLoader.Row> rows = new LinkedList<>();
        if (bundle == null || bundle.sections == null) {
            return rows;
        }
        for (Category section : bundle.sections) {
            List<Item> items = new ArrayList<>();
            for (Item item : CollectionUtils.emptyIfNull(section.objects)) {
                if (bundlesEnabled || !"bundle".equals(item.type)) {
                    items.add(item);
                }
            }
            // Checked after filtering, so a section whose items were all bundles adds no header
            // either.
            if (items.isEmpty()) {
                continue;
            }
            if (!TextUtils.isEmpty(section.name)) {
                rows.add(new ItemsLoader.SectionHeader(section, true));
            }

            // Falls back to DEFAULT_LAYOUT when the section has no layout or none for this
            // orientation; for example, a layout with only a portrait part gives landscape three
            // covers a row.
            LayoutDetail detail = section.layout == null ? null
                    : portrait ? section.layout.portrait : section.layout.landscape;
            if (detail == null) {
                detail = DEFAULT_LAYOUT;
            }

            if (detail.carousel != null) {
                // one row that pages through all the items
                CarouselSlot carousel = new CarouselSlot();
                carousel.ratio = detail.carousel.ratio;
                carousel.overlay = detail.carousel.overlay;
                carousel.width = detail.carousel.width;
                // The carousel holds the filtered list itself, not a copy.
                carousel.items = items;
                ItemsLoader.SlotGroup group = new ItemsLoader.SlotGroup();
                group.add(carousel);
                rows.add(group);
            } else {
                // the slots are a pattern that the items fill in turn, a new row each time it restarts
                ItemsLoader.SlotGroup group = null;
                int count = detail.slots.size();
                for (int i = 0; i < items.size(); i++) {
                    if (i % count == 0) {
                        group = new ItemsLoader.SlotGroup();
                        rows.add(group);
                    }
                    Slot pattern = detail.slots.get(i % count);
                    // Example with 7 items and 3 pattern slots: i 0, 3 and 6 start groups, giving
                    // rows of 3, 3 and 1, and item 6 takes slot 6 % 3 = 0. Only new Slot copies
                    // are added, so the pattern slots, including the shared DEFAULT_LAYOUT, stay
                    // without items.
                    Slot slot = new Slot(pattern.width, pattern.ratio, items.get(i));
                    // overlay is copied on its own because the constructor takes only width, ratio
                    // and item.
                    slot.overlay = pattern.overlay;
                    group.add(slot);
                }
            }
        }
        return rows;
    }
}
