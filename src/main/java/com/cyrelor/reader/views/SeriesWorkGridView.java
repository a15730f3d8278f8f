/*
 * Shows one work as a grid cell and keeps its read button in step with a download task. bind
 * attaches the cell to a task as an Observer and fills in the cover, subtitle and release date;
 * unbind, or detaching from the window, drops the observer, and update pushes each task change
 * onto the UI thread. Cells share static row heights set up by setGridSize, so onMeasure stretches
 * every cell in a row to the tallest one measured so far and pins the read button to the row's
 * bottom. onReadClick picks buying, reading, an update prompt or cancelling from the task's
 * download state.
 */
package com.cyrelor.reader.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.ObserverBase;
import com.cyrelor.base.WorkDownloadTask;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.CoverUrlBuilder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.layout.ImageLayoutManager;
import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SeriesWorkGridView extends LinearLayout implements Observer
{
  private static float density = -1f;
  /**
   * Grid shape shared by every cell; rowHeights holds the tallest measured height per row and only
   * grows until setGridSize replaces the array.
   */
  private static int columnCount;
  private static int[] rowHeights;

  private Work work;

  private ImageView cover;
  private TextView subName;
  private TextView date;
  private WorkProgressButton readButton;
  /**
   * Cover width divided by height: 0.75 until a work with a non-zero originalAspectRatio replaces
   * it, and that value then carries over to later binds of works without one.
   */
  private float aspectRatio = 0.75f;
  private FrameLayout.LayoutParams coverParams;
  private LinearLayout.LayoutParams buttonParams;
  private WorkDownloadTask workEntry;

  public SeriesWorkGridView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    // Cache the display density once for all instances
    if(density == -1f) density = getResources().getDisplayMetrics().density;
  }

  /**
   * Null while unbound or when the bound work has no id.
   */
  public String getWorkId()
  {
    String id = null;
    if((work != null) && (work.id != null)) { id = work.id; }
    return id;
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Stops observing the task so it no longer holds or notifies a cell that has left the window.
    super.onDetachedFromWindow();

    unbind();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // This won't work for one column
    if((columnCount <= 1) ||
       (rowHeights == null) || (rowHeights.length == 0))
    {
      return;
    }

    // Row comes from the task's grid position, e.g. position 7 with 3 columns lands in row 2; with
    // no task the cell counts as row 0.
    int row = 0;
    if(workEntry != null)
    {
      row = workEntry.position / columnCount;
    }

    int myHeight = getMeasuredHeight();
    // Raising the shared height here makes cells in the same row that are measured later take this
    // height too.
    if(myHeight > rowHeights[row]) { rowHeights[row] = myHeight; }

    int width = ImageLayoutManager.getInstance().getLayout(getResources()).columnWidth;
    // Cover height follows the ratio, e.g. a 300 px column at 0.75 gives 400 px.
    float height = width / aspectRatio;
    coverParams.width = width;
    coverParams.height = (int)height;

    cover.setLayoutParams(coverParams);

    if(buttonParams != null)
    {
      int readHeight = readButton.getHeight();
      // Pins the button to the row bottom: its top sits at the row height minus its own height
      // minus its bottom margin.
      int readY = rowHeights[row] - readHeight - buttonParams.bottomMargin;
      readButton.setY(readY);
    }

    setMeasuredDimension(getMeasuredWidth(), rowHeights[row]);
  }

  @Override
  public void update(Observable observable, Object o)
  {
    // Notifications from any other observable, such as a task this cell was bound to before, are
    // ignored.
    if(workEntry != observable) { return; }

    Activity activity = (Activity)this.getContext();
    // Posting through runOnUiThread keeps button changes on the UI thread whichever thread sent
    // the notification.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The cell may have been unbound or bound to another entry since this was posted.
        if(workEntry == observable) { readButton.bind(workEntry); }
      }
    });
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void bind(Work newWork, WorkDownloadTask entry)
  {
    // Detaches from the previous task first, since a cell can be bound again and would otherwise
    // keep receiving that task's updates.
    unbind();

    work = newWork;
    workEntry = entry;

    // Child views are looked up once and cached; a null cover marks the first bind.
    if(cover == null)
    {
      cover = (ImageView)findViewById(R.id.cover);
      subName = (TextView)findViewById(R.id.subname);
      date = (TextView)findViewById(R.id.date);
      readButton = (WorkProgressButton)findViewById(R.id.read);

      coverParams = (FrameLayout.LayoutParams)cover.getLayoutParams();
      buttonParams = (LinearLayout.LayoutParams)readButton.getLayoutParams();
    }

    cover.setContentDescription(newWork.fullName);

    loadCover(newWork);

    subName.setText(newWork.subName);
    date.setText(DateFormat.format("MMMM d, yyyy", newWork.released));

    readButton.setController(entry);
    readButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onReadClick();
      }
    });

    // The immediate update call applies the task's current state without waiting for its next
    // change.
    entry.addObserver(this);
    update(entry, null);
  }

  public void unbind()
  {
    if(workEntry != null)
    {
      workEntry.deleteObserver(this);
      workEntry = null;
    }
  }

  public void loadCover(Work work)
  {
    if(work == null) { return; }

    // A zero ratio means none is given, so the current ratio stays.
    if(work.originalAspectRatio != 0f)
    {
      aspectRatio = work.originalAspectRatio;
    }

    // Prefers originalCover and falls back to cover; with neither, the image is left as it was.
    Map<String, String> cover = work.originalCover;
    if(cover == null)
    {
      cover = work.cover;
    }

    if(cover != null)
    {
      ImageLayoutManager layoutManager = ImageLayoutManager.getInstance();
      Resources res = getResources();
      if(res != null)
      {
        ImageLayoutManager.Layout layout = layoutManager.getLayout(res);
        if(layout != null)
        {
          // A placeholder sized to the column width and ratio shows until Picasso replaces it with
          // the loaded cover.
          Bitmap placeholder = layoutManager.getPlaceholder(res, layout.columnWidth, aspectRatio);
          this.cover.setImageBitmap(placeholder);

          String coverUrl = CoverUrlBuilder.buildUrl(cover, aspectRatio, layout.columnWidth);
          Picasso.with(getContext()).load(coverUrl).into(this.cover);
        }
      }
    }
  }

  public void onReadClick()
  {
    if(workEntry == null) { return; }

    // Disabled to block repeated taps; within this method only the update dialog's onRead and
    // onDismiss turn it back on.
    readButton.setEnabled(false);

    AssetSource.DownloadStatus download = workEntry.download;
    final Context context = getContext();
    // No download yet means the work must be bought first; a finished download opens the reader,
    // possibly after an update prompt; any other state counts as in progress and is cancelled.
    if(download == null)
    {
      workEntry.startPurchase();
      AnalyticsManager.getInstance().trackWorkDownload(workEntry.work.id);
    }
    else if(download.isComplete())
    {
      if(workEntry.updateAvailable)
      {
        workEntry.showUpdateDialog(context, new ObserverBase.LoadCallback() {
          @Override
          public void onUpdate() {
            AnalyticsManager.getInstance().trackWorkUpdateDo(workEntry.work.id);
          }

          @Override
          public void onRead() {
            Work work = workEntry.work;
            context.startActivity(ReaderActivity.createIntent(context, work.id, work.rightToLeft));
            AnalyticsManager.getInstance().trackWorkUpdateRead(workEntry.work.id);
            readButton.setEnabled(true);
          }

          @Override
          public void onDismiss() {
            readButton.setEnabled(true);
          }
        });
        AnalyticsManager.getInstance().trackWorkUpdatePrompt(workEntry.work.id);
      }
      else
      {
        Work work = workEntry.work;
        context.startActivity(ReaderActivity.createIntent(context, work.id, work.rightToLeft));
        AnalyticsManager.getInstance().trackWorkRead(workEntry.work.id);
      }
    }
    else
    {
      workEntry.cancelDownload();
      AnalyticsManager.getInstance().trackWorkCancel(workEntry.work.id);
    }
  }

  /**
   * Must run before cells are measured for row equalising to apply; it also drops every height
   * recorded for the old shape.
   */
  public static void setGridSize(int columns, int rows)
  {
    rowHeights = new int[rows];
    columnCount = columns;
  }
}
