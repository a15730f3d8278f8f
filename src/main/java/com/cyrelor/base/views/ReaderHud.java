/*
 * Heads-up layer for the reader that mirrors its hint, progress and spinner children between the
 * right and left edges for left-to-right or right-to-left reading. setRightToLeft needs the
 * children inflated. Its first call stores the paddings and margins the layout gave each child as
 * the left-to-right baseline. Every call, in either direction, rebuilds the layout from those
 * stored values.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrelor.reader.R;

/**
 * Display and controls.
 */
public class ReaderHud extends FrameLayout {
  /**
   * Baseline padding and right margin of the hint view, captured on the first setRightToLeft call.
   */
  private View hintView;
  private FrameLayout.LayoutParams hintParams;
  private int hintPaddingLeft;
  private int hintPaddingTop;
  private int hintPaddingRight;
  private int hintPaddingBottom;
  private int hintMarginRight;

  /**
   * Baseline padding and both side margins of the progress view, captured on the first
   * setRightToLeft call.
   */
  private View progressView;
  private FrameLayout.LayoutParams progressParams;
  private int progressPaddingLeft;
  private int progressPaddingTop;
  private int progressPaddingRight;
  private int progressPaddingBottom;
  private int progressMarginLeft;
  private int progressMarginRight;

  /**
   * Baseline right margin of the spinner, captured on the first setRightToLeft call.
   */
  private View spinnerView;
  private FrameLayout.LayoutParams spinnerParams;
  private int spinnerMarginRight;

  public ReaderHud(Context context) {
    super(context);
    init();
  }
  
  public ReaderHud(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  public ReaderHud(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  @SuppressLint("RtlHardcoded")
  public void setRightToLeft(boolean isRtl) {
    // Capturing the values only once keeps the baseline unchanged. If they were re-read after
    // switching to right-to-left, the swapped values would be taken as the originals, and
    // switching back would not restore the layout.
    if (hintView == null) {
      hintView = findViewById(R.id.hint);
      hintParams = (FrameLayout.LayoutParams) hintView.getLayoutParams();
      hintPaddingLeft = hintView.getPaddingLeft();
      hintPaddingTop = hintView.getPaddingTop();
      hintPaddingRight = hintView.getPaddingRight();
      hintPaddingBottom = hintView.getPaddingBottom();
      hintMarginRight = hintParams.rightMargin;

      progressView = findViewById(R.id.progress);
      progressParams = (FrameLayout.LayoutParams) progressView.getLayoutParams();
      progressPaddingLeft = progressView.getPaddingLeft();
      progressPaddingTop = progressView.getPaddingTop();
      progressPaddingRight = progressView.getPaddingRight();
      progressPaddingBottom = progressView.getPaddingBottom();
      progressMarginLeft = progressParams.leftMargin;
      progressMarginRight = progressParams.rightMargin;

      spinnerView = findViewById(R.id.spinner);
      spinnerParams = (FrameLayout.LayoutParams) spinnerView.getLayoutParams();
      spinnerMarginRight = spinnerParams.rightMargin;
    }
    
    if (isRtl) {
      hintView.setBackgroundResource(R.drawable.tap_here_background_rot180);
      
      // Moves the hint to the left edge. The original right margin becomes the left one, and the
      // left and right paddings are swapped to match the mirrored background.
      hintParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      hintParams.leftMargin = hintMarginRight;
      hintParams.rightMargin = 0;
      hintView.setPadding(hintPaddingRight, hintPaddingTop, hintPaddingLeft, hintPaddingBottom);

      // The progress view is turned 180 degrees, its margins and horizontal paddings are swapped,
      // and it is pinned to the left.
      progressView.setRotation(180.0f);
      progressParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      progressParams.rightMargin = progressMarginLeft;
      progressParams.leftMargin = progressMarginRight;
      progressView.setPadding(progressPaddingRight, progressPaddingTop, progressPaddingLeft, progressPaddingBottom);

      // The spinner moves to the bottom-left corner, using the original right margin as its left
      // margin.
      spinnerParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
      spinnerParams.leftMargin = spinnerMarginRight;
    } else {
      hintView.setBackgroundResource(R.drawable.tap_here_background);

      // Restores the right-aligned layout from the captured baseline values.
      hintParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
      hintView.setPadding(hintPaddingLeft, hintPaddingTop, hintPaddingRight, hintPaddingBottom);
      hintParams.rightMargin = hintMarginRight;
      hintParams.leftMargin = 0;

      progressView.setRotation(0.0f);
      progressParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
      progressParams.leftMargin = progressMarginLeft;
      progressParams.rightMargin = progressMarginRight;
      progressView.setPadding(progressPaddingLeft, progressPaddingTop, progressPaddingRight, progressPaddingBottom);

      spinnerParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
      spinnerParams.rightMargin = spinnerMarginRight;
    }
    
    // Set the parameters
    hintView.setLayoutParams(hintParams);
    // The params were changed in place, so they are set again on each view to apply the new
    // gravity and margins.
    progressView.setLayoutParams(progressParams);
    spinnerView.setLayoutParams(spinnerParams);
  }
  
  private void init() {
  
  }
}
