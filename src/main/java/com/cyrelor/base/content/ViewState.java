package com.cyrelor.base.content;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.pages.Page;
import com.cyrelor.base.playback.PageTurner;

import java.util.LinkedList;

/**
 * View State
 */
public interface ViewState {
    /**
     * Gets the url of this view state.
     *
     * @return The url.
     */
    String getUrl();

    /**
     * Gets the source of the view.
     *
     * @return The source.
     */
    PageTurner getSource();

    /**
     * Gets the views.
     *
     * @return The views.
     */
    LinkedList<ContainerView> getViews();

    /**
     * Gets the elements.
     *
     * @return The elements.
     */
    LinkedList<SoundPlayer> getElements();

    /**
     * Gets the paths.
     *
     * @return The paths.
     */
    LinkedList<String> getPaths();

    /**
     * Gets the title of this view state.
     *
     * @return The title.
     */
    String getTitle();

    /**
     * Gets the selection.
     *
     * @return The selection.
     */
    Page.PageBounds getSelection();

    /**
     * Gets a flag whether the views are loaded.
     *
     * @return true if the views are loaded.
     */
    boolean isLoaded();

    /**
     * Gets a flag whether the views are ready.
     *
     * @return true if the views are ready.
     */
    boolean isReady();

    /**
     * Gets a flag whether the views have been cancelled.
     *
     * @return true if the views have been cancelled.
     */
    boolean isCancelled();

    /**
     * Gets any error that occurred.
     *
     * @return The error.
     */
    Throwable getError();
}
