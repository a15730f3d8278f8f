/*
 * Screen factory that returns a new MyBooksFragment on every call and ignores the context.
 */
package com.cyrelor.reader.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.MyBooksFragment;

public final class HomeScreenFactory extends ScreenFactory {

    @Override
    public Fragment createFragment(Context context) {
        return new MyBooksFragment();
    }

}
