/*
 * Shows a work's preview images in a HorizontalImageViewer, with an optional separator. bind()
 * clears the previous images, looks up the child views on first use, and then hands over the
 * work's preview image maps and the click listener.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;

/**
 * WorkPreviewView shows the preview images of a work
 */
public class WorkPreviewView extends LinearLayout {
    private HorizontalImageViewer imageViewer;
    private View separator;

    // screen density
    private static float sDensity = -1f;

    public WorkPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (sDensity == -1f)
            sDensity = getResources().getDisplayMetrics().density;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(final Work work, final HorizontalImageViewer.OnCoverClickListener onCoverClickListener) {
        // Clearing first stops images from a previously bound work staying on screen when bind
        // runs again.
        clear();

        if (imageViewer == null) {
            imageViewer = (HorizontalImageViewer)findViewById(R.id.image_viewer);
            separator = findViewById(R.id.separator);
        }

        imageViewer.setImages(work.getPreviewImagesAsImageMapList(), 3, onCoverClickListener);
    }

    public void clear() {
        if (imageViewer != null)
            imageViewer.clear();
    }

    /**
     * Does nothing until bind() has found the separator.
     */
    public void setSeparatorVisible(boolean visible) {
        if (separator != null)
            separator.setVisibility(visible ? VISIBLE : GONE);
    }
}
