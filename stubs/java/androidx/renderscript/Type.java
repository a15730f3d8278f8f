package androidx.renderscript;

/**
 * Stand-in for androidx.renderscript.Type: the size of an allocation.
 */
public class Type {
    final int width;
    final int height;

    /**
     * No getX or getY here, unlike the library's Type.
     */
    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
