package com.cyrelor.reader.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * A factory for creating new Fragments for a new Screen using the
 * factory method pattern.
 * <p>
 * The ScreenFactory is meant to be a simple and extensible way to create
 * a Fragment. The factory should have knowledge on how to construct properly
 * the subtype of Fragment it is creating.
 * </p>
 */
public abstract class ScreenFactory {
    /**
     * The factory method for creating a new screen.
     * @param context The context.
     * @return The Fragment for the screen, or null.
     */
    public abstract Fragment createFragment(Context context);

}
