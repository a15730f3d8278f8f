/*
 * Builds a BrowseFragment for the fixed "development" source and "collection" kind, titled with
 * the constructor's string and flagged as opened from the drawer.
 */
package com.cyrelor.reader.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.BrowseFragment;

public final class CollectionScreenFactory extends ScreenFactory {

    private final String title;

    public CollectionScreenFactory(String title) {
        this.title = title;
    }

    @Override
    public Fragment createFragment(Context context) {
        String source = "development";
        String kind = "collection";
        boolean fromDrawer = true;
        return BrowseFragment.newInstance(source, kind, this.title, Boolean.valueOf(fromDrawer));
    }

}
