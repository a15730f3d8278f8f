/*
 * Process-wide singleton that derives three-column grid measurements for portrait and landscape
 * from a frame size and the screen density, and hands out solid placeholder bitmaps shared by
 * size. computeLayout writes both Layout objects from the frame dimensions. getLayout then picks
 * one by the current orientation. Until computeLayout runs, every Layout field is zero. init
 * replaces both Layout objects, so a Layout fetched earlier keeps its old values.
 */
package com.cyrelor.reader.layout;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.cyrelor.reader.R;

import java.util.HashMap;
import java.util.Locale;

public class ImageLayoutManager {

    /**
     * Pixel measurements for one orientation, filled by fillLayout with values truncated to int.
     */
    public class Layout {
        public int spacingW;

        public int spacingH;

        public int columnWidth;

        public int thirdColumnOffset;

        public int contentWidth;

        @Override
        public String toString() {
            return "Layout:\n spacing (w, h) = " + this.spacingW + ", " + this.spacingH + '\n' +
                    " column widths = " + this.columnWidth + " : " + this.thirdColumnOffset + " : " + this.contentWidth;
        }
    }

    private static ImageLayoutManager instance;

    /**
     * Static map from a "WxH" key to its placeholder; this class only adds entries, so callers
     * share one Bitmap per size.
     */
    private static HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * -1 means not yet read; density is taken from the first Resources passed to computeLayout and
     * kept for the whole process.
     */
    private static float density = -1f;

    private boolean laidOut;

    private Layout layoutLandscape;

    private Layout layoutPortrait;

    private ImageLayoutManager() {
        init();
    }

    public static synchronized ImageLayoutManager getInstance() {
        if (instance == null) {
            instance = new ImageLayoutManager();
        }

        return instance;
    }

    public Layout getLayout(Resources resources) {
        boolean inPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return layoutFor(inPortrait);
    }

    public void init() {
        this.laidOut = false;
        this.layoutPortrait = new Layout();
        this.layoutLandscape = new Layout();
    }

    private Layout layoutFor(boolean inPortrait) {
        return inPortrait ? this.layoutPortrait : this.layoutLandscape;
    }

    public boolean isLaidOut() {
        return this.laidOut;
    }

    public void computeLayout(Resources resources, int frameWidth, int frameHeight) {
        if (this.laidOut) {
            return;
        }

        if (density == -1f) {
            density = resources.getDisplayMetrics().density;
        }

        Log.v("ImageLayoutManager", "frame layout size = " + frameWidth + ", " + frameHeight);

        int largeDimension;
        int smallDimension;
        // The portrait layout always gets the short side as width. The landscape layout gets
        // frameHeight, which a wide frame replaces with 80% of its long side, never below 480. For
        // 1920x1080 that gives portrait 1080 and landscape max(480, 1536) = 1536; for 1080x1920,
        // landscape is 1920.
        if (frameWidth < frameHeight) {
            largeDimension = frameHeight;
            smallDimension = frameWidth;
        } else if (frameWidth == frameHeight) {
            largeDimension = frameWidth;
            smallDimension = frameHeight;
        } else {
            largeDimension = frameWidth;
            frameWidth = frameHeight;
            frameHeight = (int) Math.max(480f, largeDimension * 0.8f);
            smallDimension = frameWidth;
        }

        fillLayout(true, smallDimension, largeDimension);
        fillLayout(false, frameHeight, smallDimension);
    }

    private void fillLayout(boolean isPortrait, int width, int height) {
        Layout layout = layoutFor(isPortrait);

        // Spacing is 5dp in pixels. With density 2 and width 1080: spacing 10, content 1080 - 20 =
        // 1060, column (1060 - 40) / 3 = 340, third-column offset 10 + 680 = 690.
        float spacing = density * 5f;

        float availableContentWidth = width - (spacing * 2);

        // Three columns with 2 fixed spacing inbetween
        float columnWidth = (availableContentWidth - (2 * (spacing * 2))) / 3;

        layout.spacingW = layout.spacingH = (int) (spacing);
        layout.columnWidth = (int) columnWidth;
        layout.thirdColumnOffset = (int) (spacing + (2 * columnWidth));
        layout.contentWidth = (int) availableContentWidth;
        Log.v("ImageLayoutManager", layout.toString());
    }

    /**
     * Height is width / aspectRatio, truncated; width 300 and ratio 0.75 give 400 and the key
     * "300x400". A cache hit returns the same Bitmap as earlier calls, so drawing into it changes
     * every later placeholder of that size.
     */
    public Bitmap getPlaceholder(Resources res, int width, float aspectRatio) {
        int height = (int) (width / aspectRatio);

        String key = String.format(Locale.US, "%dx%d", width, height);
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(res.getColor(R.color.placeholder_background));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);

            Bitmap iconBitmap = BitmapFactory.decodeResource(res, R.drawable.stat_notify_logo);
            // The logo is centred with integer offsets; if it is larger than the bitmap, the
            // offsets go negative and the logo is clipped.
            canvas.drawBitmap(iconBitmap, (width - iconBitmap.getWidth()) / 2, (height - iconBitmap.getHeight()) / 2,
                    paint);

            bitmapCache.put(key, bitmap);
        }

        return bitmap;
    }

}
