package androidx.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for androidx.renderscript.Allocation: the ARGB pixels of a bitmap, held in plain Java
 * memory for the stand-in scripts to read and write.
 */
public class Allocation {

    public enum MipmapControl {MIPMAP_FULL}

    public static final int USAGE_SHARED = 0x0080;

    final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    /**
     * rs, mips and usage are ignored, unlike the library, which honours them.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
    }
}
