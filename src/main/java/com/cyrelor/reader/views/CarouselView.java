/*
 * Shows a carousel slot's items as pages of cover images in a ViewPager, with a circle indicator
 * and a name overlay. bind wires the inner adapter to the slot's item list and starts a Handler
 * loop that advances one page every four seconds. The loop wraps from the last page back to the
 * first. A touch listener flags the pager while a finger is down so the loop skips advancing, and
 * onDetachedFromWindow clears the Handler's queue to end the loop. bind must run after the child
 * views exist, because it looks them up by id.
 */
package com.cyrelor.reader.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.BookListAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.concurrent.atomic.AtomicBoolean;

import me.relex.circleindicator.CircleIndicator;

public class CarouselView extends FrameLayout {

	private View overlayBar;
	private View overlay;
	private TextView nameView;
	private TextView subNameView;
	private CircleIndicator indicator;
	private BookListAdapter.ItemClickListener itemListener;
	private CarouselSlot slot;

	/**
	 * Inner class, so each page reads the enclosing view's slot and itemListener; both must be set
	 * by bind before the pager asks for pages.
	 */
	public class CarouselPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			Context context = getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			// Position indexes straight into slot.items, matching getCount, so the pager only asks
			// for positions 0 to size-1.
			final Item item = slot.items.get(position);
			ImageView imageView = (ImageView)inflater.inflate(R.layout.view_carousel_page, container, false);

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reports the tapped item with 0 as the second argument and the page index as
					// the third.
					itemListener.onItemClick(item, 0, position);
				}
			});

			// The slot ratio is inverted before building the URL; for example, a ratio of 2 gives
			// 0.5.
			double ratio = 1f / slot.ratio;
			String url = CoverUrlBuilder.buildUrl(item.cover, ratio, slot.width);

			Picasso picasso = Picasso.with(context);
			RequestCreator requestCreator = picasso.load(url);

			requestCreator.fit();
			requestCreator.centerCrop();
			requestCreator.into(imageView);
			imageView.setContentDescription(item.fullName);
			// The PagerAdapter contract requires the page to be added to the container here; the
			// returned view is the key that isViewFromObject and destroyItem later compare
			// against.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return slot.items.size();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// Each page's key is the view itself, so identity comparison is enough.
			return view == object;
		}
	}

	public void bind(final CarouselSlot slot, BookListAdapter.ItemClickListener itemListener) {
		this.slot = slot;
		this.itemListener = itemListener;
		// A new Handler is created on each bind call; it is the same one the scroll loop
		// reschedules on and onDetachedFromWindow clears.
		this.handler = new Handler();

		final ViewPager viewPager = findViewById(R.id.pager);
		overlay = findViewById(R.id.overlay);
		nameView = findViewById(R.id.name);
		subNameView = findViewById(R.id.subName);
		overlayBar = findViewById(R.id.overlayBar);

		CarouselPagerAdapter carouselPagerAdapter = new CarouselPagerAdapter();
		viewPager.setAdapter(carouselPagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Updates the name, sub-name and overlay styling whenever a page is selected,
				// whether by swipe or by the auto-advance loop.
				setUpOverlay(slot.items.get(position));
			}
		});

		indicator = (CircleIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);

		// auto-advance the pager unless the user is touching it
		final Runnable scrollRunnable = new Runnable() {
			@Override
			public void run() {
				// While a finger is on the pager this tick is skipped but still rescheduled below,
				// so advancing resumes after release.
				if (!touching.get()) {
					int currentItem = viewPager.getCurrentItem();
					int count = viewPager.getAdapter().getCount();
					int next = currentItem + 1;
					// Wraps to the first page: with 3 items and page 2 showing, next is 3, which
					// equals count, so page 0 is selected.
					if (next == count) {
						viewPager.setCurrentItem(0, true);
					} else {
						viewPager.setCurrentItem(next, true);
					}
				}
				// Reschedules itself every 4000 ms; the loop only stops when the Handler's queue
				// is cleared on detach.
				handler.postDelayed(this, 4000);
			}
		};
		handler.post(scrollRunnable);

		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Every branch returns false, so the ViewPager still receives the events and
				// swiping keeps working; the listener only records whether a touch is in progress.
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_DOWN:
						touching.set(true);
						return false;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						touching.set(false);
						return false;
				}
				return false;
			}
		});
	}

	/**
	 * Null or empty names set null text, so a page without a name does not keep the previous
	 * page's name.
	 */
	private void setUpOverlay(Item item) {
		if (item.name != null && !item.name.isEmpty()) {
			nameView.setText(item.name);
		} else {
			nameView.setText(null);
		}
		if (item.subName != null && !item.subName.isEmpty()) {
			subNameView.setText(item.subName);
		} else {
			subNameView.setText(null);
		}
		// An overlay value of "none" hides the overlay and strips the bar background. The
		// indicator is then centered with its own circular background, so it stays readable on the
		// bare image.
		if (slot.overlay != null && slot.overlay.equals("none")) {
			overlay.setVisibility(GONE);

			overlayBar.setBackground(null);
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
			indicator.setLayoutParams(params);
			indicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_indicator_bg, null));
		}
	}

	private Handler handler;
	/**
	 * Written by the touch listener and read by the scroll Runnable.
	 */
	private AtomicBoolean touching = new AtomicBoolean(false);

	public CarouselView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// handler is null if bind never ran; removing every callback and message here stops the
		// auto-scroll loop.
		if(handler!=null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
