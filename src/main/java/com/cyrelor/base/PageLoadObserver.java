/*
 * Waits for a page's assets to finish downloading, then has the player fragment load that page on
 * the UI thread. PlayerFragment.loadPage registers it after setting pendingPageId to the page.
 */
package com.cyrelor.base;

import android.app.Activity;

import com.cyrelor.base.content.AssetSource;

import java.util.Observable;
import java.util.Observer;

class PageLoadObserver implements Observer {

  final PlayerFragment playerFragment;
  final String pageId;
  final Activity activity;
  final PlayerFragment.PageTransition transition;

  PageLoadObserver(PlayerFragment playerFragment,
                          String pageId,
                          Activity activity,
                          PlayerFragment.PageTransition transition) {
    this.playerFragment = playerFragment;
    this.pageId = pageId;
    this.activity = activity;
    this.transition = transition;
  }

  @Override
  public void update(Observable observable, Object o) {
    AssetSource.DownloadObservable status = (AssetSource.DownloadObservable) observable;
    // If hideMenu or a newer loadPage has cleared or replaced pendingPageId, this update does
    // nothing, so a superseded download never loads a page.
    if (status.isComplete() && this.pageId.equals(playerFragment.pendingPageId)) {
      playerFragment.pendingPageId = null;
      activity.runOnUiThread(new PageLoadRunnable(this));
      observable.deleteObserver(this);
    }
  }
}
