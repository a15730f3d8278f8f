/*
 * Gives a RecyclerView's items bottom spacing in pixels. The adapter's final item gets one offset
 * and every other item gets another, and both values are fixed when the object is built.
 */
package com.cyrelor.reader.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LastItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int lastItemBottom;
    private final int otherItemBottom;

    public LastItemSpacingDecoration(int lastItemBottom, int otherItemBottom) {
        this.lastItemBottom = lastItemBottom;
        this.otherItemBottom = otherItemBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Compares the view's adapter position with itemCount - 1. With 5 items, only position 4
        // gets lastItemBottom.
        if (parent.getChildAdapterPosition(view) == (parent.getAdapter().getItemCount() - 1)) {
            outRect.bottom = lastItemBottom;
        } else {
            outRect.bottom = otherItemBottom;
        }
    }
}
