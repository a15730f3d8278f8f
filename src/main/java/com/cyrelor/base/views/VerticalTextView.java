/*
 * Lets TextView measure and lay out the text horizontally, swaps the measured sides, and draws the
 * laid-out text rotated in place of the normal drawing.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text reads bottom to top, turned a quarter turn counter-clockwise.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measured as horizontal text, then the sides are swapped
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // With the specs swapped, the text's width becomes the view's height: text 120 wide and 20
        // tall measures as 20 wide and 120 tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // The layout is drawn directly, so the current text color and drawable state must be set
        // on the paint here.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();
        // The translate and rotate map a layout point (x, y) to (y, height - x): with height 100,
        // x = 30 is drawn 70 from the top, so the text runs upward from the bottom.
        canvas.translate(0, getHeight());
        canvas.rotate(-90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
