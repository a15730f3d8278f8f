/*
 * Lays out a work's detail screen: a cover backdrop behind a centred list of sections, plus
 * loading and error views. bindWork clears the previous sections and looks up the container views
 * on its first call. It then schedules a blurred cover load and inflates sections: header,
 * description and details every time, and feature, preview, series and related only when the work
 * has that data. Last it switches to the list state. setViewState fades views by state, and
 * onMeasure sizes and centres the list before the normal measure pass.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.reader.R;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Features;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.image.BlurBackgroundTask;

import java.util.List;
import java.util.Map;
import java.util.Timer;

public class WorkFragmentView extends FrameLayout
{
  private View loadingView;
  private View errorView;
  private LinearLayout listContainer;
  private ImageView coverImage;

  private WorkHeaderView headerView;
  private WorkFeatureView featureView;
  private ItemDescriptionView descriptionView;
  private ItemDetailsView detailsView;
  private WorkPreviewView previewView;
  private WorkSeriesView seriesView;
  private WorkRelatedView relatedView;

  private FrameLayout.LayoutParams listParams;
  /**
   * Holds the pending delayed cover load so a newer bind can cancel it.
   */
  private Timer coverTimer;

  public enum ContentState
  {
    LOADING, LIST, EMPTY_LIST, ERROR
  }

  public WorkFragmentView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public boolean isLoadingVisible()
  {
    // Also true before the first bind, while loadingView is still null.
    return loadingView == null || loadingView.getVisibility() == VISIBLE;
  }

  public void clearList()
  {
    if(listContainer != null)
    {
      listContainer.removeAllViews();
    }
  }

  public void resetViews()
  {
    // The list container is emptied so the next bind starts with no children; the header stops
    // observing and the other sections are cleared in place.
    clearList();

    if(headerView != null) { headerView.unobserve(); }
    if(featureView != null) { featureView.clearFeatures(); }
    if(descriptionView != null) { descriptionView.clear(); }
    if(detailsView != null) { detailsView.clear(); }
    if(previewView != null) { previewView.clear(); }
    if(seriesView != null) { seriesView.clear(); }
    if(relatedView != null) { relatedView.clear(); }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = MeasureSpec.getSize(widthMeasureSpec);

    // Skipped until bindWork has found the list and its layout params.
    if(listParams != null)
    {
      int orientation = getResources().getConfiguration().orientation;
      final float PHONE_WIDTH = 480f;

      // Landscape keeps at least 480 px and portrait the full width, and the list takes 80% if
      // that is wider, e.g. landscape 1920 gives 1536 at offset 192, landscape 500 gives 480 at
      // 10, and portrait 1080 gives 1080 at 0.
      float minPhone = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? PHONE_WIDTH : width;
      int desiredWidth = (int)Math.max(minPhone, (width * 0.8f));
      int offset = (width - desiredWidth) / 2;
      listParams.width = desiredWidth;
      listContainer.setLayoutParams(listParams);
      listContainer.setX(offset);
    }

    // Super runs after the list params change so the new width applies in this same pass.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setViewState(ContentState state)
  {
    // Every view is faded out first, so each state shows only its own views; EMPTY_LIST falls to
    // default and leaves all four hidden.
    fadeView(loadingView, false);
    fadeView(errorView, false);
    fadeView(coverImage, false);
    fadeView(listContainer, false);

    switch(state)
    {
      case LOADING:
      {
        fadeView(loadingView, true);
        break;
      }
      case LIST:
      {
        fadeView(coverImage, true);
        fadeView(listContainer, true);
        break;
      }
      case ERROR:
      {
        fadeView(errorView, true);
        break;
      }
      default:
      {
        break;
      }
    }
  }

  public void bindWork(Work work,
                       WorkDownloadTask entry,
                       OnClickListener readListener,
                       HorizontalImageViewer.OnCoverClickListener coverListener,
                       OnClickListener seriesListener,
                       WorkRelatedView.OnIntentListener intentListener)
  {
    resetViews();

    // A null listContainer marks the first bind, when the child views are looked up.
    if(listContainer == null)
    {
      loadingView = findViewById(R.id.loading);
      errorView = findViewById(R.id.error);
      listContainer = (LinearLayout)findViewById(android.R.id.list);
      coverImage = (ImageView)findViewById(R.id.cover);
      listParams = (FrameLayout.LayoutParams)listContainer.getLayoutParams();
    }

    LayoutInflater inflater = LayoutInflater.from(getContext());

    Map<String, String> cover = work.cover;
    // Same builder as the grid cells, asked for a 16:9 image 640 wide; a work without a cover
    // leaves the backdrop as it was.
    if(cover != null) { loadCoverLater(CoverUrlBuilder.buildUrl(cover, 16f / 9f, 640f)); }

    // Each section is inflated against the container with attachToRoot false and then added
    // explicitly, in on-screen order.
    headerView = (WorkHeaderView)inflater.inflate(R.layout.view_work_header, listContainer, false);
    headerView.bind(work, entry, readListener);
    listContainer.addView(headerView);

    // The features section appears only when at least one feature exists.
    if(work.features != null && work.features.numberOfFeatures() > 0)
    {
      Log.i("WorkFragmentView", "work num features = " + work.features.numberOfFeatures());
      this.featureView = (WorkFeatureView) inflater.inflate(R.layout.view_work_feature, listContainer, false);
      this.featureView.setFeatures(work.features);
      listContainer.addView(this.featureView);
    }
    else
    {
      Log.i("WorkFragmentView", "work is null OR num features = 0");
    }

    this.descriptionView = (ItemDescriptionView)inflater.inflate(R.layout.view_work_description, listContainer, false);
    this.descriptionView.bind(work);
    this.descriptionView.setSeparatorVisible(true);
    listContainer.addView(this.descriptionView);

    this.detailsView = (ItemDetailsView)inflater.inflate(R.layout.view_work_details, listContainer, false);
    this.detailsView.bind(work);
    this.detailsView.setSeparatorVisible(true);
    listContainer.addView(this.detailsView);

    if(work.previewImages != null)
    {
      this.previewView = (WorkPreviewView)inflater.inflate(R.layout.view_work_preview, listContainer, false);
      this.previewView.bind(work, coverListener);
      this.previewView.setSeparatorVisible(true);
      listContainer.addView(this.previewView);
    }

    if(work.series != null)
    {
      this.seriesView = (WorkSeriesView)inflater.inflate(R.layout.view_work_series, listContainer, false);
      this.seriesView.bind(work.series);
      this.seriesView.setOnClickListener(seriesListener);
      this.seriesView.setSeparatorVisible(true);
      listContainer.addView(this.seriesView);
    }

    List<Work> nextWorks = work.related;
    if(nextWorks != null && !nextWorks.isEmpty())
    {
      this.relatedView = (WorkRelatedView)inflater.inflate(R.layout.view_work_related, listContainer, false);
      this.relatedView.bind(work, intentListener);
      this.relatedView.setSeparatorVisible(true);
      listContainer.addView(this.relatedView);
    }

    // Shows the cover backdrop and the filled list once all sections are added.
    setViewState(ContentState.LIST);
  }

  private void loadCoverLater(String url)
  {
    // If the task has already been started then cancel it
    if (coverTimer != null)
    {
      coverTimer.cancel();
    }

    // Initialise the Timer and start it
    coverTimer = new Timer();
    coverTimer.schedule(new BlurBackgroundTask(getContext(), coverImage, url), 500);
  }

  private void fadeView(View v, boolean show)
  {
    // Null views are ignored, and hidden views become GONE.
    if(v == null) { return; }
    int animResId = show ? android.R.anim.fade_in : android.R.anim.fade_out;
    v.startAnimation(AnimationUtils.loadAnimation(getContext(), animResId));
    int visibility = show ? VISIBLE : GONE;
    v.setVisibility(visibility);
  }
}
