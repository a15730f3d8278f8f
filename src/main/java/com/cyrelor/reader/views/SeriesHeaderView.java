/*
 * Header for one series: bind fills the name, the subname and an optional badge from a Series,
 * then loadCover asks Picasso to fetch a 16:9 cover, sized to the layout's content width, into the
 * cover image. Child views are found by id on the first bind and reused on later binds.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;

public class SeriesHeaderView extends LinearLayout {

    private ImageView coverImage;
    private TextView nameText;
    private TextView subNameText;
    private TextView badgeText;

    public SeriesHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child lookup happens here rather than in the constructor, since inflated children are added
     * after it runs; the badge is shown only for a non-empty badge string.
     */
    public void bind(Series series) {

        reset();

        if (coverImage == null) {
            coverImage = (ImageView) findViewById(R.id.cover);
            nameText = (TextView) findViewById(R.id.name);
            subNameText = (TextView) findViewById(R.id.subname);
            badgeText = (TextView) findViewById(R.id.badge_textview);
        }

        nameText.setText(series.name);
        subNameText.setText(series.subName);
        String badge = series.badge;
        if(!TextUtils.isEmpty(badge)) {
            badgeText.setText(badge);
            badgeText.setVisibility(VISIBLE);
        }
        loadCover(series);
    }

    /**
     * Does nothing when the series has no cover. Needs bind to have found coverImage first;
     * Picasso loads asynchronously, and the image gets the series' full name as its content
     * description.
     */
    public void loadCover(Series series) {

        if (series.cover != null) {

            final ImageLayoutManager.Layout layout = ImageLayoutManager.getInstance().getLayout(getResources());
            final double CLIPPED_RATIO = 16.0 / 9.0;
            String coverUrl = CoverUrlBuilder.buildUrl(series.cover, CLIPPED_RATIO, layout.contentWidth);
            Picasso.with(getContext()).load(coverUrl).into(coverImage);
            coverImage.setContentDescription(series.fullName);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    public void reset() {
    }
}
