/*
 * Lays out cover tiles for a work's related items and turns a tap into an Intent, which it hands
 * to the caller's OnIntentListener. bind() rebuilds the tiles by inflating one CoverView per
 * related item into the contents layout and keeps them in coverViews. onMeasure() then sizes each
 * tile exactly, three per row at 3:4. openWork() picks the target screen from the item's type and
 * logs the selection against the bound work.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.CoverView;
import com.cyrelor.reader.DrawerActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * WorkRelatedView shows the covers of the works related to a work
 */
public class WorkRelatedView extends LinearLayout {
    private LinearLayout contents;
    private View separator;

    /**
     * Tracks the inflated tiles so onMeasure can size each one. clear() empties this list along
     * with the container.
     */
    private List<CoverView> coverViews = new ArrayList<>();

    private OnIntentListener listener;
    private Work work;

    // screen density
    private static float sDensity = -1f;

    public WorkRelatedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (sDensity == -1f)
            sDensity = getResources().getDisplayMetrics().density;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void bind(Work work, OnIntentListener listener) {
        clear();

        if (contents == null) {
            contents = (LinearLayout)findViewById(R.id.contents);
            separator = findViewById(R.id.separator);
        }

        this.listener = listener;
        this.work = work;
        // Listener and work are stored before this check. A bind with no related items therefore
        // still clears the old tiles and replaces both fields.
        if (work == null || work.related == null)
            return;

        Picasso picasso = Picasso.with(getContext());

        for (final Work related : work.related) {
            CoverView coverView = (CoverView)LayoutInflater.from(getContext()).inflate(R.layout.view_cover, contents, false);
            coverView.bind(related.cover, related.name, related.subName, picasso);
            coverView.setSubnameVisible(false);
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { openWork(related); }
            });
            // One-pixel padding leaves the border drawable visible around the cover.
            coverView.setPadding(1, 1, 1, 1);
            coverView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.image_border));

            contents.addView(coverView);
            coverViews.add(coverView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example at density 3 and width 1080: spacing is 30, cover width is (1080 - 30 - 60) / 3
        // = 330, and cover height is 440.
        float spacing = sDensity * 5 * 2;
        // three covers per row with a 3:4 aspect ratio
        float coverWidth = (width - spacing - spacing * 2) / 3f;
        float coverHeight = 4f * coverWidth / 3f;

        if (coverViews != null && !coverViews.isEmpty()) {
            for (CoverView coverView : coverViews) {
                coverView.measure(
                        MeasureSpec.makeMeasureSpec((int) coverWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) coverHeight, MeasureSpec.EXACTLY)
                );
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void clear() {
        if (contents != null)
            contents.removeAllViews();
        coverViews.clear();
    }

    /**
     * Needs a prior bind(), which is where separator is looked up.
     */
    public void setSeparatorVisible(boolean visible) {
        separator.setVisibility(visible ? VISIBLE : GONE);
    }

    public void openWork(Work work)
    {
        // Needs a bound work, because its id is sent with the analytics call.
        if (work == null || this.work == null)
            return;

        Context context = getContext();
        if (context == null)
            return;

        Intent intent = null;
        // Switching on a String needs a non-null type. Work and series open their own screens. Bio
        // gives no intent, so nothing opens and nothing is logged. Category, collection and any
        // other type go to the drawer screen with the type passed along.
        switch (work.type) {
            case "work":
                intent = WorkActivity.createIntent(context, work.id);
                break;
            case "series":
                intent = SeriesActivity.createIntent(context, work.id);
                break;
            case "bio":
                intent = null;
                break;
            case "category":
                intent = DrawerActivity.createIntentWithExtras(context, work.id, work.type, "", 0, false);
                break;
            case "collection":
                intent = DrawerActivity.createIntentWithExtras(context, work.id, work.type, "", 0, false);
                break;
            default:
                intent = DrawerActivity.createIntentWithExtras(context, work.id, work.type, "", 0, false);
                break;
        }

        if (intent != null) {
            listener.onIntent(intent);
            AnalyticsManager.getInstance().trackRelatedWorkSelected(work.id, this.work.id);
        }
    }

    /**
     * The host receives the Intent and decides how to launch it; this view never starts it.
     */
    public interface OnIntentListener {
        void onIntent(Intent intent);
    }
}
