/*
 * Shows a work's enabled features as a three-column grid of items, each with an icon and a title.
 * setFeatures builds the grid and its FeatureAdapter only when no grid exists yet. The adapter
 * maps each grid position to the matching enabled feature, using the feature array from Features
 * and two parallel lists of title and icon resources, and caches one inflated item per feature.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Features;

import java.util.ArrayList;
import java.util.List;

public class WorkFeatureView extends LinearLayout
{
  private static float density = -1f;

  private ExpandableHeightGridView grid;

  public class FeatureAdapter extends BaseAdapter
  {

    private final Context context;
    private WorkFeatureView owner;
    private final Features features;
    private List<FeatureItemView> itemViews = new ArrayList<FeatureItemView>();
    private List<Integer> titleIds = new ArrayList<Integer>();
    /**
     * Parallel to titleIds and to the order of Features.getFeatureArray: index n is the same
     * feature in all three.
     */
    private List<Integer> iconIds = new ArrayList<Integer>();

    public FeatureAdapter(Context c, Features features, WorkFeatureView owner)
    {
      this.context = c;
      this.features = features;
      this.owner = owner;
      this.titleIds.add(R.string.feature_motion);
      this.titleIds.add(R.string.feature_pano);
      this.titleIds.add(R.string.feature_parallax);
      this.titleIds.add(R.string.feature_sound);
      this.titleIds.add(R.string.feature_spread);
      this.iconIds.add(R.drawable.feature_motion);
      this.iconIds.add(R.drawable.feature_pano);
      this.iconIds.add(R.drawable.feature_parallax);
      this.iconIds.add(R.drawable.feature_sound);
      this.iconIds.add(R.drawable.feature_spread);
    }

    /**
     * Returns the cached item for a feature index, inflating it and setting its title and icon
     * only the first time; the grid's convertView is never reused.
     */
    private FeatureItemView getItemView(int index, int titleId, int iconId)
    {
      // Keep the cache indexed by feature so that sparse feature sets map correctly
      while (index >= this.itemViews.size())
      {
        this.itemViews.add(null);
      }

      FeatureItemView itemView = this.itemViews.get(index);

      if (itemView == null)
      {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated against owner with attachToRoot false so the layout's params resolve without
        // adding the item; they are then replaced with the AbsListView params a grid child needs.
        itemView = (FeatureItemView) inflater.inflate(R.layout.view_feature_item, owner, false);
        itemView.show(titleId, iconId);
        itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        itemViews.set(index, itemView);
      }

      return itemView;
    }

    @Override
    public int getCount()
    {
      return features.numberOfFeatures();
    }

    @Override
    public Object getItem(int i)
    {
      return null;
    }

    @Override
    public long getItemId(int i)
    {
      return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      FeatureItemView v = null;

      boolean[] hasFeatures = features.getFeatureArray();
      int nFeatures = this.titleIds.size();
      int currentFeature = 0;
      // Walks the array, counting enabled features until the position is reached, e.g. with only
      // pano and sound enabled, position 0 maps to index 1 and position 1 to index 3.
      for (int n = 0; n < nFeatures; n++ )
      {
        if (hasFeatures[n])
        {
          if(currentFeature == i)
          {
            v = getItemView(n, this.titleIds.get(n), this.iconIds.get(n));
            break;
          }
          else
          {
            currentFeature++;
          }
        }

      }

      // A position with no matching enabled feature gets a blank View instead of null.
      return v != null ? v : new View(this.context);
    }
  }

  public WorkFeatureView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    // Cache the display density once for all instances
    if(this.density == -1f)
    {
      this.density = getResources().getDisplayMetrics().density;
    }
  }

  public void setFeatures(Features workFeatures)
  {
    clearFeatures();

    // Setup the grid
    if (this.grid == null)
    {
      Context context = this.getContext();
      LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

      this.grid = new ExpandableHeightGridView(context);
      this.grid.setLayoutParams(layoutParams);
      this.grid.setGravity(Gravity.START);
      this.grid.setScrollContainer(false);
      this.grid.setNumColumns(3);
      this.grid.setExpanded(true);
      // Spacing of 7 dp converted to pixels, e.g. 14 px at density 2.
      this.grid.setVerticalSpacing((int)(7 * density));
      this.grid.setHorizontalSpacing((int)(7 * density));
      WorkFeatureView.FeatureAdapter adapter = new WorkFeatureView.FeatureAdapter(context, workFeatures, this);
      this.grid.setAdapter(adapter);

      addView(grid);
    }
  }

  public void clearFeatures()
  {
    // Removes every child view, the grid included.
    removeAllViews();
  }
}
