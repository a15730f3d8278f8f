/*
 * Checks that BlurDarkenTransformation recycles its input, blurs a hard black-to-white edge and
 * maps the result into a narrow grey range.
 */
package com.cyrelor.base.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurDarkenTransformationTest {

    @Test
    public void blursTheEdgeAndDarkensIntoAGreyRange() {
        Bitmap source = Bitmap.createBitmap(120, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 20; y++) {
                source.setPixel(x, y, x < 60 ? Color.BLACK : Color.WHITE);
            }
        }

        Bitmap result = new BlurDarkenTransformation(RuntimeEnvironment.getApplication()).transform(source);

        assertTrue(source.isRecycled());
        // Black away from the edge comes out near 0x88 and white near 0xCC, within 1, so darkening
        // squeezes the full range into that band.
        assertEquals(0x88, Color.red(result.getPixel(0, 10)), 1);
        assertEquals(0xCC, Color.red(result.getPixel(119, 10)), 1);
        int edge = Color.red(result.getPixel(60, 10));
        // The edge column lies strictly inside the band, showing that the blur mixed both sides.
        assertTrue(edge > 0x90 && edge < 0xC4);
    }
}
