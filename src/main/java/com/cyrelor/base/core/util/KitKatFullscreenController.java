/*
 * Hides and shows the system bars in immersive mode by setting system UI flags on every view,
 * hiding or showing the action bar and sliding the content view. isVisible reads the flags of the
 * first visible view; hide and show act only when that state differs, and return whether they
 * acted.
 */
package com.cyrelor.base.core.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatFullscreenController extends FullscreenController {
    private final long animationDuration;

    private boolean autoHideEnabled = true;
    /**
     * Captured on the first animation and reused, so the slide distance stays fixed even after the
     * view becomes GONE.
     */
    private int contentHeight;

    protected KitKatFullscreenController(AppCompatActivity activity, View[] views, View contentView) {
        super(activity, views, contentView);
        this.animationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public final void suspendAutoHide() {
        autoHideEnabled = false;
    }

    @Override
    public final void resumeAutoHide() {
        if (!autoHideEnabled) {
            if (isVisible()) {
                show();
            } else {
                hide();
            }
        }
        autoHideEnabled = true;
    }

    @Override
    public boolean isVisible() {
        // The bars count as hidden only when immersive, fullscreen and hide-navigation are all set
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE) {
                return (view.getSystemUiVisibility() & 0x806) != 0x806;
            }
        }
        // With no visible view, or an empty array, the bars count as visible, so hide proceeds and
        // show does nothing.
        return true;
    }

    @Override
    public final boolean hide() {
        if (isVisible()) {
            for (View view : views) {
                // The LAYOUT_ flags lay content out as if the bars were absent, so toggling the
                // bars does not resize it; show keeps those and drops only the hiding flags.
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
            androidx.appcompat.app.ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
            animateBars(false);
            return true;
        }
        return false;
    }

    @Override
    public final boolean show() {
        if (!isVisible()) {
            for (View view : views) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            androidx.appcompat.app.ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.show();
            }
            animateBars(true);
            return true;
        }
        return false;
    }

    public final void animateBars(boolean visible) {
        if (contentView == null) {
            return;
        }

        // Read only while still 0, so a view that reports 0 before layout is measured again on the
        // next call.
        if (contentHeight == 0) {
            contentHeight = contentView.getHeight();
        }
        if (visible) {
            // Showing jumps the view down by contentHeight, makes it visible and slides it up to
            // 0; hiding slides it down and sets GONE only in the end action, so it stays visible
            // while moving.
            contentView.setTranslationY(contentHeight);
            contentView.setVisibility(View.VISIBLE);
            contentView.animate().translationY(0).setDuration(animationDuration);
        } else {
            contentView
                    .animate()
                    .translationY(contentHeight)
                    .setDuration(this.animationDuration)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            contentView.setVisibility(View.GONE);
                        }
                    });
        }
    }
}
