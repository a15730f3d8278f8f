/*
 * Adapts a Drawable to a host View. The view forwards its measured size, drawable state and draw
 * calls, and any invalidation the drawable requests redraws the whole view.
 */
package com.cyrelor.base.views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Manages a {@link android.graphics.drawable.Drawable} to enable it to be
 * managed as part of a {@link android.view.View}.
 */
public class ViewDrawableCallback implements Drawable.Callback {
    private final View view;
    private final Drawable drawable;

    public ViewDrawableCallback(View view, Drawable drawable) {
        this.view = view;
        this.drawable = drawable;
        // Registering as the callback lets invalidateDrawable reach the view, and
        // setWillNotDraw(false) makes the view's draw run so drawTo gets called.
        drawable.setCallback(this);
        view.setWillNotDraw(false);
    }

    public void setBounds(int width, int height) {
        drawable.setBounds(0, 0, width, height);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        view.invalidate();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // scheduling is not supported
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
    }

    public void applyState(int[] state) { drawable.setState(state); }

    public void jumpToCurrent() { drawable.jumpToCurrentState(); }

    public void drawTo(Canvas canvas) { drawable.draw(canvas); }
}
