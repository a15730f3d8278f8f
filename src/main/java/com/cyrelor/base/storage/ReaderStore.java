/*
 * Keeps per-work reading state in one private SharedPreferences file, and reading snapshots as
 * JPEG files. Finished works share one ';'-terminated list under "p", while last-read positions,
 * linked pages, series data and the two notification flags are each keyed by a prefix plus the id.
 * The nested ReadPosition, PageLinks and SeriesData classes build their own keys and parse a
 * stored string in load; ReadPosition and PageLinks write through an editor that the caller must
 * apply. Synchronized methods guard the read-modify-write of the finished list.
 */
package com.cyrelor.base.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.cyrelor.base.core.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class ReaderStore {

    private final SharedPreferences prefs;
    private static ReaderStore instance;

    private ReaderStore(Context ctx) {
        prefs = ctx.getSharedPreferences("ReaderData", Context.MODE_PRIVATE);
    }

    /**
     * Lazily creates one shared instance; only the Context from the first call opens the
     * preferences, and later contexts are ignored.
     */
    public synchronized static ReaderStore getInstance(Context ctx) {
        if (ReaderStore.instance == null)
            ReaderStore.instance = new ReaderStore(ctx);
        return ReaderStore.instance;
    }

    /**
     * Returns the last page (fully) displayed for the given work. If the
     * returned value is null, it's like you haven't read it before.
     *
     * @param id the book to query
     * @return the page position, or null if no book position was remembered
     */
    public ReadPosition getLastRead(String id) {
        return loadLastRead(id, false);
    }

    /**
     * Returns the linked from pages for a work, if known.
     *
     * @param id the book to query
     * @return the page links, or null if book was not read from pages before
     */
    public PageLinks getPageLinks(String id) {
        // A fresh PageLinks starts with an empty list, and load fills it only when the key exists.
        PageLinks pageLinks = new PageLinks(id);
        if (pageLinks.load(prefs))
            return pageLinks;
        else
            return null;
    }

    /**
     * Returns whether or not the book was finished.
     *
     * @param id the book to query
     * @return whether the book was finished
     */
    public synchronized boolean isFinished(String id) {
        // Finished works are one string of encoded ids under "p", each followed by ';', matched
        // here as a whole entry.
        return (";" + prefs.getString("p", "")).contains(";" + StringUtils.encode(id) + ";");
    }

    // Return previously cached data or null
    public SeriesData getSeriesData(String id) {
        // Null comes back both when nothing is stored and when the stored string does not split
        // into exactly six parts.
        SeriesData data = new SeriesData(id);
        if (data.load(prefs)) {
            return data;
        } else {
            return null;
        }
    }

    /**
     * The flag under "finish_notify:<id>" defaults to true. With clear set it is turned off before
     * the position is checked, so it is spent even when the result is false; a work with no saved
     * position returns false and never notifies again.
     */
    public boolean shouldNotifyFinish(String id, boolean clear) {
        String key = "finish_notify:" + id;
        if (prefs.getBoolean(key, true)) {
            if (clear) {
                prefs.edit().putBoolean(key, false).apply();
            }
            ReadPosition position = getLastRead(id);
            return position != null && !position.finished;
        }
        return false;
    }

    @SuppressLint("CommitPrefEdits")
    public synchronized void markFinished(String id) {
        String ids = prefs.getString("p", "");
        id = StringUtils.encode(id);
        // The encoded id is prepended, so marking "a" then "b" stores "b;a;". The leading ';'
        // added for the check keeps an entry "xa" from matching id "a", and an id already listed
        // is not added twice.
        if (!(";" + ids).contains(";" + id + ";")) {
            prefs.edit().putString("p", String.format("%s;%s", id, ids)).apply();
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void saveLastRead(String workId, String pageId, String title, boolean finished) {
        // The timestamp is the save time in milliseconds, which compareTo orders by. A null pageId
        // writes nothing and leaves any earlier position in place.
        new ReadPosition(workId, pageId, title, finished, System.currentTimeMillis())
                .save(prefs.edit()).apply();
    }

    @SuppressLint("CommitPrefEdits")
    public ReadPosition loadLastRead(String id, boolean clear) {
        ReadPosition position = new ReadPosition(id);
        if (position.load(prefs)) {
            if (clear) {
                // With clear set the key is removed, but the position already loaded is still
                // returned.
                position.clear(prefs.edit()).apply();
            }
            return position;
        } else {
            return null;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void saveLinkedPages(String workId, LinkedList<String> pages) {
        new PageLinks(workId, pages).save(prefs.edit()).apply();
    }

    public boolean shouldNotifyContinueSeries(String seriesId, String lastReadId, boolean clear) {
        String key = "continue_series_notify:" + seriesId;
        // The series position is stored under the series id itself. True needs the flag still on,
        // that position saved and finished, and no position for lastReadId; only then is the flag
        // cleared when clear is set.
        ReadPosition lastReadPosition = getLastRead(seriesId);
        if (prefs.getBoolean(key, true) &&
                lastReadPosition != null && lastReadPosition.finished &&
                getLastRead(lastReadId) == null) {
            if (clear) {
                prefs.edit().putBoolean(key, false).apply();
            }
            return true;
        }
        return false;
    }

    /**
     * Saves the given bitmap as a JPEG snapshot file for the given id.
     * @param ctx
     * @param id
     * @param bitmap
     */
    public void saveSnapshot(Context ctx, String id, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        BufferedOutputStream snapshotStream = null;
        FileOutputStream outStream = null;
        File bitmapFile = null;

        try {
            bitmapFile = getSnapshotFile(ctx, id);
            outStream = new FileOutputStream(bitmapFile);
            snapshotStream = new BufferedOutputStream(outStream);

            // Quality 75 JPEG; on an IOException the partly written file is deleted so no
            // truncated snapshot is left behind.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, snapshotStream);
            snapshotStream.flush();
        } catch (IOException e) {
            Log.e("ReaderData", "setSnapshot: failed", e);
            if (bitmapFile != null) {
                bitmapFile.delete();
            }
        } finally {
            // Closing the buffered stream also closes outStream, and closing an already closed
            // FileOutputStream again does nothing.
            if (snapshotStream != null) {
                try {
                    snapshotStream.close();
                } catch (IOException e) {}
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {}
            }
        }
    }

    private File getSnapshotFile(Context ctx, String id) throws IOException {
        // Snapshots live in filesDir/snapshots as "<id>.jpg", with the id used as given rather
        // than encoded like the preference keys. Failure to create the directory surfaces as an
        // IOException, which saveSnapshot catches.
        File snapshotDir = new File(ctx.getFilesDir(), "snapshots");
        if (!snapshotDir.exists()) {
            Log.i("ReaderData", "getSnapshotFile: creating=" + snapshotDir);
            if (!snapshotDir.mkdirs()) {
                Log.e("ReaderData", "getContentDirectory: failed to create="
                        + snapshotDir);
                throw new IOException(
                        "failed to create snapshots directory");
            }
        }
        return new File(snapshotDir, String.format("%s.jpg", id));
    }

    public static final class ReadPosition implements Comparable<ReadPosition> {
        public final String workId;
        public String pageId;
        public String pageTitle;
        public boolean finished;
        public long timestamp;

        private ReadPosition(String workId, String pageId, String pageTitle, boolean finished, long timestamp) {
            this.workId = workId;
            this.pageId = pageId;
            this.pageTitle = pageTitle;
            this.timestamp = timestamp;
            this.finished = finished;
        }

        private ReadPosition(String workId) {
            this.workId = workId;
        }

        private SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            if (pageId == null) {
                return editor;
            } else {
                // Stored as "pageId:title:finished:timestamp", with finished as 1 or 0 and a null
                // title written as the text "null"; page "p1", no title, finished, time 42 gives
                // "p1:null:1:42".
                return editor.putString(key(), String.format(Locale.US, "%s:%s:%d:%d",
                        pageId, pageTitle, finished?1:0, timestamp));
            }
        }

        private boolean load(SharedPreferences prefs) {
            String value = prefs.getString(key(), null);
            if (value == null) {
                return false;
            }
            // Exactly four parts are required, so a page id or title containing ':' makes load
            // report nothing stored.
            String[] components = value.split(":");
            if (components.length != 4) {
                return false;
            }
            pageId = "null".equals(components[0]) ? null : components[0];
            pageTitle = "null".equals(components[1]) ? null : components[1];
            finished = Integer.parseInt(components[2]) == 1;
            timestamp = Long.parseLong(components[3]);
            return true;
        }

        public SharedPreferences.Editor clear(SharedPreferences.Editor editor) {
            return editor.remove(key());
        }

        @Override
        public int compareTo(ReadPosition another) {
            // Arguments are swapped to sort newest first: a position at 10 compared with one at 20
            // gives 1, so it sorts after the later one.
            return Long.compare(another.timestamp, timestamp);
        }

        private String key() {
            return "last_read_page:" + workId;
        }
    }

    public static final class PageLinks {
        public LinkedList<String> pages;

        private final String workId;

        public PageLinks(String workId) {
            this.workId = workId;
            this.pages = new LinkedList<>();
        }

        public PageLinks(String workId, LinkedList<String> pages) {
            this.workId = workId;
            this.pages = pages;
        }

        public SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            if (pages == null) {
                return editor;
            }
            // Pages are joined with ';'; when the join yields null the stored key is removed
            // instead.
            String result = StringUtils.join(pages, ';');
            if (result != null)
                editor.putString(key(), result);
            else
                editor.remove(key());
            return editor;
        }

        public boolean load(SharedPreferences prefs) {
            String value = prefs.getString(key(), null);
            if (value == null) {
                return false;
            }
            // The list is emptied before the split parts are added, so loading twice does not
            // duplicate entries.
            String[] components = value.split(";");
            pages.clear();
            Collections.addAll(pages, components);
            return true;
        }

        private String key() {
            return "linked_from_pages:" + workId;
        }
    }

    public static final class SeriesData {
        public String seriesId;
        public String firstWorkId;
        public String lastWorkId;
        public String currentWorkId;
        public String nextWorkId;

        public SeriesData(String seriesId) {
            this.seriesId = seriesId;
        }

        public boolean load(SharedPreferences prefs) {
            String value = prefs.getString(key(), null);
            if (value == null) {
                return false;
            }
            // Java's split drops trailing empty strings, so a value whose last fields are empty
            // yields fewer than six parts and load returns false.
            String[] components = value.split(";");
            if (components.length != 6) {
                return false;
            }
            // The literal text "null" in any field maps back to a Java null; seriesId is also
            // overwritten from the stored value.
            seriesId = "null".equals(components[0]) ? null : components[0];
            firstWorkId = "null".equals(components[1]) ? null : components[1];
            lastWorkId = "null".equals(components[2]) ? null : components[2];
            currentWorkId = "null".equals(components[3]) ? null : components[3];
            nextWorkId = "null".equals(components[4]) ? null : components[4];
            return true;
        }

        private String key() {
            return "series_data:" + seriesId;
        }
    }
}
