/*
 * Builds one row of child views from a slot group, then sizes and places them itself. bind
 * inflates a carousel view for each carousel slot and an item view for every other slot, in group
 * order, and wires clicks to the listener with the slot's index and the row's index. onMeasure
 * then reads the group again by child index, so children and slots must stay in step. onLayout
 * lines the measured children up from the left padding.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.reader.BookListAdapter;
import com.cyrelor.reader.ItemsLoader;
import com.squareup.picasso.Picasso;

/**
 * One row of a browse list: its slots side by side, each as wide as its share of the row and as high
 * as its ratio gives (a carousel takes the whole row).
 */
public class GroupingView extends ViewGroup {

	/**
	 * Kept from bind for onMeasure. Before the first bind there are no children, so the measure
	 * loop never reads it.
	 */
	private ItemsLoader.SlotGroup group;

	public GroupingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(ItemsLoader.SlotGroup group, final int groupIndex, Picasso picasso,
			final BookListAdapter.ItemClickListener listener, boolean editing) {
		this.group = group;
		// Clears the previous row so that child i always matches group.get(i).
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < group.size(); i++) {
			AbstractSlot abstractSlot = group.get(i);
			if (abstractSlot instanceof CarouselSlot) {
				CarouselView carousel = (CarouselView) inflater.inflate(R.layout.view_carousel, this, false);
				addView(carousel);
				carousel.bind((CarouselSlot) abstractSlot, listener);
			} else {
				final Slot slot = (Slot) abstractSlot;
				// Copied into a final local so that each click reports its own slot index.
				final int position = i;
				// Video items get their own layout. Both layouts inflate with attachToRoot false
				// and are added only after binding.
				GroupingItemView itemView = (GroupingItemView) inflater.inflate("video".equals(slot.item.type)
						? R.layout.view_grouping_video : R.layout.view_grouping_item, this, false);
				itemView.bind(slot, picasso);
				itemView.setEditing(editing);
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClick(slot.item, position, groupIndex);
					}
				});
				addView(itemView);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int content = width - getPaddingLeft() - getPaddingRight();
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			AbstractSlot slot = group.get(i);
			// A Slot's width is its fraction of the content width, and a carousel takes all of it.
			// Example: content 1000, width 0.5 and ratio 1.5 give w 500 and h 750.
			int w = slot instanceof Slot ? (int) (content * ((Slot) slot).width) : content;
			int h = (int) (w * slot.ratio);
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			// The row is as tall as its tallest child. Shorter children keep their own height and
			// sit at the top.
			height = Math.max(height, h);
		}
		setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			// No gaps: each child starts where the previous one ended.
			x += child.getMeasuredWidth();
		}
	}
}
