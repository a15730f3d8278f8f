package com.cyrelor.reader.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.BrowseFragment;

public final class CollectionScreenFactory extends ScreenFactory {

    private final String collectionId;

    public CollectionScreenFactory(String collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public Fragment createFragment(Context context) {
        String source = "development";
        String kind = "collection";
        boolean hideSku = true;
        Fragment fragment = BrowseFragment.newInstance(source, kind, this.collectionId, Boolean.valueOf(hideSku));
        return fragment;
    }

}
