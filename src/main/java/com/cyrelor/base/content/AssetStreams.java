/*
 * Passes an asset's input stream through unchanged: wrap returns the very stream it is given, and
 * the class cannot be instantiated.
 */
package com.cyrelor.base.content;

import java.io.InputStream;

/**
 * Wraps the streams of a work's assets for reading. Work content is stored as plain files, so the
 * stream is read as it is.
 */
final class AssetStreams {

    private AssetStreams() {
    }

    static InputStream wrap(InputStream stream) {
        return stream;
    }
}
