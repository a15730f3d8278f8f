package com.cyrelor.base.content;

import com.cyrelor.base.pages.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Content State
 */
public interface ContentState {
    /**
     * Gets the last page of the chain from the first page, when the script is ordered.
     *
     * @return The last page, or null.
     */
    String getLastPage();

    /**
     * Gets the page the script starts on.
     *
     * @return The first page.
     */
    String getFirstPage();

    /**
     * Gets the id of the script.
     *
     * @return The script id.
     */
    String getScriptId();

    /**
     * Gets the page before each page that has a single one.
     *
     * @return The previous page of each page.
     */
    HashMap<String, String> getPreviousPages();

    /**
     * Gets the page after each page that has one.
     *
     * @return The next page of each page.
     */
    HashMap<String, String> getNextPages();

    /**
     * Gets the pages in reading order, when the script is ordered.
     *
     * @return The page order, or null.
     */
    ArrayList<String> getPageOrder();

    /**
     * Gets the pages of the script.
     *
     * @return The pages by key.
     */
    HashMap<String, Page> getPages();

    /**
     * Gets the trackers of this state.
     *
     * @return The trackers.
     */
    HashMap<String, Tracker> getTrackers();

    /**
     * Gets a flag whether the chain from the first page covers every page.
     *
     * @return true if the script is ordered.
     */
    boolean isOrdered();

    /**
     * Gets any error that occurred.
     *
     * @return The error.
     */
    Throwable getError();

    /**
     * Content Tracker
     */
    final class Tracker extends Observable implements Observer {
        /**
         * Both flags start false and notify observers only when they actually change.
         */
        private boolean visible = false;
        private boolean ready = false;

        public final String pageId;
        public final HashMap<String, String> previewImages;

        public Tracker(String pageId, HashMap<String, String> previewImages) {
            this.pageId = pageId;
            // The map is kept as passed, not copied, so later changes by the caller show here.
            this.previewImages = previewImages;
        }

        public void setReady(boolean ready) {
            if (this.ready != ready) {
                this.ready = ready;

                // setChanged must come first, or Observable skips notifying. Setting the same
                // value again notifies nobody.
                setChanged();
                notifyObservers();
            }
        }

        public void setVisible(boolean visible) {
            if (this.visible != visible) {
                this.visible = visible;

                setChanged();
                notifyObservers();
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Notifications from any other Observable are ignored and leave this tracker attached.
            if (observable instanceof AssetSource.DownloadObservable) {
                AssetSource.DownloadObservable downloadObservable = (AssetSource.DownloadObservable) observable;
                setReady(downloadObservable.isComplete());
                // Detaches after the first download notification, so readiness keeps that one
                // isComplete value and later download updates are ignored.
                observable.deleteObserver(this);
            }
        }

        public boolean isReady() {
            return ready;
        }

        public boolean isVisible() {
            return visible;
        }
    }
}
