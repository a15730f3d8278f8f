/*
 * Wires three buttons, held by index, to a mode toggle and two sheet requests, and lets callers
 * tint each button's top icon. The mode is held here. A tap flips it, updates the label and icon
 * through setMode, and then tells the ModeListener. The buttons are found in onFinishInflate, so
 * every method that touches them needs inflation to be done. After reset, taps still flip the mode
 * but notify no one.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyrelor.reader.R;

/**
 * The bar above a series' episodes: button 0 switches list (mode 0) and grid (mode 1), button 1
 * opens the sort sheet and button 2 the filter sheet. A tinted icon marks a sort or filter in use.
 */
public class SeriesEpisodeSectionHeaderView extends LinearLayout {

    public interface ModeListener {
        void onModeChanged(int newMode);
    }

    public interface SheetListener {
        void showSortSheet();

        void showFilterSheet();
    }

    /**
     * Index 0 is the mode button, 1 is sort and 2 is filter. The index arguments of the public
     * methods follow this order.
     */
    private TextView[] buttons;
    private int mode;
    private ModeListener modeListener;
    private SheetListener sheetListener;

    public SeriesEpisodeSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        buttons = new TextView[] {
                (TextView) findViewById(R.id.mode_button),
                (TextView) findViewById(R.id.sort_button),
                (TextView) findViewById(R.id.filter_button)};
        buttons[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(mode == 0 ? 1 : 0);
                // Called after setMode, so the listener receives the mode that is already shown.
                if (modeListener != null) modeListener.onModeChanged(mode);
            }
        });
        buttons[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetListener != null) sheetListener.showSortSheet();
            }
        });
        buttons[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetListener != null) sheetListener.showFilterSheet();
            }
        });
    }

    /**
     * The mode button offers the other mode: "Grid" while the list shows, "List" while the grid
     * shows.
     */
    public void setMode(int mode) {
        // Any value other than 0 gets the list label and icon.
        this.mode = mode;
        buttons[0].setText(mode == 0 ? R.string.series_mode_grid : R.string.series_mode_list);
        // The icon is set as the top drawable, which icon() reads back. This replaces the previous
        // drawable, so a color filter set earlier on button 0's icon does not carry over.
        buttons[0].setCompoundDrawablesWithIntrinsicBounds(0,
                mode == 0 ? R.drawable.series_mode_grid : R.drawable.series_mode_list, 0, 0);
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

    public void setSortAndFilterListener(SheetListener listener) {
        sheetListener = listener;
    }

    public void setIconColorFilter(int index) {
        icon(index).setColorFilter(ContextCompat.getColor(getContext(), R.color.series_option_active),
                PorterDuff.Mode.SRC_IN);
    }

    public void clearIconColorFilter(int index) {
        icon(index).clearColorFilter();
    }

    private Drawable icon(int index) {
        // getCompoundDrawables returns left, top, right and bottom, so [1] is the top icon, and
        // the button must have one. mutate gives this button its own drawable state, so the filter
        // does not tint other uses of the same image.
        return buttons[index].getCompoundDrawables()[1].mutate();
    }

    public void setButtonContentDescription(int index, String description) {
        buttons[index].setContentDescription(description);
    }

    public void reset() {
        modeListener = null;
        // The mode is kept.
        sheetListener = null;
    }
}
