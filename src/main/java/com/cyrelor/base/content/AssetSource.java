/*
 * Defines how the reader reaches a work's files and download state: openAsset and openIndexStream
 * give streams, and getStatus gives the DownloadStatus that views observe. A DownloadStatus holds
 * the overall state, progress and readable flag, which update sets together. It also lazily
 * creates one DownloadObservable per page so that observers can wait for single pages. Both
 * observables are changed only through package-private methods, which WorkDownloader calls.
 */
package com.cyrelor.base.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Where the reader gets a work's files: its script, its assets, and the status of its download.
 */
public interface AssetSource {

    InputStream openAsset(String workId, String name) throws IOException;

    InputStream openIndexStream(String workId) throws IOException;

    DownloadStatus getStatus(String workId);

    /**
     * One page of a download. Observers are told once, when the page's files are all there.
     */
    final class DownloadObservable extends Observable {
        /**
         * Volatile so a reader thread sees completion set by the download thread.
         */
        private volatile boolean complete;

        public boolean isComplete() {
            return complete;
        }

        void setComplete() {
            complete = true;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * The state of one work's download; observers are told of every change. DOWNLOADED stands for
     * a work that is already on disk.
     */
    class DownloadStatus extends Observable {

        public enum DownloadState {INITIAL, STARTED, WORK, SCRIPT, PAGES, ASSETS, COMPLETE, CANCELED, ERROR}

        public static final DownloadStatus DOWNLOADED = new DownloadStatus(DownloadState.COMPLETE);

        private final HashMap<String, DownloadObservable> pages = new HashMap<>();
        private volatile DownloadState state;
        private volatile float progress;
        private volatile boolean readable;

        DownloadStatus(DownloadState state) {
            this.state = state;
        }

        public DownloadState getState() {
            return state;
        }

        public float getProgress() {
            // A complete status always reports 1, whatever progress was last stored.
            return isComplete() ? 1 : progress;
        }

        /** True once the first page can be read, before the download is complete. */
        public boolean isReadable() {
            return readable || isComplete();
        }

        public boolean isReady() {
            return isReadable();
        }

        public boolean isComplete() {
            return state == DownloadState.COMPLETE;
        }

        /**
         * Looking up a page creates its entry when needed, so this call also registers the page.
         */
        public boolean isComplete(String pageId) {
            return isComplete() || page(pageId).isComplete();
        }

        /** The observer hears when the page is complete, at once if it already is. */
        public void observe(String pageId, Observer observer) {
            // The immediate call covers a page that finished before the observer was added;
            // otherwise the observer hears from setComplete.
            DownloadObservable page = page(pageId);
            page.addObserver(observer);
            if (page.isComplete()) {
                observer.update(page, null);
            }
        }

        public void addTracker(String label, Observer tracker) {
            observe(label, tracker);
        }

        /**
         * Synchronized so that an observer added from a view thread and the downloader get the
         * same entry for a page id.
         */
        synchronized DownloadObservable page(String pageId) {
            DownloadObservable page = pages.get(pageId);
            if (page == null) {
                page = new DownloadObservable();
                pages.put(pageId, page);
            }
            return page;
        }

        void update(DownloadState state, float progress, boolean readable) {
            // All three values are set before the single notification that observers react to.
            this.state = state;
            this.progress = progress;
            this.readable = readable;
            setChanged();
            notifyObservers();
        }
    }
}
