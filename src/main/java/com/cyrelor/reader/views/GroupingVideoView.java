/*
 * Extends the grouping tile with a duration label for video items. The label is filled on bind and
 * scaled with the same height threshold the base class uses for its text.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Video;
import com.squareup.picasso.Picasso;

public class GroupingVideoView extends GroupingItemView {

	private TextView durationView;

	public GroupingVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void bind(Slot slot, Picasso picasso) {
		super.bind(slot, picasso);

		// The duration view is looked up on the first bind only.
		if (durationView == null) {
			durationView = (TextView) findViewById(R.id.duration);
		}

		Item item = slot.item;
		if(item!=null){
			// Any non-null item must be a Video; another Item type fails this cast.
			Video video = (Video)item;
			durationView.setText(video.duration);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Runs the base measure first, which sizes the name texts and loads the cover, then
		// matches the duration text size to the same threshold.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		if (height > GroupingItemView.largeHeight) {
			durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
		} else {
			durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
		}
	}

	@NonNull
	@Override
	public String toString() {
		// Reads durationView, which is only set after bind has run.
		return "GroupingVideoView{" +
				"fullName=" + (slot == null ? "(null)" : slot.item.fullName) +
				"duration=" + durationView.getText() + '}';
	}
}
