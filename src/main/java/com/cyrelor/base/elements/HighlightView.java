/*
 * Draws a striped highlight over a container's shape and shows it only through a sliding mask. On
 * the first draw after a size change, it captures the container's alpha and builds a shader that
 * keeps a repeating colour stripe only where that alpha is set. It also renders a mask bitmap from
 * a drawable resource. Each onDraw paints the striped shape, then composites the mask, shifted by
 * maskX, with DST_IN, so the stripes survive only under the mask. onSizeChanged drops both bitmaps
 * so they are rebuilt at the new size, and setMaskX moves the mask and asks for a redraw.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;

import com.cyrelor.reader.R;

@SuppressLint("ViewConstructor")
public class HighlightView extends View {

    private final Paint maskPaint = new Paint();
    private final Paint layerPaint = new Paint();

    private ContainerView container;
    public int color;
    private Rect clipRect;
    private RectF boundsF;
    private Bitmap baseBitmap;
    private Bitmap gradientBitmap;
    private Bitmap maskBitmap;
    private Paint shaderPaint;

    private float maskX;

    public HighlightView(ContainerView container, int color) {
        super(container.getContext());

        this.container = container;
        this.color = color;

        layerPaint.setFilterBitmap(false);
        layerPaint.setColor(Color.GREEN);
        // DST_IN on the layer paint means that when the layer is restored, what is already on the
        // canvas keeps only the alpha of the layer's contents, which is the shifted mask.
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        gradientBitmap = createGradient();
        // The view draws through a software layer, so the saveLayer and shader compositing in
        // onDraw run on the CPU.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private Bitmap createGradient() {
        // A 20×1 bitmap whose left 10 pixels stay transparent and whose right 10 are filled with
        // color; tiled with REPEAT, it gives 10-pixel coloured stripes every 20 pixels across the
        // width.
        Bitmap localGradientBitmap = Bitmap.createBitmap(20, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(localGradientBitmap);

        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(10, 0, 20, 1, paint);

        return localGradientBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both bitmaps are built lazily because the size is known only after layout; if either
        // comes back null, this check runs again on the next draw.
        if(baseBitmap == null || maskBitmap == null) {
            int w = getWidth();
            int h = getHeight();
            baseBitmap = container.captureAlphaBitmap(w, h);
            maskBitmap = createMask(w, h);

            if(baseBitmap != null) {
                BitmapShader baseShader = new BitmapShader(baseBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                BitmapShader gradientShader = new BitmapShader(gradientBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                // The gradient is the destination of DST_IN and keeps only the base bitmap's
                // alpha, so stripes appear only where the captured container is opaque.
                ComposeShader composeShader = new ComposeShader(gradientShader, baseShader, PorterDuff.Mode.DST_IN);

                shaderPaint = new Paint();
                shaderPaint.setColor(Color.BLUE);
                shaderPaint.setStyle(Paint.Style.FILL);
                shaderPaint.setShader(composeShader);
            }
        }

        if(shaderPaint != null)
            canvas.drawRect(boundsF, shaderPaint);

        canvas.saveLayer(boundsF, layerPaint);
        // The translate is applied inside the saved layer and undone by restore; any part of the
        // mask moved past boundsF is clipped by the layer bounds.
        canvas.translate(maskX, 0);
        if(maskBitmap != null)
            canvas.drawBitmap(maskBitmap, clipRect, clipRect, maskPaint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // clipRect must be set before createMask runs from onDraw, since it is used there as both
        // the source and the destination rectangle.
        clipRect = new Rect(0, 0, w, h);
        boundsF = new RectF(0, 0, w, h);
        baseBitmap = null;
        maskBitmap = null;
    }

    @Keep
    public void setMaskX(float maskX) {
        this.maskX = maskX;

        invalidate();
    }

    private Bitmap createMask(int width, int height) {

        Bitmap mask = null;

        // Bitmap.createBitmap rejects a zero dimension, so the method logs and returns null
        // instead, and onDraw then draws no mask.
        if(width != 0 && height != 0) {
            try {
                mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas(mask);

                Bitmap maskOverlay = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.highlight_mask_update);
                maskOverlay = Bitmap.createScaledBitmap(maskOverlay, width, height, false);

                // With CLAMP, the last column repeats past x=20, so drawPaint leaves x<10
                // transparent and fills everything from x=10 rightward with color.
                BitmapShader bs = new BitmapShader(gradientBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                maskPaint.setShader(bs);
                maskCanvas.drawPaint(maskPaint);
                maskCanvas.drawBitmap(maskOverlay, clipRect, clipRect, maskPaint);
            } catch(OutOfMemoryError e) {
                Log.e("HighlightView", "Out of memory error while trying to allocate highlight view mask.");
            }
        }
        else {
            Log.w("HighlightView", "createMask: bad width=" + width + ", height=" + height);
        }



        return mask;
    }

}
