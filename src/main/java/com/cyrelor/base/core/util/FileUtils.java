/*
 * Filesystem helpers on java.io.File: a depth-first delete and a buffered byte copy.
 */
package com.cyrelor.base.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers: recursive delete and copy. */
public class FileUtils {

    /** Deletes a file or a folder with everything in it; true when it is gone. */
    public static boolean deleteRecursive(File file) {
        // listFiles is null for a plain file, so the recursion stops there; the children's results
        // are ignored, and a child that stays makes the folder's own delete fail.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // A file that is already absent also counts as gone.
        return file.delete() || !file.exists();
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Both streams close even when a read or write throws; dst is created, or truncated if it
        // exists.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
