/*
 * A Picasso transformation that copies the incoming bitmap, blurs the copy with the RenderScript
 * blur intrinsic, then redraws it through a lighting filter and returns it in place of the
 * recycled source.
 */
package com.cyrelor.base.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurDarkenTransformation implements Transformation {

    private final RenderScript renderScript;

    public BlurDarkenTransformation(Context context) {
        this.renderScript = RenderScript.create(context);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Works on a mutable ARGB_8888 copy so the blur output and the filtered redraw can both be
        // written back into it.
        Bitmap blurredBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Allocation input = Allocation.createFromBitmap(renderScript, blurredBitmap,
                Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setInput(input);
        // 25 is the largest radius the blur intrinsic accepts.
        script.setRadius(25f);
        script.forEach(output);
        output.copyTo(blurredBitmap);
        // Darken the blurred image in place
        Paint paint = new Paint();
        // Each colour channel is scaled by 0x44/0xFF and then 0x88 is added, so a full 0xFF
        // channel comes out as 0xCC and a zero channel as 0x88.
        paint.setColorFilter(new LightingColorFilter(0xFF444444, 0x88888888));
        Canvas canvas = new Canvas(blurredBitmap);
        canvas.drawBitmap(blurredBitmap, 0, 0, paint);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle();
        return blurredBitmap;
    }

    @Override
    public String key() {
        return "BlurDarkenTransformation";
    }
}
