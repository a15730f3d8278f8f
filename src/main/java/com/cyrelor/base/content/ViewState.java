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
     * Gets the name of the page.
     *
     * @return The page name.
     */
    String getPageName();

    /**
     * Gets the page turner that plays the page's first sequence.
     *
     * @return The page turner.
     */
    PageTurner getPageTurner();

    /**
     * Gets the views.
     *
     * @return The views.
     */
    LinkedList<ContainerView> getViews();

    /**
     * Gets a sound player for each sequence of the page.
     *
     * @return The sound players.
     */
    LinkedList<SoundPlayer> getSoundPlayers();

    /**
     * Gets the chain of pages through this one, by previous and next links.
     *
     * @return The page chain.
     */
    LinkedList<String> getPageChain();

    /**
     * Gets the id of the page.
     *
     * @return The page id.
     */
    String getPageId();

    /**
     * Gets the bounds of the page's view.
     *
     * @return The bounds.
     */
    Page.PageBounds getBounds();

    /**
     * Gets a flag whether the page can be zoomed: it has no sequences, panorama or parallax.
     *
     * @return true if the page is scalable.
     */
    boolean isScalable();

    /**
     * Gets a flag whether the page is a panorama.
     *
     * @return true if the page is a panorama.
     */
    boolean isPano();

    /**
     * Gets a flag whether the work is read as a motion book.
     *
     * @return true for a motion book.
     */
    boolean isMotionBook();

    /**
     * Gets any error that occurred.
     *
     * @return The error.
     */
    Throwable getError();
}
