/*
 * Runs on the UI thread for PageLoadObserver: it closes the menu, then loads the observed page
 * with its transition.
 */
package com.cyrelor.base;

class PageLoadRunnable implements Runnable {
  final PageLoadObserver observer;

  PageLoadRunnable(PageLoadObserver observer) {
    this.observer = observer;
  }

  @Override
  public void run() {
    observer.playerFragment.hideMenu();
    observer.playerFragment.doLoadPage(observer.pageId, observer.transition);
  }
}
