/*
 * Button base class that can shade the unfinished part of its width with a mask colour to show
 * progress, drawing the mask before the button's text.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyrelor.reader.R;

/**
 *
 * Paint a little progress state
 */
@SuppressLint("AppCompatCustomView")
public abstract class ProgressButton extends Button {

  /**
   * Shared by every instance and created by the first constructor, so all progress buttons use the
   * same mask colour.
   */
  private static Paint paint;
  private float progress = 1.0f;

  public ProgressButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setTextColor(Color.WHITE);

    if (paint == null) {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(getResources().getColor(R.color.progress_button_mask));
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {

    if (progress < 1.0f) {
      float w = getWidth();
      float h = getHeight();
      // Shades from the progress point to the right edge; for example, with width 200 and progress
      // 0.25 the mask covers x from 50 to 200.
      canvas.drawRect(w * progress, 0.0f, w, h, paint);
    }

    super.onDraw(canvas);
  }

  public void setProgress(float progress) {
    // Only stores the value and does not invalidate, so the new progress shows on the next redraw.
    this.progress = progress;
  }
}
