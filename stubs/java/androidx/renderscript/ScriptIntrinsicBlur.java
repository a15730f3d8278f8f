package androidx.renderscript;

import java.util.Arrays;

/**
 * Stand-in for androidx.renderscript.ScriptIntrinsicBlur: a Gaussian blur of the given radius
 * (sigma = radius / 3, edges clamped), done in plain Java in two passes, across then down.
 */
public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        // rs and element are ignored; the library throws for an element that is not U8 or U8_4.
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        // No range check here; the library throws when radius is not above 0 or exceeds 25.
        this.radius = radius;
    }

    public void forEach(Allocation output) {
        int r = (int) Math.ceil(radius);
        float sigma = radius / 3f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int w = input.type.width;
        int h = input.type.height;
        int[] across = new int[w * h];
        pass(input.pixels, across, w, h, kernel, 1, 0);
        pass(across, output.pixels, w, h, kernel, 0, 1);
    }

    private static void pass(int[] src, int[] dst, int w, int h, float[] kernel, int dx, int dy) {
        int r = kernel.length / 2;
        float[] channels = new float[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                Arrays.fill(channels, 0);
                for (int i = -r; i <= r; i++) {
                    int sx = Math.max(0, Math.min(w - 1, x + i * dx));
                    int sy = Math.max(0, Math.min(h - 1, y + i * dy));
                    int pixel = src[sy * w + sx];
                    for (int c = 0; c < 4; c++) {
                        channels[c] += kernel[i + r] * ((pixel >>> (24 - 8 * c)) & 0xFF);
                    }
                }
                int out = 0;
                for (int c = 0; c < 4; c++) {
                    out |= Math.min(255, Math.round(channels[c])) << (24 - 8 * c);
                }
                dst[y * w + x] = out;
            }
        }
    }
}
