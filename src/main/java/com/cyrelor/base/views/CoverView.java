/*
 * Cover tile that loads a cover image sized to its own measured width, with an optional name and
 * subname text area beneath it. bind must run first: it finds the child views, stores the image
 * map and Picasso instance, and captures the layout params. Later measure passes use all of these
 * to build an image URL and load it. Before bind, the view measures like a plain FrameLayout and
 * loads nothing.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class CoverView extends FrameLayout {

  private Map<String,String> images;
  private Picasso picasso;
  
  private ImageView coverImage;
  private LinearLayout textArea;
  
  private TextView nameView;
  private TextView subnameView;
  
  private LinearLayout.LayoutParams layoutParams;
  
  public CoverView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  /**
   * Child views are looked up only on the first call, when coverImage is still null. A null image
   * map keeps any map set earlier. An empty or null name leaves both texts as they were, and a
   * missing subname repeats the name.
   */
  public void bind(
      Map<String,String> imgs,
      String name, 
      String subname,
      Picasso p) {
    if (coverImage == null) {
      coverImage = (ImageView) findViewById(R.id.cover_image_view);
      textArea = (LinearLayout) findViewById(R.id.text_area);
      nameView = (TextView) findViewById(R.id.cover_name);
      subnameView = (TextView) findViewById(R.id.cover_subname);      
      layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
    }
    picasso = p;
    if (imgs != null) {
      images = imgs;
    }
    
    if (name != null && !name.isEmpty()) {
      nameView.setText(name);
      subnameView.setText((subname == null || subname.isEmpty()) ? name : subname);
    }
  }
  
  public void setTextAreaVisible(boolean visible) {
    if (textArea != null) {
      textArea.setVisibility(visible ? VISIBLE : GONE);
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // layoutParams is only captured in bind, so a measure pass before bind falls back to the
    // default measuring.
    if (layoutParams == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    
    // The measured spec sizes are written back into the view's own layout params and reapplied
    // before measuring.
    layoutParams.width = width;
    layoutParams.height = height;
    this.setLayoutParams(layoutParams);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (images != null && picasso != null) {
      // Asks for an image at 0.75 for the given width. The request is issued on every measure pass
      // that has images and a Picasso instance.
      String url =  CoverUrlBuilder.buildUrl(images, 0.75F, width);

      if (url != null && coverImage != null) {
        picasso.load(url)
          .into(coverImage);
      } else {
        Log.e("CoverView","url or cover is null ");
      }
    }
  }

  public void setContentDescription(String description) {
    // coverImage is only found by bind, so this must be called after bind.
    coverImage.setContentDescription(description);
  }

  public void setCoverScaleType(ImageView.ScaleType scaleType) {
    if (coverImage != null) coverImage.setScaleType(scaleType);
  }

  public void setSubnameVisible(boolean visible) {
    if (subnameView != null) {
      subnameView.setVisibility(visible ? VISIBLE : GONE);
    }
  }

}
