/*
 * Text view that shows how many frames it drew in the last second or so, and keeps itself
 * redrawing by invalidating at the end of each draw.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class FpsView extends TextView {

  private int frameCount = 0;
  private long lastTimestamp = System.currentTimeMillis();
  
  public FpsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setText("...");
  }
  
  @SuppressLint("SetTextI18n")
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    long now = System.currentTimeMillis();
    // Shows the count once more than 1000 ms have passed and starts a new window; the frame drawn
    // now is counted in the new window.
    if (now - lastTimestamp > 1000) {
      // Update
      setText(frameCount+" fps");
      lastTimestamp = now;
      frameCount = 0;
    }
    
    frameCount++;
    // Asking for another draw at once keeps frames flowing, so the count measures the actual
    // redraw rate.
    invalidate();
  }

}
