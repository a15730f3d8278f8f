/*
 * Screen factory that returns a new SettingsFragment on every call and ignores the context.
 */
package com.cyrelor.reader.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.fragments.SettingsFragment;

public class ListScreenFactory extends ScreenFactory {

    @Override
    public Fragment createFragment(Context context) {
        return new SettingsFragment();
    }

}
