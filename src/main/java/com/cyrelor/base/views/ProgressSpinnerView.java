/*
 * Loading spinner that inflates its layout and shows either the platform ProgressBar or a custom
 * frame-animated image, as chosen by an application property. Every constructor runs the same
 * setup. The custom animation is started and stopped as the window gains and loses focus.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrelor.base.Application;
import com.cyrelor.reader.R;

public class ProgressSpinnerView extends FrameLayout {

    private Boolean useDefaultSpinner = true;

    public ProgressSpinnerView(final Context context) {
        super(context);
        setUpSpinner(context);
    }
    public ProgressSpinnerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setUpSpinner(context);
    }

    public ProgressSpinnerView(final Context context, final AttributeSet attrs,
                             final int defStyle) {
        super(context, attrs, defStyle);
        setUpSpinner(context);
    }

    private void setUpSpinner(Context context) {
        // In the layout editor nothing is inflated, and useDefaultSpinner stays true, so the focus
        // handler does nothing either.
        if (isInEditMode()) {
            return;
        }
        inflate(context, R.layout.view_progress_spinner, this);
        // Read once at construction, so a property change takes effect only for spinners created
        // afterwards.
        useDefaultSpinner = Application.properties.useDefaultSpinner();

        ImageView customView = (ImageView) findViewById(R.id.page_spinner);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.default_spinner);

        // Each view is null-checked, so a layout that holds only one of the two spinners still
        // works.
        if (useDefaultSpinner) {
            if(progressBar!=null){
                progressBar.setVisibility(VISIBLE);
            }
            if(customView !=null){
                customView.setVisibility(GONE);
            }
        } else {
            if(progressBar!=null){
                progressBar.setVisibility(GONE);
            }
            if(customView !=null){
                customView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The custom animation starts only when the window gains focus, and page_spinner's
        // drawable must be an AnimationDrawable. The layout may leave page_spinner out, as
        // setUpSpinner allows.
        if (hasWindowFocus) {
            if(!useDefaultSpinner && findViewById(R.id.page_spinner) != null) {
                ImageView imageView = (ImageView) findViewById(R.id.page_spinner);
                AnimationDrawable spinnerDrawable = (AnimationDrawable) imageView.getDrawable();
                spinnerDrawable.setCallback(imageView);
                spinnerDrawable.setVisible(true, true);
                spinnerDrawable.start();
            }
        } else {
            if(!useDefaultSpinner && findViewById(R.id.page_spinner) != null) {
                ImageView imageView = (ImageView) findViewById(R.id.page_spinner);
                imageView.setAnimation(null);
                // The frame animation runs until stopped; gaining focus starts it again.
                ((AnimationDrawable) imageView.getDrawable()).stop();
            }
        }
    }
}
