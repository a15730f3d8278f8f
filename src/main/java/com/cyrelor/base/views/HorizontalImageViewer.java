/*
 * Shows a row of cover tiles built from an image list, in one of two modes. With one column the
 * tiles form a horizontal scrolling strip. With more than one column, each tile's width comes from
 * a column width computed at measure time. Each tile's aspect ratio is parsed from the first key
 * of its image map. setImages fills the parallel covers and aspectRatios lists, and each cover's
 * tag holds its index into aspectRatios. onMeasure reads that index back to size the tile. clear
 * empties the container and both lists together so the indices stay aligned.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.reader.R;
import com.cyrelor.base.StringRes;
import com.cyrelor.base.net.models.ImageMapList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HorizontalImageViewer extends FrameLayout {

  public interface OnCoverClickListener {
    void onCoverClick(int index);
  }
  
  private HorizontalScrollView scroller;
  private LinearLayout container;
  /**
   * Shared by all instances and read from the display metrics by the first constructed one; -1
   * marks it as not yet read.
   */
  private static float density = -1.0f;
  
  private List<CoverView> covers = new ArrayList<>();
  private List<Float> aspectRatios = new ArrayList<>();
  private int columns = 1;

  public HorizontalImageViewer(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    if (density == -1.0f) {
      density = getResources().getDisplayMetrics().density;
    }
    
    scroller = new HorizontalScrollView(context, attrs);
    scroller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    
    container = new LinearLayout(context, attrs);
    container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    container.setOrientation(LinearLayout.HORIZONTAL);
    
    scroller.addView(container);
    addView(scroller);
  }

  public void setImages(
      final ImageMapList imagesList, int cols, final OnCoverClickListener onCoverClickListener) {
    // Clear any existing entries
    clear();
    
    // Are we a grid or a strip?
    columns = cols;
    
    if(imagesList !=null){
      List<Map<String,String>> images = imagesList.images;
      if (images == null || images.isEmpty()) return;

      Picasso picasso = Picasso.with(getContext());
      int coverHeight = (int) getResources().getDimension(R.dimen.work_cover_height);
      
      // Five density-independent pixels, converted to pixels, used as the margin around grid
      // tiles.
      int margin = (int) (5.0f * density);
      
      int count = 0;
      for (Map<String,String> imgs : images) {

        String key = firstImageKey(imgs);
        float aspectRatio = parseAspectRatio(key);
        // Initial tile width keeps the aspect ratio at the fixed cover height; for example, a
        // ratio of 0.75 with a 400 px height gives 300 px. A map with no keys gives a ratio of 0
        // and a width of 0.
        int w = (int) (coverHeight * aspectRatio);
        
        final CoverView cover = (CoverView) FrameLayout.inflate(getContext(), R.layout.view_cover, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, coverHeight);

        if( columns > 1 ){
          params.setMargins(margin, margin, margin, margin);
        }

        cover.setLayoutParams(params);

        cover.setPadding(1,1,1,1);
        cover.setBackgroundResource(R.drawable.image_border);

        // The tag is the zero-based index, set before count is incremented below, so it matches
        // this cover's position in aspectRatios.
        cover.setTag(count);
        cover.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                if (onCoverClickListener != null) {
                  int index = (int) v.getTag();
                  onCoverClickListener.onCoverClick(index);
                }
              }
            });
        
        // The pre-increment makes the spoken description one-based: the first cover is described
        // as image 1 while its tag is 0.
        String description = getResources().getString(
            StringRes.preview_image_view_description, ++count);
        // Names are passed as null, so bind leaves the text area untouched, and it is hidden on
        // the next line.
        cover.bind(imgs, null, null, picasso);
        cover.setTextAreaVisible(false);
        cover.setContentDescription(description);

        //If this is horizontal preview.
        if(columns == 1){
          cover.setCoverScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        container.addView(cover);
        covers.add(cover);
        aspectRatios.add(aspectRatio);
      }
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int fullWidth = MeasureSpec.getSize(widthMeasureSpec);
    float margins = 5.0f * density;

    if( columns > 1 ){

      // Takes off one outer margin pair plus one pair for each gap between columns. For example,
      // with density 2 (margin 10) and 3 columns on 1000 px: 1000 - 20 - 40 = 940, giving 313.3 px
      // per column.
      float usableWidth = (fullWidth - margins * 2.0f) - (((float)columns - 1) * (margins * 2.0f));

      // Width of each cover
      float wc = usableWidth / columns;

      if( covers != null && !covers.isEmpty() ) {
        for (CoverView cover : covers) {
          // The index of this cover tells us the aspect ratio
          int index = (Integer) cover.getTag();
          float aspectRatio = aspectRatios.get(index);

          // Get width from aspect ratio and height
          float w;
          float h;
          // Wide images span two columns plus the margin between them: in the example above, 2 *
          // 313.3 + 10 = 636.7 px wide, and at a ratio of 1.5 that is 424.4 px tall. Other images
          // take one column: at a ratio of 0.75 that is 313.3 px wide and 417.8 px tall.
          if (aspectRatio > 1.0f) {
            // 2x2 cover
            w = 2.0f * wc + margins;
            h = w / aspectRatio;
          } else {
            // 1x1 cover
            w = wc;
            h = w / aspectRatio;
          }

          cover.measure(
              MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY));
        }
      }
    } else if( covers != null && !covers.isEmpty() ){
      for (CoverView cover : covers) {
        // In strip mode each cover gets the parent's own specs, and the layout params set in
        // setImages are not applied here.
        cover.measure(widthMeasureSpec, heightMeasureSpec);
      }
    }

    super.onMeasure(widthMeasureSpec,heightMeasureSpec);
  }

  @Override
  public void setBackgroundColor(int color) {
    // The color goes to the inner strip container, not to this frame.
    container.setBackgroundColor(color);
  }

  public void clear() {
    if (container != null) {
      container.removeAllViews();
    }
    covers.clear();
    aspectRatios.clear();
  }
  
  /**
   * Which key comes first depends on the map's iteration order, so the map should hold a single
   * size key or be ordered.
   */
  private String firstImageKey(Map<String, String> imgs) {
    if (imgs == null) return null;
    Iterator<String> iter = imgs.keySet().iterator();
    return iter.hasNext() ? iter.next() : null;
  }
  
  /**
   * The key is read as width and height separated by "x"; for example, "600x800" gives 600 / 800 =
   * 0.75.
   */
  private float parseAspectRatio(String key) {
    if (key == null) return 0.0f;
    String[] parts = key.split("x");
    return Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
  }
}
