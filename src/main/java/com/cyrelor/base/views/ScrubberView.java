/*
 * Horizontal scroll strip of page thumbnails. Callers supply the tracker map with setScrubberItems
 * and the current page and its neighbours with setNeighbors, then call refresh. refresh inflates
 * one ScrubberItemView per id into the scrubber_images container and wires each click to the
 * ItemClickListener. It rebuilds only when setNeighbors has reported a change since the last
 * build; otherwise it just moves focus to visible items.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cyrelor.reader.R;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.ContentState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class ScrubberView extends HorizontalScrollView {

	public interface ItemClickListener {
		void onItemClick(ContentState.Tracker item);
	}
	
	/* fields */
	
	// image container
	
	private LinearLayout container;

	// content metadata

	private HashMap<String, ContentState.Tracker> items;

	/**
	 * When false, every item gets index -9999, so it shows no page number.
	 */
	private boolean indexed;

	/**
	 * Reverses both the order in which items are added and the direction of the numbering.
	 */
	private boolean reversed;

	// current state

	private String anchorId;
	private String currentId;
	private LinkedList<String> leftNeighbors;
	private LinkedList<String> rightNeighbors;

	/**
	 * setNeighbors clears this on any change and refresh sets it, so unchanged input does not
	 * re-inflate the strip.
	 */
	private boolean built = false;

	private ItemClickListener clickListener;

	/* ctor */
	
	public ScrubberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNeighbors (String anchorId,
                              String currentId,
                              LinkedList<String> leftNeighbors,
                              LinkedList<String> rightNeighbors) {
		this.anchorId = anchorId;

		// currentId and both lists must be non-null, since equals is called on them. Any change
		// clears built so the next refresh rebuilds; a new anchorId alone does not.
		if (!currentId.equals(this.currentId)) {
			this.currentId = currentId;
			built = false;
		}
		
		if (!leftNeighbors.equals(this.leftNeighbors)) {
			this.leftNeighbors = leftNeighbors;
			built = false;
		}
		
		if (!rightNeighbors.equals(this.rightNeighbors)) {
			this.rightNeighbors = rightNeighbors;
			built = false;
		}
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.clickListener = listener;
	}
	
	public void setScrubberItems (HashMap<String, ContentState.Tracker> items,
								  boolean indexed,
			  					  boolean reversed) {
		this.items = items;
		this.indexed = indexed;
		this.reversed = reversed;
	}

	public void refresh(AssetSource assets) {
		// Nothing is built until both setNeighbors and setScrubberItems have run.
		if (built || currentId == null || items == null) {
			focusAvailableItems();
			return;
		}

		built = true;

		container = (LinearLayout) findViewById(R.id.scrubber_images);
		container.removeAllViews();

		// current item first, then the neighbors not already listed
		LinkedList<String> layout = new LinkedList<>();
		layout.add(currentId);
		for (String item : leftNeighbors) {
			if (!layout.contains(item)) { layout.add(item); }
		}
		for (String item : rightNeighbors) {
			if (!layout.contains(item)) { layout.add(item); }
		}

		// number of leading items that get a divider after them
		int toHide = -(rightNeighbors.size() - layout.size());

		int index = -9999;
		if (indexed) {
			if (reversed) {
				// Starting at size-1 and counting down while iterating backwards gives each id its
				// position in layout as its number, in either direction.
				index = layout.size() - 1;
			} else {
				index = 0;
			}
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());

		Iterator<String> iterator = reversed ? layout.descendingIterator() : layout.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();

			final ScrubberItemView view =
				(ScrubberItemView) inflater.inflate(R.layout.view_scrubber_item, container, false);
			container.addView(view);

			// Every id in layout needs an entry in items, because setScrubberItem uses the tracker
			// without a null check.
			final ContentState.Tracker tracker = items.get(id);
			// anchorId serves as the content path that thumbnail assets are resolved against.
			view.setScrubberItem(index, tracker, anchorId, assets);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchItemClick(tracker);
				}
			});

			if (toHide > 0) {
				toHide--;
				// With attachToRoot true, the divider is appended straight to the container after
				// the item.
				inflater.inflate(R.layout.view_scrubber_divider, container, true);
			}

			if (reversed) {
				index--;
			} else {
				index++;
			}
		}

		focusAvailableItems();
	}

    private void dispatchItemClick(ContentState.Tracker item) {
		if (clickListener != null) { clickListener.onItemClick(item); }
	}

	/**
     * Requests focus on the ScrubberItemView children whose item is visible.
     */
    private void focusAvailableItems() {
    	// There is nothing to focus before the first build.
    	if (container == null) { return; }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ScrubberItemView) {
                ScrubberItemView item = (ScrubberItemView) child;
                if (item.item.isVisible()) { item.requestFocus(); }
            }
        }
    }

}
