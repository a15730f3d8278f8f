/*
 * Base for touch-driven container elements; it shows a centred indicator icon until the user first
 * interacts. Except on TV devices, the constructor adds the indicator as a child and layoutChild
 * sizes it. Subclasses call fadeOutIndicator on a gesture to animate the icon away and then remove
 * it.
 */
package com.cyrelor.base.elements;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyrelor.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.pages.PageElement;

import java.io.IOException;

public abstract class InteractiveView extends ContainerView {

    /**
     * Shared by all instances; -1 marks a value not yet read, so the system short animation time
     * is looked up once.
     */
    private static int shortAnimDuration = -1;
    private android.widget.ImageView indicator;

    public InteractiveView(Context context, PageElement config, AssetSource assets, String baseUri, String pageId) throws IOException {
        super(context, config, assets, baseUri, pageId);

        if(shortAnimDuration == -1)
        {
            shortAnimDuration = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
        }

        if (Application.deviceType != Application.DeviceType.TV) {
            indicator = new android.widget.ImageView(context);
            indicator.setImageResource(R.drawable.interactivity_indicator);
            indicator.setScaleType(android.widget.ImageView.ScaleType.CENTER);
            indicator.setAdjustViewBounds(true);
            addView(indicator);
        }
    }
    
    @Override
    protected void layoutChild(View child, int w, int h) {
        if(child == indicator) {
            // The indicator is a square 20% of the width, centred and rounded to the nearest
            // pixel: with w=500 and h=300, size is 100 at offset (200, 100).
            int size = (int)(0.2 * w + 0.5);
            int offsetX = (int)((w - size) / 2.0 + 0.5);
            int offsetY = (int)((h - size) / 2.0 + 0.5);

            child.layout(offsetX, offsetY, offsetX + size, offsetY + size);
        }
        else
            super.layoutChild(child, w, h);
    }

    protected void fadeOutIndicator() {
        
        // Later calls return here at once, because the field is cleared as soon as the first fade
        // starts.
        if(indicator == null)
            return;
        
        // The view is kept in a local because the field is nulled below, yet the listener must
        // still remove this view when the fade ends.
        final View v = indicator;
        AlphaAnimation animation = new AlphaAnimation(1,0);
        animation.setDuration(shortAnimDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                removeView(v);
            }
        });

        indicator.startAnimation(animation);
        indicator = null;
    }
}
