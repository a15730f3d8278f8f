/*
 * Displays one feature as an icon and a label taken from resource ids.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;

public class FeatureItemView extends LinearLayout {

	private ImageView iconView;
	private TextView labelView;

	public FeatureItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show(int labelResId, int iconResId) {
		reset();
		// Child views are looked up once, on the first show call, and reused afterwards.
		if (iconView == null) {
			iconView = findViewById(R.id.feature_image);
			labelView = findViewById(R.id.feature_text);
		}

		iconView.setImageResource(iconResId);
		labelView.setText(getResources().getString(labelResId));
	}

	public void reset() {

	}


}
