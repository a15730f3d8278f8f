/*
 * Shows one page thumbnail in the scrubber strip. setScrubberItem fills the page label and content
 * description, starts a background ThumbnailLoader that decodes the preferred preview image into
 * the ImageView, and subscribes to the item's tracker. Tracker notifications arrive through
 * update, which re-posts to the UI thread to toggle the enabled state and the loading view. draw
 * layers a selected border, a focus border and a state-driven overlay drawable over the children,
 * and onLayout scrolls the enclosing ScrubberView to a visible item. The child views are looked up
 * on the first setScrubberItem call, so that call must come before update or updateEnabled.
 */
package com.cyrelor.base.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.StringRes;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.ContentState;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ScrubberItemView
    extends FrameLayout
    implements Observer
{
    /**
     * The border paints are static, so every instance shares them; the constructor can recolour
     * them from resources, which changes all items at once.
     */
    private static final Paint selectedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint focusedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        selectedBorderPaint.setColor(Color.RED);
        selectedBorderPaint.setStyle(Paint.Style.STROKE);
        selectedBorderPaint.setStrokeWidth(5);
        focusedBorderPaint.setColor(Color.WHITE);
        focusedBorderPaint.setStyle(Paint.Style.STROKE);
        focusedBorderPaint.setStrokeWidth(5);
    }

    /**
     * The tracker currently shown; it is null until setScrubberItem, which is why draw, onLayout
     * and onDetachedFromWindow check it.
     */
    public ContentState.Tracker item;
    private ViewDrawableCallback overlay;
    private ImageView image;
    private TextView pageNumber;
    private View loadingView;
    private Rect hitRect = new Rect();
    /**
     * Both descriptions are loaded on the first setScrubberItem call and then reused by every
     * item.
     */
    private static String coverDescription, pageDescription;

    public ScrubberItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // We do some drawing!
        setWillNotDraw(false);

        Resources resources = context.getResources();
        overlay = new ViewDrawableCallback(this, resources.getDrawable(R.drawable.over_state));

        // A colour value of 0, fully transparent, counts as unset and keeps the red or white
        // default.
        int borderColor = resources.getColor(R.color.scrubber_selected_border_color);
        if (borderColor != 0) { selectedBorderPaint.setColor(borderColor); }

        borderColor = resources.getColor(R.color.scrubber_focused_border_color);
        if (borderColor != 0) { focusedBorderPaint.setColor(borderColor); }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (item != null && item.isVisible()) {
            canvas.drawRect(1, 1, getWidth() - 2, getHeight() - 2, selectedBorderPaint);
        }
        if (item != null && hasFocus()) {
            // This border is inset one pixel more than the selected border, so both strokes stay
            // visible when an item is selected and focused at once.
            canvas.drawRect(1, 1, getWidth() - 3, getHeight() - 3, focusedBorderPaint);
        }
        // The overlay is drawn last, so its state-dependent image covers the children and both
        // borders.
        overlay.drawTo(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forwarding the view's drawable state keeps the overlay in step with changes such as
        // pressed, focused or enabled, which it cannot observe itself.
        overlay.applyState(getDrawableState());
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        overlay.jumpToCurrent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unsubscribing means the tracker no longer calls update on a view that has left the
        // window.
        if (item != null) { item.deleteObserver(this); }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // If the view is selected, scroll it into view.
        if (item != null && item.isVisible()) {
            // This assumes the hierarchy ScrubberView, then LinearLayout, then this item; any
            // other parents make these casts throw ClassCastException.
            ScrubberView scrubber =
                (ScrubberView)(((LinearLayout)getParent()).getParent());
            getHitRect(hitRect);
            // The hit rect is in the parent LinearLayout's coordinates, and its top-left corner is
            // used directly as the scroll offset for the item.
            scrubber.scrollTo(hitRect.left, hitRect.top);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The overlay bounds follow the measured size, so the overlay covers the whole item.
        overlay.setBounds(getMeasuredWidth(), getMeasuredHeight());
    }

    public void setScrubberItem(int pageIndex, ContentState.Tracker item,
                                String contentPath, AssetSource assetSource) {
        // The child lookups happen once, and later calls reuse the cached views when this view is
        // rebound to another item.
        if (image == null) {
            image = findViewById(R.id.image);
            pageNumber = findViewById(R.id.page_number);
            loadingView = findViewById(R.id.loading);
        }

        if (pageDescription == null) {
            final Resources r = getResources();
            coverDescription = r.getString(StringRes.scrubber_item_cover_description);
            pageDescription = r.getString(StringRes.scrubber_item_page_description);
        }

        // pageIndex picks the label. 0 is the cover and shows no number. A positive value such as
        // 3 shows "3" and formats the description with 3. A negative value, which ScrubberView
        // passes as -9999 when not indexed, hides the number and uses the tracker's pageId.
        if (pageIndex == 0) {
            pageNumber.setVisibility(GONE);
            image.setContentDescription(coverDescription);
        } else if (pageIndex > 0) {
            pageNumber.setText(String.valueOf(pageIndex));
            pageNumber.setVisibility(VISIBLE);
            // The same pattern gets an int here and item.pageId below, so its placeholder must
            // accept both.
            image.setContentDescription(String.format(Locale.getDefault(), pageDescription, pageIndex));
        } else {
            pageNumber.setVisibility(GONE);
            image.setContentDescription(String.format(Locale.getDefault(), pageDescription, item.pageId));
        }

        // The tracker must be stored before updateEnabled, which reads isReady from it.
        this.item = item;
        updateEnabled();
        item.addObserver(this);

        // Each call starts a new loader; the bitmap arrives later through onPostExecute.
        new ThumbnailLoader(item, image, contentPath, assetSource).execute();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observers can be notified from any thread; post runs the view changes on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                updateEnabled();
                invalidate();
            }
        });
    }

    /**
     * A view that is not ready is disabled, so it fires no click, and it shows the loading view
     * until a notification reports it ready.
     */
    private void updateEnabled() {
        if (item.isReady()) {
            setEnabled(true);
            loadingView.setVisibility(GONE);
        } else {
            setEnabled(false);
            loadingView.setVisibility(VISIBLE);
        }
    }

    /**
     * This is a static nested class, so it holds no implicit reference to the enclosing view; it
     * still references the target ImageView, which the lint warning is about.
     */
    @SuppressLint("StaticFieldLeak")
    private static final class ThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {
        // thumbnail sizes in order of preference; the first one present is used
        private static final String[] thumbnailSizes = {
            "256x144",
            "81x144",
            "160x90",
            "50x90",
            "192x144",
            "108x144",
            "135x90",
            "60x90"
        };

        private final ContentState.Tracker item;
        private final ImageView target;
        private final String basePath;
        private final AssetSource assets;

        public ThumbnailLoader(ContentState.Tracker item,
                               ImageView target,
                               String basePath,
                               AssetSource assets) {
            this.item = item;
            this.target = target;
            this.basePath = basePath;
            this.assets = assets;
        }

        @Override
        protected Bitmap doInBackground(Void... parameters) {
            String resource = null;

            try {
                // The first size in preference order that is present in previewImages wins. For
                // example, with only 160x90 and 50x90 available, it picks 160x90.
                for (String thumb : thumbnailSizes) {
                    if (item.previewImages.containsKey(thumb)) {
                        resource = item.previewImages.get(thumb);
                        break;
                    }
                }

                if (resource == null) {
                    Log.w("ScrubberLoader", "failed to find asset for scrubber image");
                    return null;
                }

                // try-with-resources closes the asset stream after decoding, also when decoding
                // throws.
                try (InputStream stream = assets.openAsset(basePath, resource)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    if (bitmap != null) {
                        // Marking the bitmap as default (160 dpi) density makes ImageView scale it
                        // to the screen density instead of drawing it at raw pixel size.
                        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    }

                    return bitmap;
                }
            } catch (IOException | OutOfMemoryError e) {
                Log.w("ScrubberLoader", "failed to load scrubber image", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the ImageView showing whatever image it already had.
            if (bitmap == null) {
                Log.w("ScrubberLoader", "failed to load scrubber image");
            } else {
                target.setImageBitmap(bitmap);
            }
        }
    }
}
