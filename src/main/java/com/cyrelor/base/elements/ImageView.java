/*
 * Shows one page image, either a decoded bitmap or a frame animation, inside a ContainerView, and
 * places it by fit mode and alignment. The constructor decodes the picture or frames, records
 * their width and height, and inserts an android.widget.ImageView as the first child. Masked
 * images are built by turning a mask's red channel into the image's alpha. Each setPosition runs
 * applyFit, which scales and offsets the image through an image matrix and writes the drawn
 * rectangle back into bounds. start and stop drive the frame animation and do nothing for still
 * images.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.cyrelor.base.actions.PlayAction;
import com.cyrelor.base.actions.StopAction;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.pages.ElementSpec;
import com.cyrelor.base.pages.PageElement;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("ViewConstructor")
public class ImageView extends ContainerView implements PlayAction.Target, StopAction.Target {

    private final float width;
    private final float height;
    private final android.widget.ImageView imageView;
    private final SpriteDrawable animatedDrawable;
    private final String alignment;
    private final PageElement.Offset offset;
    private final ElementSpec.FitSpec fit;

    public ImageView(Context context, ElementSpec config, AssetSource assets, String baseUri, String pageId) throws IOException {
        super(context, config, assets, baseUri, pageId);

        alignment = config.alignment;
        fit = config.fit;
        offset = config.offset;

        imageView = new android.widget.ImageView(context);

        Bitmap bitmap = null;

        ElementSpec.FrameSetSpec frameSetSpec = config.frameSet;

        if(frameSetSpec != null) {
            animatedDrawable = new SpriteDrawable(frameSetSpec.loop);

            // Each frame stream is closed right after decoding. Frames that fail to decode are
            // skipped, and each kept frame shows for its duration truncated to an int.
            for(ElementSpec.FrameSpec frame : config.frameSet.frames) {
                InputStream istr = assets.openAsset(baseUri, frame.uri);

                Drawable frameDrawable = Drawable.createFromStream(istr, frame.uri);
                istr.close();
                if (frameDrawable != null) {
                    animatedDrawable.addFrame(frameDrawable, (int) frame.duration);
                }
            }

            imageView.setImageDrawable(animatedDrawable);

            // For animations, applyFit works from the sprite drawable's intrinsic size.
            width = animatedDrawable.getIntrinsicWidth();
            height = animatedDrawable.getIntrinsicHeight();
        }
        else {
            animatedDrawable = null;

            // Precedence is: the alternate mask applied to the alternate image, then the alternate
            // image alone, then the main mask applied to the main image, then the main image
            // alone.
            if(config.altMaskUri != null)
                bitmap = decodeMasked(assets, baseUri, config.altImageUri, config.altMaskUri);
            else if(config.altImageUri != null)
                bitmap = BitmapFactory.decodeStream(assets.openAsset(baseUri, config.altImageUri));
            else if(config.maskUri != null)
                bitmap = decodeMasked(assets, baseUri, config.imageUri, config.maskUri);
            else
                bitmap = BitmapFactory.decodeStream(assets.openAsset(baseUri, config.imageUri));

            imageView.setImageBitmap(bitmap);

            // A failed decode leaves a 1×1 size, so the divisions in applyFit never use a zero
            // divisor.
            if(bitmap == null) {
                width = 1;
                height = 1;
            }
            else {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        }

        // Index 0 puts the image first in child order, so it is drawn beneath any other children.
        addView(imageView, 0);
    }

    static final BitmapFactory.Options decodeOptions;
    static {
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inScaled false keeps the mask at its stored pixel size with no density scaling, so its
        // pixels line up with the main image drawn at the same origin.
        decodeOptions.inScaled = false;
    }

    static final ColorMatrixColorFilter alphaFilter;
    static {
        // The matrix sets red, green and blue to 0 and alpha to the input red value: a mask pixel
        // with red 255 becomes fully opaque, and red 0 becomes fully transparent.
        alphaFilter = new ColorMatrixColorFilter(
                new ColorMatrix(new float[] {
                        0,0,0,0,0,
                        0,0,0,0,0,
                        0,0,0,0,0,
                        1,0,0,0,0}));
    }

    static final Paint alphaMaskPaint;
    static {
        alphaMaskPaint = new Paint();
        alphaMaskPaint.setFilterBitmap(false);
        // DST_IN keeps the destination, which is the main image, and multiplies its alpha by the
        // filtered mask alpha. For example, an opaque main pixel under a mask red of 128 ends with
        // alpha of about 128.
        alphaMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        alphaMaskPaint.setColorFilter(alphaFilter);
    }

    private Bitmap decodeMasked(AssetSource assets, String baseUri, String mainImageUri, String maskImageUri) throws IOException {
        Bitmap main = BitmapFactory.decodeStream(assets.openAsset(baseUri, mainImageUri));
        // If either decode fails, null is returned, and the constructor then falls back to the 1×1
        // size.
        Bitmap mask = BitmapFactory.decodeStream(assets.openAsset(baseUri, maskImageUri), null, decodeOptions);
        if(main == null || mask == null)
            return null;

        // the mask's red channel becomes the alpha of the main image

        Canvas canvas = new Canvas();
        // The result takes the main image's size; both images are drawn unscaled at the origin, so
        // any part of the mask beyond it is cut off.
        final Bitmap combinedBmp = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(combinedBmp);
        canvas.drawBitmap(main, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, alphaMaskPaint);

        return combinedBmp;
    }

    /**
     * Example with a 400×300 container, a 200×200 image and a scale of 1: aspect-fit takes min(2,
     * 1.5) = 1.5 and gives 300×300; fill takes 2 and 1.5 and gives 400×300; aspect-crop, or any
     * unknown mode, takes max = 2 and gives 400×400.
     */
    void applyFit() {
        // compute scale

        float containerWidth = bounds.getWidth();
        float containerHeight = bounds.getHeight();
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        
        float inWidth = width;
        float inHeight = height;

        switch(fit.mode) {
            case "aspect-fit":
                scaleY = scaleX = Math.min(containerWidth / inWidth, containerHeight / inHeight);
                break;
            case "fill":
                scaleX = containerWidth / inWidth;
                scaleY = containerHeight / inHeight;
                break;
            case "aspect-crop":
            default:
                scaleY = scaleX = Math.max(containerWidth / inWidth, containerHeight / inHeight);
                break;
        }

        // fit.scale is applied after the mode, so a scale of 0.5 with the aspect-fit example gives
        // 150×150.
        scaleX *= fit.scale;
        scaleY *= fit.scale;
        
        float widthPx = inWidth * scaleX;
        float heightPx = inHeight * scaleY;

        // compute offset

        float offsetX = 0;
        float offsetY = 0;

        // Horizontally, the left names give 0, the right names push the image to the right edge,
        // and any other value centres it; the 300-wide aspect-fit image in 400 gets offsetX 50.
        switch(alignment) {
            case "top-left":
            case "middle-left":
            case "bottom-left":
                offsetX = 0;
                break;
            case "top-right":
            case "middle-right":
            case "bottom-right":
                offsetX = containerWidth - widthPx;
                break;
            default:
                offsetX = (containerWidth - widthPx) / 2;
                break;
        }

        // Vertically, the top names give 0, the bottom names align to the bottom edge, and middle
        // or unknown values centre it.
        switch(alignment) {
            case "top-left":
            case "top-center":
            case "top-right":
                offsetY = 0;
                break;
            case "bottom-left":
            case "bottom-center":
            case "bottom-right":
                offsetY = containerHeight - heightPx;
                break;
            default:
                offsetY = (containerHeight - heightPx) / 2;
                break;
        }

        imageView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
        Matrix transform = new Matrix();
        // The spec offset is multiplied by bounds.scale. preScale makes scaling happen before
        // translation, so a source point p maps to p·scale + translate.
        transform.setTranslate(offsetX + (offset.x * bounds.scale), offsetY + (offset.y * bounds.scale));
        transform.preScale(scaleX, scaleY);
        imageView.setImageMatrix(transform);

        // bounds is overwritten with the drawn rectangle, which can start at a negative offset and
        // extend past the container under aspect-crop.
        bounds.setBounds(offsetX + (offset.x * bounds.scale),
                 offsetY + (offset.y * bounds.scale),
                 offsetX + (offset.x * bounds.scale) + widthPx,
                 offsetY + (offset.y * bounds.scale) + heightPx);
    }

    @Override
    public void start() {
        if(animatedDrawable != null)
            animatedDrawable.start();
    }

    @Override
    public void stop() {
        if(animatedDrawable != null)
            animatedDrawable.stop();
    }

    @Override
    public void setPosition(float w, float h) {
        // super.setPosition runs first, before applyFit reads the container size from bounds.
        super.setPosition(w, h);

        applyFit();
    }

}
