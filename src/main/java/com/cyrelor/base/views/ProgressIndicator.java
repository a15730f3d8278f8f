/*
 * Progress bar container that clips its children to the completed fraction of its width. It shows
 * one of three child bars, normal, fast or complete, chosen from the progress and a fast-load
 * flag. The measured size is cached in onMeasure for the clip in dispatchDraw. The background must
 * be a TransitionDrawable, which startFade and resetFade run and rewind.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrelor.reader.R;

public class ProgressIndicator extends FrameLayout {

  private enum ProgressState {
    NORMAL, FAST, COMPLETE, LOADING;
  }
  
  private ProgressState state;
  
  private View normalBar;
  private View fastBar;
  private View completeBar;
  
  private int width;
  private int height;
  
  private float progress = 1.0f;
  
  /**
   * The field initializer runs after the FrameLayout constructor returns, so this reads the
   * background set from the XML attributes; any other drawable type makes the cast throw.
   */
  private TransitionDrawable transition = (TransitionDrawable) getBackground();

  public ProgressIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    state = ProgressState.NORMAL;
  }
  
  public void showLoading() {
    // Full progress removes the clip, so the dimmed normal bar shows at full width while loading.
    progress = 1.0f;
    setState(ProgressState.LOADING);
  }
  
  public void startFade() {
    transition.startTransition(50);
  }
  
  public void resetFade() {
    transition.resetTransition();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    if (progress < 1.0f) {
      // Draws only the completed fraction; for example, a 300 px wide view at progress 0.4 shows
      // children from x = 0 to 120.
      canvas.clipRect(0.0f, 0.0f, width*progress, height);
    }
    super.dispatchDraw(canvas);
  }



  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    width = this.getMeasuredWidth();
    height = this.getMeasuredHeight();
  }

  public void setProgress(float progress, boolean canFastLoad) {
    this.progress = progress;
    if (progress >= 1.0f) {
      setState(ProgressState.COMPLETE);
    } else if (canFastLoad) {
      setState(ProgressState.FAST);
    } else {
      setState(ProgressState.NORMAL);
    }
  }

  /**
   * Invalidates before the early return, so a progress change that keeps the same state still
   * redraws with the new clip. The three bars are looked up on the first real state change.
   */
  public void setState(ProgressState newState) {
    ProgressState old = state;
    state = newState;
    this.invalidate();
    
    if (old == state) return;
    
    if (normalBar == null) {
      normalBar = findViewById(R.id.progress_normal);
      fastBar = findViewById(R.id.progress_fast);
      completeBar = findViewById(R.id.progress_complete);
    }
    
    // Resetting alpha first means leaving LOADING restores a fully opaque normal bar.
    normalBar.setAlpha(1.0f);
    switch (state) {
    case LOADING:
      // No break here: LOADING falls through to NORMAL's visibility settings, showing only the
      // normal bar, at 0.8 alpha.
      normalBar.setAlpha(0.8f);
    case NORMAL:
      normalBar.setVisibility(VISIBLE);
      fastBar.setVisibility(GONE);
      completeBar.setVisibility(GONE);
      break;
    case FAST:
      normalBar.setVisibility(GONE);
      fastBar.setVisibility(VISIBLE);
      completeBar.setVisibility(GONE);
      break;
    case COMPLETE:
      normalBar.setVisibility(GONE);
      fastBar.setVisibility(GONE);
      completeBar.setVisibility(VISIBLE);
      break;
    }
  }

}
