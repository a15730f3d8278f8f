/*
 * Puts a series' description into its TextView, looking that view up again on each bind.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Series;

/**
 * The description of a series, under its header.
 */
public class SeriesDescriptionView extends LinearLayout {
    private TextView description;

    public SeriesDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Series series) {
        description = (TextView) findViewById(R.id.description);
        description.setText(series.description);
    }

    public void reset() {
        // The view is only found in bind, so before the first bind there is nothing to clear.
        if (description != null) description.setText(null);
    }
}
