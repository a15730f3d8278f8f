/*
 * Builds a drawer-flagged BrowseFragment whose source and kind come from the application
 * properties at call time. Its label is the drawer_store string, which is why the context is
 * needed.
 */
package com.cyrelor.reader.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.reader.BrowseFragment;

public final class StoreScreenFactory extends ScreenFactory {

    @Override
    public Fragment createFragment(Context context) {
        String source = Application.properties.getStoreSource();
        String kind = Application.properties.getStoreKind();
        String label = context.getString(R.string.drawer_store);
        boolean fromDrawer = true;
        return BrowseFragment.newInstance(source, kind, label, Boolean.valueOf(fromDrawer));
    }

}
