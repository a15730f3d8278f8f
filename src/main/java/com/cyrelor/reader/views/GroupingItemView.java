/*
 * Draws one grouping tile: a cover image with a name, a sub-name, an optional badge and an
 * overlay, plus a pressed-state overlay and a focus border drawn on top. bind stores the slot and
 * the Picasso instance and fills the text. The cover itself is loaded from onMeasure, where the
 * width is known, so layout size drives both the text scale and the image URL. Text sizes and
 * paddings are shared statics loaded once from resources. Edit mode shows a selection marker whose
 * image follows editingModeSelected.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.views.ViewDrawableCallback;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * 
 * View for a grouping item
 *
 */
public class GroupingItemView extends FrameLayout {

	/**
	 * Shared by all instances and filled on the first construction; textSizeSmall being 0 marks
	 * them as not yet loaded.
	 */
	protected static int textSizeSmall;
	protected static int textSizeLarge;
	protected static int paddingSmall;
	protected static int paddingLarge;
	protected static int largeHeight;
	private static final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint shadowPaint;

	static {
		// The focus border is a 3 px red stroke, drawn over a 6 px black stroke that acts as its
		// shadow.
		focusPaint.setColor(Color.parseColor("#E20F1C"));
		focusPaint.setStyle(Paint.Style.STROKE);
		focusPaint.setStrokeWidth(3f);

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setStrokeWidth(6f);
	}

	protected Slot slot;
	private TextView nameView;
	private TextView subNameView;
	private TextView badgeView;
	private View overlayView;
	private ImageView coverView;
	private Picasso picasso;
	private ViewDrawableCallback stateOverlay;
	/**
	 * Current state of the item - edit mode or normal mode
	 */
	private boolean editing = false;
	/**
	 * Is the book selected in edit mode
	 */
	private boolean editingModeSelected = false;
	private Context context;

	public GroupingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// cache sizes for performance
		Resources resources = context.getResources();
		// Only the first instance reads these dimensions; later instances find textSizeSmall
		// already non-zero.
		if (textSizeSmall == 0) {
			textSizeSmall = resources.getDimensionPixelSize(R.dimen.grouping_item_text_size_small);
			paddingSmall = resources.getDimensionPixelSize(R.dimen.grouping_item_overlay_padding_small);
			textSizeLarge = resources.getDimensionPixelSize(R.dimen.grouping_item_text_size_large);
			paddingLarge = resources.getDimensionPixelSize(R.dimen.grouping_item_overlay_padding_large);
			largeHeight = resources.getDimensionPixelSize(R.dimen.grouping_item_large_height);
		}

		// overlay drawable that follows the view's pressed/hover state
		stateOverlay = new ViewDrawableCallback(this, resources.getDrawable(R.drawable.over_state));
	}

	public void bind(Slot slot, Picasso picasso) {
		this.slot = slot;
		this.picasso = picasso;

		// Child views are looked up on the first bind and reused after that.
		if (nameView == null) {
			nameView = findViewById(R.id.name);
			subNameView = findViewById(R.id.sub_name);
			overlayView = findViewById(R.id.overlay);
			coverView = findViewById(R.id.cover);
			badgeView = findViewById(R.id.badge_textview);
		}

		// view params
		Item item = slot.item;
		if (item.name != null && !item.name.isEmpty()) {
			nameView.setText(item.name);
		}
		if (item.subName != null && !item.subName.isEmpty()) {
			subNameView.setText(item.subName);
		}
		// An overlay value of "none" hides the text overlay for this tile.
		if (slot.overlay != null && slot.overlay.equals("none")) {
			overlayView.setVisibility(GONE);
		}
		if (!TextUtils.isEmpty(item.badge)) {
			badgeView.setText(item.badge);
			badgeView.setVisibility(VISIBLE);
		}
		coverView.setContentDescription(item.fullName);
		// The view id is derived from the item's id string, so the same item yields the same view
		// id.
		this.setId(item.id.hashCode());
	}

	@Override
	public void draw(Canvas canvas) {
		// The state overlay and the focus rectangles are drawn after the content, so they appear
		// on top of the cover. The shadow is inset by 2 px and the red line by 1 px, which keeps
		// the red stroke over the shadow's outer edge.
		super.draw(canvas);

		// draw the state overlay
		stateOverlay.drawTo(canvas);

		if (hasFocus()) {
			canvas.drawRect(2, 2, getWidth() - 4, getHeight() - 4, shadowPaint);
			canvas.drawRect(1, 1, getWidth() - 2, getHeight() - 2, focusPaint);
		}
	}

	@Override
	protected void drawableStateChanged() {
		// Forwards pressed and focused states so the overlay drawable changes with the view.
		super.drawableStateChanged();
		// pass the view's drawable state to the overlay
		stateOverlay.applyState(getDrawableState());
	}

	public boolean getEditingModeSelected() {
		return editingModeSelected;
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		stateOverlay.jumpToCurrent();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Skipped until bind has found the child views.
		if (nameView != null && subNameView != null && overlayView != null) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// A height above largeHeight switches to the large text size and padding; a height at
			// or below it uses the small ones.
			if (height > largeHeight) {
				nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
				subNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
				overlayView.setPadding(paddingLarge, paddingLarge, paddingLarge, paddingLarge);
			} else {
				nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
				subNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
				overlayView.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The cover is requested here because the width from the measure spec is needed to build
		// the URL.
		if (slot != null && slot.item != null && picasso != null) {

			// use the original cover only for portrait originals
			Map<String, String> cover = slot.item.originalCover;
			// The original cover is used only when it exists and its aspect ratio is below 1; for
			// example 0.7 uses it, while 1.0 falls back to the regular cover.
			if (cover == null || !(slot.item.originalAspectRatio < 1.0f))
				cover = slot.item.cover;

			int width = MeasureSpec.getSize(widthMeasureSpec);
			// The slot ratio is inverted: a ratio of 0.75 gives an aspect of about 1.33.
			double aspect = 1f / this.slot.ratio;

			String url = CoverUrlBuilder.buildUrl(cover, aspect, width);

			if (!TextUtils.isEmpty(url)) {
				picasso.load(url).into(coverView);
			}
		}

		// update the drawable to the measured size
		this.stateOverlay.setBounds(getMeasuredWidth(), getMeasuredHeight());
	}

	public void setEditing(boolean editing) {
		// Acts only on a real change. Entering edit mode fades the marker in and resets it to
		// unselected, and leaving edit mode fades it out.
		if (this.editing != editing) {
			this.editing = editing;
			ImageView unSelectionImageView = (ImageView) findViewById(R.id.edit_unselection);
			if (editing) {
				unSelectionImageView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
				unSelectionImageView.setVisibility(VISIBLE);
				setEditingModeSelected(false);
			} else {
				unSelectionImageView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
				unSelectionImageView.setVisibility(GONE);
			}

		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setEditingModeSelected(boolean selected) {
		this.editingModeSelected = selected;
		// Picks the selected or unselected marker image from the new flag.
		Drawable drawable = (this.editingModeSelected ?
					ContextCompat.getDrawable(getContext(), R.drawable.my_books_selected) :
					ContextCompat.getDrawable(getContext(), R.drawable.my_books_unselected));
		ImageView unSelectionImageView = (ImageView) findViewById(R.id.edit_unselection);
		unSelectionImageView.setBackground(drawable);
	}

	@NonNull
	@Override
	public String toString() {
		// Reads slot.item.fullName whenever slot is set.
		return "GroupingItemView{" +
				"fullName=" + (slot == null ? "(null)" : slot.item.fullName) +
				'}';
	}
}
