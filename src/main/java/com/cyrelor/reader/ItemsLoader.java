/*
 * Loader of CollectionResult values that does no work of its own when started; results are pushed
 * in through showError or showCollection, which wrap them with BrowseResultFactory. It also
 * defines the row types that list adapters render: section headers and groups of slots.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.reader.R;
import com.cyrelor.base.loader.HandlerLoader;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;

import java.util.LinkedList;

public class ItemsLoader extends HandlerLoader<BrowseResultFactory.CollectionResult> {

    public ItemsLoader(final Context context) {
        super(context);
    }

    /**
     * Nothing is loaded here, so a result arrives only when showError or showCollection is called.
     */
    @Override
    protected void startLoad() {

    }

    protected void showError(final Throwable error) {
        deliverResult(new BrowseResultFactory.CollectionResult(error));
    }

    protected void showCollection(final Collection collection, final boolean bundlesEnabled) {
        deliverResult(BrowseResultFactory.createResult(collection, bundlesEnabled));
    }

    public static final class SectionHeader implements Row {
        public final boolean expanded;
        public final int itemCount;

        /**
         * itemCount is taken from category.objects when the header is built, so later changes to
         * the category do not show up in it.
         */
        public SectionHeader(final Category category, boolean expanded) {
            title = category.name;
            itemCount = category.objects.size();
            this.expanded = expanded;
        }

        public final String title;

        @Override
        public int getLayoutRes() {
            return R.layout.view_section_header;
        }
    }

    /**
     * A row that is itself a linked list of slots, rendered with the grouping layout.
     */
    public static final class SlotGroup extends LinkedList<AbstractSlot> implements Row {
        @Override
        public int getLayoutRes() {
            return R.layout.view_grouping;
        }
    }

    /**
     * Each row type names the layout resource that is inflated for it.
     */
    public interface Row {
        int getLayoutRes();
    }

}
