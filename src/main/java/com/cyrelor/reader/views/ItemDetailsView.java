/*
 * Builds a multi-line summary of a work from formatted string resources and puts it into one
 * TextView. The views are looked up in onFinishInflate, so bind, setSeparatorVisible and clear
 * need inflation to be done.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Work;

/**
 * The details of a work: publisher, release date, number of pages and download size.
 */
public class ItemDetailsView extends LinearLayout {
    private TextView details;
    private View separator;

    public ItemDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        details = (TextView) findViewById(R.id.details);
        separator = findViewById(R.id.separator);
    }

    public void bind(Work work) {
        Resources res = getResources();
        StringBuilder text = new StringBuilder();
        // The publisher line appears only when the work has a publisher. The release, pages and
        // size lines always appear.
        if (work.getPublisher() != null) {
            text.append(res.getString(R.string.work_details_publisher, work.getPublisher().name)).append('\n');
        }
        text.append(res.getString(R.string.work_details_released, work.getRelease())).append('\n');
        text.append(res.getString(R.string.work_details_pages, work.getNumPages())).append('\n');
        // The last line gets no newline, so the text never ends in an empty line.
        text.append(res.getString(R.string.work_details_size, work.getScriptSize()));
        details.setText(text);
    }

    public void setSeparatorVisible(boolean visible) {
        separator.setVisibility(visible ? VISIBLE : GONE);
    }

    public void clear() {
        // Only empties the text; the separator keeps its visibility.
        details.setText(null);
    }
}
