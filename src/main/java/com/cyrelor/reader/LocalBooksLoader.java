/*
 * Holds one sort type for its lifetime; loadInBackground builds the device works into a collection
 * with CollectionBuilder and turns it into rows.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.loader.ResultLoader;

/**
 * Returns the works on the device, series and single issues in their own sections, sorted
 * ascending (0) or descending (1).
 */
public class LocalBooksLoader extends ResultLoader<BrowseResultFactory.CollectionResult> {

    private final int sortType;

    public LocalBooksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    public BrowseResultFactory.CollectionResult loadInBackground() {
        // bundlesEnabled is true, so items of type "bundle" stay in the rows.
        return BrowseResultFactory.createResult(CollectionBuilder.buildMyBooksCollection(
                WorkContentStore.getInstance().getWorksOnDevice(), getContext(), sortType), true);
    }
}
