/*
 * Creates a drawer-flagged BrowseFragment from the stored kind, source and label, but only for the
 * kinds "collection" and "category"; any other kind returns null.
 */
package com.cyrelor.reader.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.BrowseFragment;

public final class ContentScreenFactory extends ScreenFactory {

    private final String kind;
    private final String source;
    private final String label;

    public ContentScreenFactory(String kind, String source, String label) {
        this.kind = kind;
        this.source = source;
        this.label = label;
    }

    @Override
    public Fragment createFragment(Context context) {
        // A null kind throws NullPointerException here, because a String switch calls hashCode on
        // it.
        switch (this.kind) {
            case "collection":
            case "category":
                return BrowseFragment.newInstance(this.source, this.kind, this.label, Boolean.valueOf(true));
        }
        return null;
    }
}
