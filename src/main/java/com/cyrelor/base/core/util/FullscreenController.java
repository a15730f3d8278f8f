/*
 * Abstract base for hiding and showing the system bars over a set of views, with an optional
 * animated content view. create always returns the KitKat implementation, whatever the device's
 * API level.
 */
package com.cyrelor.base.core.util;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class FullscreenController {
    protected final AppCompatActivity activity;
    protected final View contentView;
    /**
     * Subclasses set system UI flags on each of these views together.
     */
    protected final View[] views;

    protected FullscreenController(AppCompatActivity activity, View[] views, View contentView) {
        this.activity = activity;
        this.views = views;
        this.contentView = contentView;
    }

    public static FullscreenController create(AppCompatActivity activity, View[] views, View contentView) {
        return new KitKatFullscreenController(activity, views, contentView);
    }

    public abstract void suspendAutoHide();

    public abstract void resumeAutoHide();

    public abstract boolean isVisible();

    public abstract boolean hide();

    public abstract boolean show();
}
