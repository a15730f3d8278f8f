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
  private static final String TAG = "f";

  private final String pageId;
  private final ContentState pageSource;
  private boolean loadOnStart;
  private final AssetSource pageResources;

  private LinkedList<ContainerView> containerViews = null;
  private LinkedList<SoundPlayer> elements = null;

  private PageTurner pageLayout = null;
  private LinkedList<String> pageChain = null;
  private String title;
  private Page.PageBounds pageData = null;
  private boolean loaded;
  private boolean ready;
  private Throwable loadError = null;

  public PageLoader(Context context, String pageId, ContentState pageSource, AssetSource pageResources, boolean loadOnStart) {
    super(context);
    this.pageId = pageId;
    this.pageSource = pageSource;
    this.pageResources = pageResources;
    this.loadOnStart = loadOnStart;
  }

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
  public String getTitle() {
    return pageId;
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  @Override
  public PageTurner getSource() {
    return pageLayout;
  }

  @Override
  public String getUrl() {
    return title;
  }

  @Override
  public Page.PageBounds getSelection() {
    return pageData;
  }

  @Override
  public boolean isLoaded() {
    return loaded;
  }

  @Override
  public boolean isCancelled() {
    return loadOnStart;
  }

  @Override
  public LinkedList<String> getPaths() {
    return pageChain;
  }

  @Override
  public LinkedList<ContainerView> getViews() {
    return containerViews;
  }

  @Override
  public LinkedList<SoundPlayer> getElements() {
    return elements;
  }

  public ViewState load() {
    try {
      // get the page and its content, then build the container views
      Page page = pageSource.getEntries().get(pageId);
      this.title = page.name;
      Page.PageContent pageContent = page.loadContent(page.id, pageResources);

      Context context = getContext();
      this.containerViews = new LinkedList<>();
      for (PageElement element : pageContent.elements) {
        containerViews.add(ContainerView.createView(context, element, pageResources, page.id, pageId));
      }

      // create child view layer map
      HashMap<String, Object> viewLayerMap = new HashMap<>();
      for (ContainerView frontLayer : containerViews) {
        collectViews(frontLayer, viewLayerMap);
      }

      // create a player for each sequence of the content
      this.elements = new LinkedList<>();
      for (SoundConfig seq : pageContent.sequences) {
        SoundPlayer soundPlayer = new SoundPlayer(page.id, seq, pageResources);
        elements.add(soundPlayer);
        viewLayerMap.put(seq.id, soundPlayer);
      }

      // prepare the page turner and hand it the collected views and players
      this.pageLayout = pageContent.firstSequence;
      this.pageLayout.prepare();
      this.pageLayout.setViewMap(viewLayerMap);

      // load page chain
      LinkedList<String> pageChain = new LinkedList<>();
      pageChain.add(page.key);

      String nextPage = page.next;
      HashMap<String, String> nextMap = pageSource.getParams();
      while (nextPage != null && !pageChain.contains(nextPage)) {
        pageChain.add(nextPage);
        nextPage = nextMap.get(nextPage);
      }

      HashMap<String, String> prevMap = pageSource.getHeaders();
      String prevPage = prevMap.get(page.key);
      while (prevPage != null && !pageChain.contains(prevPage)) {
        pageChain.add(0, prevPage);
        prevPage = prevMap.get(prevPage);
      }

      this.pageChain = pageChain;
      this.loaded = !page.hasSequences && !page.isPano && !page.isParallax;
      this.ready = page.isPano;
      this.pageData = pageContent.view;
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
