/*
 * Supplies grid item views for a series, pairing the work and the download task found at the same
 * index of the two lists the caller passes in. getView binds each SeriesWorkGridView to its pair
 * and gives every view one click listener, and measureItems measures every position at a fixed
 * width. getItem and getItemId carry no data.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrelor.reader.R;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.views.SeriesWorkGridView;

import java.util.LinkedList;
import java.util.List;

public class SeriesWorkAdapter extends BaseAdapter {

    private Context context;
    private List<Work> works;
    private LinkedList<WorkDownloadTask> items;
    private View.OnClickListener itemClickListener;

    public SeriesWorkAdapter(Context context, List<Work> works, LinkedList<WorkDownloadTask> items,
                             View.OnClickListener itemClickListener) {
        this.context = context;
        this.works = works;
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Each position gets a newly inflated view, measured at exactly width pixels wide with no
     * height limit; the adapter keeps none of these views.
     */
    public void measureItems(int width) {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = getCount();
        for (int i = 0; i < count; i++) {
            SeriesWorkGridView itemView = (SeriesWorkGridView) getView(i, null, null);
            itemView.measure(widthSpec, heightSpec);
        }
    }

    @Override
    public int getCount() {
        // The count follows works, so items needs at least as many entries or getView fails with
        // an index error.
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        SeriesWorkGridView itemView;
        if (convertView == null) {
            WorkDownloadTask downloadTask = items.get(position);
            Work work = works.get(position);
            itemView = (SeriesWorkGridView) layoutInflater
                    .inflate(R.layout.view_series_work_grid, parent, false);
            itemView.bind(work, downloadTask);
        } else {
            itemView = (SeriesWorkGridView) convertView;
            // A recycled view shows the work and download state of this position.
            itemView.bind(works.get(position), items.get(position));
        }

        // One listener serves every item, so it has to tell the items apart by the clicked view.
        itemView.setOnClickListener(itemClickListener);
        return itemView;
    }

}
