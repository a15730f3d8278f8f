/*
 * Image view whose measured height is always derived from its width at a 16:9 ratio, with a
 * state-tracking overlay drawable painted on top of the image. Every measure pass resizes the
 * overlay to the new size and then reports the computed width and height to an optional listener.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.cyrelor.reader.R;

/**
 * Image view has a 16:9 aspect
 */
@SuppressLint("AppCompatCustomView")
public class AspectImageView extends ImageView {

  /**
   * Keeps the over_state drawable in step with the view: drawn after the image, sized on measure
   * and fed each drawable state change.
   */
  private final ViewDrawableCallback overlay;
  private OnMeasureListener listener = null;

  public AspectImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    overlay = new ViewDrawableCallback(this, ContextCompat.getDrawable(context, R.drawable.over_state));

  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    overlay.drawTo(canvas);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    overlay.applyState(getDrawableState());
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    overlay.jumpToCurrent();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int width = MeasureSpec.getSize(widthMeasureSpec);

    // Adding 0.5 before the int cast rounds to the nearest pixel; for example, a width of 1080
    // gives 607.5 + 0.5 = 608.
    int height = (int) (9.0f / 16.0f * width + 0.5f);

    setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

    // Sized from the measured values so the overlay always covers exactly the area just measured.
    overlay.setBounds(getMeasuredWidth(), getMeasuredHeight());

    // Called on every measure pass, which may be several times for one layout, so listeners should
    // be cheap and repeatable.
    if (listener != null) {
      listener.onAspectMeasured(this, width, height);
    }
  }

  public void setListener(OnMeasureListener listener) {
    this.listener = listener;
  }

  public interface OnMeasureListener {
    void onAspectMeasured(AspectImageView image, int width, int height);
  }
}
