package androidx.renderscript;

/**
 * Stand-in for androidx.renderscript.Element: the pixel format of an allocation. The stand-in
 * allocations always hold 8-bit ARGB pixels, so only U8_4 is offered.
 */
public class Element {

    /**
     * Ignores rs and carries no format.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
