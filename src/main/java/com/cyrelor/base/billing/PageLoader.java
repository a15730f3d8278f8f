/*
 * Builds everything one page needs to display in the background, and exposes the result through
 * the ViewState getters. load turns the page's elements into container views and its sequences
 * into sound players, and maps their ids for the page turner. It also builds the chain of linked
 * pages around the current page. Any failure is caught and kept for getError, so the getters may
 * return null or default values after an error.
 */
package com.cyrelor.base.billing;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.ContentState;
import com.cyrelor.base.content.ViewState;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.loader.ResultLoader;
import com.cyrelor.base.pages.Page;
import com.cyrelor.base.pages.PageElement;
import com.cyrelor.base.pages.SoundConfig;
import com.cyrelor.base.playback.PageTurner;

import java.util.HashMap;
import java.util.LinkedList;

public final class PageLoader extends ResultLoader implements ViewState {
  private static final String TAG = "PageLoader";

  private final String pageId;
  private final ContentState pageSource;
  private boolean motionBook;
  private final AssetSource pageResources;

  private LinkedList<ContainerView> containerViews = null;
  private LinkedList<SoundPlayer> elements = null;

  private PageTurner pageTurner = null;
  private LinkedList<String> pageChain = null;
  private String pageName;
  private Page.PageBounds bounds = null;
  private boolean scalable;
  private boolean pano;
  private Throwable loadError = null;

  public PageLoader(Context context, String pageId, ContentState pageSource, AssetSource pageResources, boolean motionBook) {
    super(context);
    this.pageId = pageId;
    this.pageSource = pageSource;
    this.pageResources = pageResources;
    this.motionBook = motionBook;
  }

  /**
   * Walks the container tree depth-first and registers each ContainerView by its spec id. A later
   * view with the same id overwrites an earlier one.
   */
  private void collectViews(ContainerView frontLayer, HashMap<String, Object> viewLayerMap) {
    viewLayerMap.put(frontLayer.spec.id, frontLayer);

    int childCount = frontLayer.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View child = frontLayer.getChildAt(i);
      if (child instanceof ContainerView) {
        collectViews((ContainerView) child, viewLayerMap);
      }
    }
  }

  @Override
  public Object loadInBackground() {
    load();
    return this;
  }

  @Override
  public String getPageId() {
    return pageId;
  }

  @Override
  public boolean isPano() {
    return pano;
  }

  @Override
  public PageTurner getPageTurner() {
    return pageTurner;
  }

  @Override
  public String getPageName() {
    return pageName;
  }

  @Override
  public Page.PageBounds getBounds() {
    return bounds;
  }

  @Override
  public boolean isScalable() {
    return scalable;
  }

  @Override
  public boolean isMotionBook() {
    return motionBook;
  }

  @Override
  public LinkedList<String> getPageChain() {
    return pageChain;
  }

  @Override
  public LinkedList<ContainerView> getViews() {
    return containerViews;
  }

  @Override
  public LinkedList<SoundPlayer> getSoundPlayers() {
    return elements;
  }

  /**
   * Fields are assigned step by step, so a throw partway through leaves the earlier ones set and
   * the later ones null or false.
   */
  public ViewState load() {
    try {
      // get the page and its content, then build the container views
      Page page = pageSource.getPages().get(pageId);
      this.pageName = page.name;
      Page.PageContent pageContent = page.loadContent(page.folder, pageResources);

      Context context = getContext();
      this.containerViews = new LinkedList<>();
      for (PageElement element : pageContent.elements) {
        containerViews.add(ContainerView.createView(context, element, pageResources, page.folder, pageId));
      }

      // create child view layer map
      HashMap<String, Object> viewLayerMap = new HashMap<>();
      for (ContainerView frontLayer : containerViews) {
        collectViews(frontLayer, viewLayerMap);
      }

      // create a player for each sequence of the content
      this.elements = new LinkedList<>();
      for (SoundConfig seq : pageContent.sequences) {
        SoundPlayer soundPlayer = new SoundPlayer(page.folder, seq, pageResources);
        elements.add(soundPlayer);
        // Sequence ids go into the same map after the views, so a sequence whose id matches a
        // view's id replaces that view.
        viewLayerMap.put(seq.id, soundPlayer);
      }

      // prepare the page turner and hand it the collected views and players
      this.pageTurner = pageContent.firstSequence;
      this.pageTurner.prepare();
      this.pageTurner.setViewMap(viewLayerMap);

      // load page chain
      LinkedList<String> pageChain = new LinkedList<>();
      pageChain.add(page.key);

      String nextPage = page.next;
      HashMap<String, String> nextMap = pageSource.getNextPages();
      // Following links forward stops at a missing link or at a page already in the chain, so
      // cycles end. For example, A→B, B→C, C→A gives [A,B,C].
      while (nextPage != null && !pageChain.contains(nextPage)) {
        pageChain.add(nextPage);
        nextPage = nextMap.get(nextPage);
      }

      HashMap<String, String> prevMap = pageSource.getPreviousPages();
      String prevPage = prevMap.get(page.key);
      // Previous pages are put at the front. With the example above and a previous link from A to
      // Z, the chain becomes [Z,A,B,C].
      while (prevPage != null && !pageChain.contains(prevPage)) {
        pageChain.add(0, prevPage);
        prevPage = prevMap.get(prevPage);
      }

      this.pageChain = pageChain;
      // Only pages with no sequences that are neither pano nor parallax are scalable.
      this.scalable = !page.hasSequences && !page.isPano && !page.isParallax;
      this.pano = page.isPano;
      this.bounds = pageContent.view;
    } catch (Throwable t) {
      Log.e(TAG, "onStartLoading: page load failed", t);
      this.loadError = t;
    }


    return this;
  }

  @Override
  public Throwable getError() {
    return loadError;
  }

}
