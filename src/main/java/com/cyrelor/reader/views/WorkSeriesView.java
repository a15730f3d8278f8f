/*
 * Shows a series' wide cover, name, sub-name and description. onMeasure() sizes the cover to two
 * of three columns at 16:9 from the measured width. It uses params that bind() fetches, so bind()
 * must come before the first measure. bind() fills the texts and loads the cover through Picasso.
 * After the next layout, it stretches the description down to the cover's bottom.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;

/**
 * WorkSeriesView shows the cover, name and description of a series
 */
public class WorkSeriesView extends LinearLayout {
    private ImageView cover;
    private TextView name;
    private TextView subName;
    private TextView description;
    private View separator;

    // screen density
    private static float sDensity = -1f;
    /**
     * Serves as the once-only flag for reading resources; sDensity is set at the same time.
     */
    private static int sCoverWidth = -1;

    // params for relayouts
    private LinearLayout.LayoutParams coverParams;
    private LinearLayout.LayoutParams descriptionParams;

    public WorkSeriesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (sCoverWidth == -1) {
            Resources resources = getResources();
            sCoverWidth = resources.getDimensionPixelSize(R.dimen.work_cover_width);
            sDensity = resources.getDisplayMetrics().density;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Example at density 3 and width 1080: spacing is 15, cover width is (1080 - 30 - 60) / 3
        // * 2 + 15 = 675, and cover height is 9 * 675 / 16 = 379 after truncation.
        float spacing = sDensity * 5;
        // the cover spans two of three columns plus the gap between them, at 16:9
        float coverWidth = (width - spacing * 2 - spacing * 2 * 2) / 3f * 2 + spacing;
        coverParams.width = (int) coverWidth;
        coverParams.height = (int) (9f * coverWidth / 16f);
        // update cover params
        cover.setLayoutParams(coverParams);

        // Super runs after the params change, so the new cover size takes effect in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(final Series series) {
        clear();

        if (cover == null) {
            // grab the view references
            cover = (ImageView) findViewById(R.id.cover);
            name = (TextView) findViewById(R.id.name);
            subName = (TextView) findViewById(R.id.subname);
            description = (TextView) findViewById(R.id.description);
            separator = findViewById(R.id.separator);
        }
        // Params are fetched again on every bind, unlike the views, which are looked up only once.
        coverParams = (LinearLayout.LayoutParams) cover.getLayoutParams();
        descriptionParams = (LinearLayout.LayoutParams) description.getLayoutParams();

        cover.setContentDescription(series.fullName);
        loadCover(series);

        name.setText(series.name);
        subName.setText(series.subName);
        description.setText(series.description);

        // resize the text view, so that it expands the whole way respecting the top margin
        description.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Description height is the gap from the sub-name to the cover's bottom, minus the
                // top margin. For example, a cover bottom of 380, a sub-name bottom of 120 and a
                // margin of 20 give 240.
                int height = (cover.getBottom() - subName.getBottom()) - descriptionParams.topMargin;
                description.setHeight(height);
                // One-shot: removed after the first layout following each bind.
                description.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void loadCover(Series series) {
        // With no cover, nothing is requested and the image view keeps its previous content.
        if (series.cover != null) {
            ImageLayoutManager manager = ImageLayoutManager.getInstance();
            ImageLayoutManager.Layout layout = manager.getLayout(getResources());

            double targetRatio = 16.0 / 9.0;
            // The request width is the layout's thirdColumnOffset, not the measured cover width.
            String coverUrl = CoverUrlBuilder.buildUrl(series.cover, targetRatio, layout.thirdColumnOffset);
            Picasso.with(getContext())
                    .load(coverUrl)
                    .into(cover);
        }
    }

    public void clear() {
    }

    public void setSeparatorVisible(boolean visible) {
        separator.setVisibility(visible ? VISIBLE : GONE);
    }
}
