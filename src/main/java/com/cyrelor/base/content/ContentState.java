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
     * Gets the key of this content state.
     *
     * @return The key.
     */
    String getKey();

    /**
     * Gets the version of this content state.
     *
     * @return The version.
     */
    String getVersion();

    /**
     * Gets the token of this content state.
     *
     * @return The token.
     */
    String getToken();

    /**
     * Gets the headers of this content state.
     *
     * @return The headers.
     */
    HashMap<String, String> getHeaders();

    /**
     * Gets the parameters of this content state.
     *
     * @return The parameters.
     */
    HashMap<String, String> getParams();

    /**
     * Gets the names.
     *
     * @return The names.
     */
    ArrayList<String> getNames();

    /**
     * Gets the entries of this state.
     *
     * @return The entries.
     */
    HashMap<String, Page> getEntries();

    /**
     * Gets the trackers of this state.
     *
     * @return The trackers.
     */
    HashMap<String, Tracker> getTrackers();

    /**
     * Gets a flag whether the state is active.
     *
     * @return true if the state is active.
     */
    boolean isActive();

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

        public final String label;
        public final HashMap<String, String> attributes;

        public Tracker(String label, HashMap<String, String> attributes) {
            this.label = label;
            // The map is kept as passed, not copied, so later changes by the caller show here.
            this.attributes = attributes;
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
