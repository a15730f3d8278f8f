/*
 * Feeds a ListView from ItemsLoader rows. setItems copies and filters the rows, and getView
 * inflates each row's own layout and binds it as a header TextView or a GroupingView.
 * onMovedToScrapHeap empties GroupingViews as the list recycles them. The two view types mean the
 * list hands back only a convertView of the same kind, which is what keeps the casts in getView
 * valid.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.views.GroupingView;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;

/**
 * The rows of a browse list: a section header shows its title, a group of slots is drawn by a
 * GroupingView. Without showHeaders the section headers are left out.
 */
public class BookListAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    public interface ItemClickListener {
        void onItemClick(Item item, int position, int column);
    }

    private final LayoutInflater inflater;
    private final Picasso picasso;
    private final boolean editing;
    private final boolean showHeaders;
    private final ItemClickListener listener;
    /**
     * The adapter's own copy; setItems clears and refills it, so later changes to the list passed
     * in do not reach the adapter.
     */
    private final LinkedList<ItemsLoader.Row> rows = new LinkedList<>();

    public BookListAdapter(Context context, boolean editing, boolean showHeaders, ItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.picasso = Picasso.with(context);
        this.editing = editing;
        this.showHeaders = showHeaders;
        this.listener = listener;
    }

    public void setItems(LinkedList<ItemsLoader.Row> items) {
        rows.clear();
        for (ItemsLoader.Row row : CollectionUtils.emptyIfNull(items)) {
            // Example: rows header, group, group, header, group with showHeaders false leave three
            // groups at positions 0 to 2, and those filtered positions are what getView passes to
            // bind.
            if (showHeaders || !(row instanceof ItemsLoader.SectionHeader)) {
                rows.add(row);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ItemsLoader.Row getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not follow its row when setItems changes the
        // list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof ItemsLoader.SectionHeader ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemsLoader.Row row = getItem(position);
        // The layout comes from the row, so a header's layout must inflate to a TextView and a
        // group's to a GroupingView for the casts below.
        View view = convertView != null ? convertView : inflater.inflate(row.getLayoutRes(), parent, false);
        if (row instanceof ItemsLoader.SectionHeader) {
            ((TextView) view).setText(((ItemsLoader.SectionHeader) row).title);
        } else {
            ((GroupingView) view).bind((ItemsLoader.SlotGroup) row, position, picasso, listener, editing);
        }
        return view;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // the covers and carousels of a row are bound again when it is reused
        if (view instanceof GroupingView) {
            ((GroupingView) view).removeAllViews();
        }
    }
}
