package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Layout;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Creates collections and layouts.
 *
 */
public class CollectionBuilder {
    /**
     * Group works by their series
     *
     * @param worksOnDevice List of works on device
     * @return Collection
     */
    public static Collection groupWorksBySeries(final LinkedList<Work> worksOnDevice, final Context context, int sortType) {
        // Null or empty input returns a fresh Collection before any sections list is assigned.
        if (null == worksOnDevice || worksOnDevice.size() == 0) {
            return new Collection();
        }

        // sortType 1 sorts sections by sortableName descending; every other value sorts ascending.
        // Both comparisons ignore case and expect a non-null sortableName.
        Comparator<Item> comparator;
        if(sortType == 1) {
            comparator = new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
                }
            };
        } else {
            comparator = new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
                }
            };
        }



        // Group series works so we can put them in an order
        TreeMap<String,TreeMap<String,Work>> seriesWorks = new TreeMap<String,TreeMap<String,Work>>();
        // Group singleWorks issues so we can put them in an order
        TreeMap<String,Work> singleWorks = new TreeMap<String,Work>();
        // Keyed by series id like seriesWorks. An entry is added exactly when a new seriesWorks
        // key is created, so every key there has its series here.
        HashMap<String, Series> seriesData = new HashMap<String,Series>();
        for(Work work : worksOnDevice)
        {
            // Works without a series id go to the Other section.
            if(null != work.series && null != work.series.id) {
                TreeMap<String, Work> series = seriesWorks.get(work.series.id);
                if(null == series) {
                    series = new TreeMap<String,Work>();
                    seriesWorks.put(work.series.id, series);
                    seriesData.put(work.series.id, work.series);
                }
                // TreeMap key: works with the same sortableName overwrite one another. A null
                // sortableName throws NullPointerException under natural ordering.
                series.put(work.sortableName, work);
            } else {
                singleWorks.put(work.sortableName, work);
            }
        }

        // Build collection
		Collection onDeviceCollection = new Collection();
		onDeviceCollection.sections = new LinkedList<Category>();
        Set<Map.Entry<String, TreeMap<String, Work>>> entries = seriesWorks.entrySet();
        for(Map.Entry<String, TreeMap<String, Work>> entry : entries) {
            // Never null here; see how seriesData is filled above.
            Series data = seriesData.get(entry.getKey());

            // Add section
            Category section = new Category();
			// The section takes the series' names; the final sort compares sortableName.
			section.id = data.id;
            section.name = data.name;
            section.subName = data.subName;
            section.fullName = data.fullName;
            section.sortableName = data.sortableName;
            section.objects = new ArrayList<Item>();

            TreeMap<String,Work> items = entry.getValue();
            Set<Map.Entry<String, Work>>workEntries = items.entrySet();
            // Works come out in case-sensitive sortableName order from the TreeMap, whatever
            // sortType is.
            for(Map.Entry<String,Work> workEntry: workEntries) {
                section.objects.add(workEntry.getValue());
            }

            // This needs to happen after adding works above
            section.layout = buildLayout(section);

            onDeviceCollection.sections.add(section);
        }

        // Add single issue works
        if(singleWorks.size() > 0) {
            Category section = new Category();
            // The fixed label "Other" is also its sortableName, so the final sort places this
            // section among the series sections by that string, not at the end.
            section.id = "Other";
            section.name = "Other";
            section.subName = "Other";
            section.fullName = "Other";
            section.sortableName = "Other";
            section.objects = new ArrayList<Item>();
            Set<Map.Entry<String, Work>> workEntries = singleWorks.entrySet();
            for(Map.Entry<String,Work> workEntry: workEntries) {
                section.objects.add(workEntry.getValue());
            }
            section.layout = buildLayout(section);
            onDeviceCollection.sections.add(section);
        }

        // Sort and that's it
        Collections.sort(onDeviceCollection.sections, comparator);
        return onDeviceCollection;
    }

    /**
     * Build, sort and group works into Series and Single Works sections.
     *
     * @param worksOnDevice  List of {@link Work} items.
     * @param context        {@link Context}
     * @param sortType       Integer determining how the works get sorted.
     * @return               {@link Collection}
     */
    public static Collection buildMyBooksCollection(final LinkedList<Work> worksOnDevice, final Context context, int sortType) {
        // Series are keyed by the series sortableName, not its id, so two series with the same
        // sortableName merge into one Series.
        Map<String, Series> seriesMap = new HashMap<String, Series>();
        TreeMap<String, Work> singleWorks = new TreeMap<String, Work>();

        // Null input goes through CollectionUtils.emptyIfNull. Empty input leaves both maps empty,
        // and the method then returns null.
        for (Work work : CollectionUtils.emptyIfNull(worksOnDevice)) {
            Item workSeries = work.series;
            if (workSeries != null && workSeries.id != null) {
                Series existingSeries = seriesMap.get(workSeries.sortableName);
                // A new Series is built from its first work; later works are appended to its works
                // list.
                if (existingSeries == null) {
                    existingSeries = new Series(work);
                } else {
                    existingSeries.works.add(work);
                }
                // Putting an existing key again stores the same instance, so the map is unchanged.
                seriesMap.put(work.series.sortableName, existingSeries);
            } else {
                // A later work with the same sortableName replaces an earlier single work.
                singleWorks.put(work.sortableName, work);
            }
        }

        // Establish collection sort order
        Comparator<Item> comparator;
        if(sortType == 1) {
            comparator = new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
                }
            };
        } else {
            comparator = new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
                }
            };
        }

        // Build the collection
        Collection collection = new Collection();
        collection.sections = new LinkedList<Category>();

        // Add series section
        if (!seriesMap.isEmpty()) {
            Category section = new Category();
            section.id = "my_books_in_cloud_series";
            section.name = context.getString(R.string.work_section_series);
            section.objects = new ArrayList<Item>();
            // HashMap order is arbitrary; the sort below is what fixes the series order.
            Set<Map.Entry<String, Series>> entries = seriesMap.entrySet();
            for (Map.Entry<String, Series> seriesEntry : entries) {
                Series series = seriesEntry.getValue();
				// Every grouped series is tagged "series" before it is added.
				series.type = "series";
                section.objects.add(series);
            }

            // Sort and add collection
            Collections.sort(section.objects, comparator);
            collection.sections.add(section);
        }

        // Add single issue section
        if (!singleWorks.isEmpty()) {
            Category section = new Category();
            section.id = "my_books_in_cloud_single_issue_works";
            section.name = context.getString(R.string.single_issue_label);
            section.objects = new ArrayList<Item>();
            Set<Map.Entry<String, Work>> entries = singleWorks.entrySet();
            for (Map.Entry<String, Work> entry : entries) {
                // TreeMap order here is case-sensitive; the sort below reorders case-insensitively
                // and by sortType.
                section.objects.add(entry.getValue());
            }

            // Sort and add collection
            Collections.sort(section.objects, comparator);
            collection.sections.add(section);
        }

        // Return the collection if there are any valid sections, otherwise return null.
        return collection.sections.isEmpty() ? null : collection;
    }

    /**
     * Only sections with one or two items get a layout. Any other size, including zero or three,
     * returns null.
     */
    public static Layout buildLayout(Category section) {
		int size = section.objects.size();
        if(size == 1) {
			ArrayList<Slot> sections = new ArrayList<Slot>(1);
			// A single item spans the full width in portrait and half the width in landscape. Both
			// slots use the same 0.5625 second value.
			sections.add(new Slot(1.0f, 0.5625f, null));
			LayoutDetail portrait = new LayoutDetail(sections, null);

			ArrayList<Slot> sections2 = new ArrayList<Slot>(1);
			sections2.add(new Slot(0.5f, 0.5625f, null));
			LayoutDetail landscape = new LayoutDetail(sections2, null);

			return new Layout(portrait, landscape);
        } else if(size == 2) {
			ArrayList<Slot> sections = new ArrayList<Slot>(2);
			sections.add(new Slot(0.5f, 0.5625f, null));
			sections.add(new Slot(0.5f, 0.5625f, null));
			// Two items each take half the width, and the same slot list is passed for both
			// orientations.
			return new Layout(new LayoutDetail(sections, null), new LayoutDetail(sections, null));
        } else {
            return null;
        }
    }

}
