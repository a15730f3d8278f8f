/*
 * Shows an item's description and toggles its line limit on tap. The text and separator views are
 * found once in onFinishInflate, so bind, setBundle, setExpanded, setSeparatorVisible and clear
 * all need inflation to have finished. bind and setBundle both go through show, which reads only
 * the Item's description.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.Work;

/**
 * The description of a work or a bundle. Collapsed, it shows its first lines; a tap expands or
 * collapses it.
 */
public class ItemDescriptionView extends LinearLayout {
    private static final int COLLAPSED_LINES = 4;

    private TextView description;
    private View separator;
    /**
     * Starts true, so the first tap calls setExpanded(false) and limits the text to
     * COLLAPSED_LINES. Only setExpanded ever sets the line limit.
     */
    private boolean expanded = true;

    public ItemDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        description = (TextView) findViewById(R.id.description);
        separator = findViewById(R.id.separator);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { setExpanded(!expanded); }
        });
    }

    public void bind(Work work) {
        show(work);
    }

    public void setBundle(ItemBundle bundle) {
        show(bundle);
    }

    private void show(Item item) {
        description.setText(item.description);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Integer.MAX_VALUE lifts the limit entirely.
        description.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }

    public void setSeparatorVisible(boolean visible) {
        separator.setVisibility(visible ? VISIBLE : GONE);
    }

    public void clear() {
        // Leaves the expanded state as it is.
        description.setText(null);
    }
}
