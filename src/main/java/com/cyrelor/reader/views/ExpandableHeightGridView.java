/*
 * A GridView that can measure itself to the full height of all its rows when expanded, so that it
 * can sit inside another scrolling container. On a layout change with a SeriesWorkAdapter it
 * reports the column and item counts to SeriesWorkGridView. With more than one column it also
 * passes the adapter a per-column width for sizing its items.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.cyrelor.reader.SeriesWorkAdapter;

public class ExpandableHeightGridView extends GridView {

	boolean expanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sizing work only runs when the bounds changed, not on every layout pass.
		if (changed) {
			final BaseAdapter adapter = (BaseAdapter) getAdapter();
			if(adapter!=null && adapter instanceof SeriesWorkAdapter) {
				int numColumns = getNumColumns();
				SeriesWorkGridView.setGridSize(numColumns, adapter.getCount());
				if (numColumns > 1) {
					// The column width is the measured width divided evenly: 900 px over 3 columns
					// gives 300 px per item.
					int width = getMeasuredWidth() / numColumns;
					((SeriesWorkAdapter)adapter).measureItems(width);
				}
			}
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (isExpanded()) {
			// An AT_MOST spec with the largest measurable size lets the grid measure every row
			// instead of being limited by the parent.
			int expandSpec = View.MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			// The full measured height is copied into the layout params, and a relayout is
			// requested, so the parent gives the grid its whole height.
			getLayoutParams().height = getMeasuredHeight();
			requestLayout();
		} else {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
