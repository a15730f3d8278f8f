/*
 * Hosts a paged reader. Loader 0 loads a work's script and then a start page is chosen; each page
 * is then built by loader 1 and animated onto the screen. Two RootView/FrameLayout pairs take
 * turns: the new page is built in the secondary pair, and the pairs swap roles when its
 * in-animation ends. Taps, swipes and keys map to goNext or goPrevious, mirrored when rightToLeft,
 * or to the menu. loadPage either loads at once or waits for the asset download through
 * PageLoadObserver and pendingPageId, while history keeps pages left by links and is saved through
 * ReaderStore.
 */
package com.cyrelor.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.ContentState;
import com.cyrelor.base.content.ViewState;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.FullscreenController;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.pages.Page;
import com.cyrelor.base.billing.PageLoader;
import com.cyrelor.base.billing.ScriptLoader;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.playback.PageTurner;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.views.ProgressIndicator;
import com.cyrelor.base.views.ReaderHud;
import com.cyrelor.base.views.RootView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import com.cyrelor.reader.R;

/**
 * The fragment itself implements the callbacks for the page loader (id 1); the script loader (id
 * 0) uses the anonymous callbacks in onActivityCreated. Subclasses supply canAdvance and
 * buildShareIntent.
 */
@SuppressLint("RtlHardcoded")
public abstract class PlayerFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<ViewState> {
  /**
   * Chosen for each navigation: goNext and goPrevious pick FROM_LEFT or FROM_RIGHT by reading
   * direction, and links use CROSSFADE. onPageLoaded turns the value into an animation.
   */
  protected enum PageTransition {CROSSFADE, FROM_RIGHT, FROM_LEFT}

  private Handler uiHandler;
  private View shareFlag;
  /**
   * -1 means not yet read. setupViews fills it from the platform medium animation time, and the
   * static field is shared by every instance.
   */
  private static long animDuration = -1;
  /**
   * Read from R.dimen.reading_hint_alpha together with animDuration. showHint replaces it with the
   * hint view's current alpha before fading the hint in.
   */
  private static float hintAlpha = -1;

  protected String workId;
  protected String pageId;
  protected boolean rightToLeft;
  protected boolean motionBook;

  private PageTurner pageTurner;
  private LinkedList<SoundPlayer> elements;
  /**
   * The page shown before the latest doLoadPage. It is passed to saveLastRead when the page swap
   * ends.
   */
  private String previousPageId = null;
  /**
   * The entry before the current page in the loaded page chain, or null at the chain's start.
   * goPrevious uses it before it looks at history.
   */
  private String prevPageId = null;

  /**
   * Pages left by following links, oldest first. goPrevious returns to the last entry, doLoadPage
   * trims the list, and each change is written with saveLinkedPages.
   */
  protected LinkedList<String> history = new LinkedList<>();
  /**
   * The entry after the current page in the page chain. When it is null, goNext falls back to
   * canAdvance and the menu.
   */
  private String nextPageId = null;
  protected ContentState script = null;
  protected ViewState pageData = null;
  protected AssetSource assetSource;
  /**
   * The page waiting for its download. It is package-private so PageLoadObserver can read it and
   * clear it. It is set only in loadPage and cleared by loadPage, hideMenu and the observer.
   */
  String pendingPageId = null;
  private PageTransition transition = PageTransition.CROSSFADE;

  /**
   * The primary pair shows the current page and the secondary pair receives the next one.
   * animatePageSwap exchanges them.
   */
  private FrameLayout primaryWrap;
  private RootView primaryRoot;
  private FrameLayout secondaryWrap;
  private RootView secondaryRoot;

  private View clickMask;
  private ProgressIndicator progressIndicator;
  private View spinner;
  private View hintView;
  private View zoomIndicatorView;

  protected FullscreenController fullscreenController;
  /**
   * Counts pages that reached the swap stage. The load seen while the count is 3, which is the
   * fourth, schedules the share flag.
   */
  private int pageLoadCount = 0;
  /**
   * Backs the FitController given to each incoming root, so the fitted setting carries over from
   * page to page.
   */
  private boolean controllerEnabled = true;
  private Handler handler;
  private Runnable hideMenuRunnable;
  /**
   * True from the start to the end of a page swap. While it is set, handleKeyDown leaves
   * navigation keys unhandled.
   */
  private boolean transitioning = false;
  /**
   * Flipped only by toggleZoom. handleKeyDown reads it to choose between panning and paging.
   */
  private boolean zoomed = false;

  /**
   * Thirds of the touched view's width. NONE covers a null view or an x beyond the width.
   */
  private enum TapZone {NONE, LEFT, MIDDLE, RIGHT}

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true); // for opts menu

    // Saved state wins over arguments. The keys match the ones written by onSaveInstanceState.
    Bundle args = getArguments();
    if (savedInstanceState != null) {
      workId = savedInstanceState.getString("workId");
      pageId = savedInstanceState.getString("pageId");
      rightToLeft = savedInstanceState.getBoolean("rightToLeft");
      motionBook = savedInstanceState.getBoolean("arg_motion_book");
    } else if (args != null) {
      workId = args.getString("workId");
      pageId = args.getString("pageId");
      rightToLeft = args.getBoolean("rightToLeft");
      motionBook = args.getBoolean("arg_motion_book");
    }

    ((ReaderHud) getView().findViewById(R.id.hud)).setRightToLeft(rightToLeft);

    final Activity activity = getActivity();
    // Without an activity the script loader is never started, so no page is ever loaded.
    if (activity == null) {
      Log.w("PlayerFragment", "onActivityCreated: no activity, aborting");
      return;
    }

    // Loader ids 0 (script) and 1 (page) must stay distinct. ScriptLoader takes assetSource as
    // it is when the loader is created.
    LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<ContentState>() {
      @Override
      public Loader<ContentState> onCreateLoader(int id, Bundle args) {
        return new ScriptLoader(activity, workId, assetSource);
      }

      @Override
      public void onLoadFinished(Loader<ContentState> loader, ContentState script) {
        // onScriptLoaded chooses the start page and starts loader 1.
        onScriptLoaded(script);
      }

      @Override
      public void onLoaderReset(Loader<ContentState> loader) {
      }
    });
  }

  /**
   * Must run before any loader callback or touch, because those use the views, handlers and
   * fullscreenController set here. viewMask is handed to FullscreenController together with both
   * page wraps.
   */
  public void setupViews(View view, View viewMask) {
    uiHandler = new Handler();
    shareFlag = view.findViewById(R.id.share_flag);
    shareFlag.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onShareClicked();
      }
    });

    // Only the first instance reads resources; later fragments reuse the static values.
    if (animDuration == -1) {
      Resources resources = getResources();
      animDuration = resources.getInteger(android.R.integer.config_mediumAnimTime);
      TypedValue tv = new TypedValue();
      resources.getValue(R.dimen.reading_hint_alpha, tv, true);
      hintAlpha = tv.getFloat();
    }

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Starts as PageTurner.EMPTY so that pause, resume, reset and stop calls made before the first
    // page loads need no null checks.
    pageTurner = PageTurner.EMPTY;
    ActionBar bar = activity.getSupportActionBar();
    if (bar != null) {
      bar.setDisplayHomeAsUpEnabled(true);
    }

    primaryWrap = (FrameLayout) view.findViewById(R.id.root_view_wrap_1);
    primaryRoot = (RootView) view.findViewById(R.id.root_view_1);
    secondaryWrap = (FrameLayout) view.findViewById(R.id.root_view_wrap_2);
    secondaryRoot = (RootView) view.findViewById(R.id.root_view_2);

    clickMask = view.findViewById(R.id.click_mask);
    progressIndicator = (ProgressIndicator) view.findViewById(R.id.progress);
    spinner = view.findViewById(R.id.spinner);
    hintView = view.findViewById(R.id.hint);
    zoomIndicatorView = view.findViewById(R.id.zoomIndicator);

    fullscreenController = FullscreenController.create(activity,
        new View[]{primaryWrap, secondaryWrap}, viewMask);
    // The reader opens with the menu hidden.
    fullscreenController.hide();

    handler = new Handler();
    // onVolumeKeyPressed posts this 4000 ms after a volume key is pressed while the menu is
    // hidden; showMenu cancels it.
    hideMenuRunnable = new Runnable() {
      @Override
      public void run() {
        hideMenu();
      }
    };

    // Both roots share one listener because they swap roles after every page change.
    final RootView.InteractionListener rootListener = new RootView.InteractionListener() {
      @Override
      public void onGesture(View v, MotionEvent event, RootView.TouchState state) {
        PlayerFragment.this.onTouchState(v, event, state);
      }

      @Override
      public void onSwipeLeft() {
        // Swipes follow the reading direction: in a right-to-left book a left swipe moves forward.
        if (rightToLeft) {
          goNext();
        } else {
          goPrevious();
        }
      }

      @Override
      public void onSwipeRight() {
        if (rightToLeft) {
          goPrevious();
        } else {
          goNext();
        }
      }

      @Override
      public boolean onTap(View v, MotionEvent event) {
        return PlayerFragment.this.onTap(v, event);
      }
    };

    primaryRoot.setInteractionListener(rootListener);
    secondaryRoot.setInteractionListener(rootListener);

    // While showMenu keeps the mask visible, it consumes every touch, and an ACTION_UP goes on to
    // onTap, which closes the open menu.
    clickMask.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return onTap(v, event);
      }
    });
  }

  /**
   * Example: a width of 900 gives LEFT for x below 300, MIDDLE below 600, RIGHT up to 900, and
   * NONE beyond that. Float division keeps the bounds exact when the width is not divisible by 3.
   */
  private TapZone tapZone(View v, MotionEvent event) {
    if (v == null) {
      return TapZone.NONE;
    }

    float x = event.getX();
    float width = v.getWidth();

    if (x < width / 3) {
      return TapZone.LEFT;
    }

    if (x < 2 * width / 3) {
      return TapZone.MIDDLE;
    }

    if (x <= width) {
      return TapZone.RIGHT;
    }

    return TapZone.NONE;
  }

  /**
   * Drives only the progress indicator's fade and never turns a page. The zone is measured on the
   * view that received the gesture.
   */
  protected void onTouchState(View v, MotionEvent event, RootView.TouchState state) {
    // Pass through all touches that do not occur in the
    // primary / right hand touch tray
    if (tapZone(v, event) != TapZone.RIGHT) {
      progressIndicator.resetFade();
      return;
    }

    // Only respond to idle and gesture threshold states
    if (state != RootView.TouchState.IDLE && state != RootView.TouchState.SWIPE_ACTIVE) {
      progressIndicator.resetFade();
      return;
    }

    // In the right zone, pressing while idle or past the swipe threshold starts the fade, and
    // releasing resets it.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        progressIndicator.startFade();
        break;

      case MotionEvent.ACTION_UP:
        progressIndicator.resetFade();
        break;
    }
  }

  /**
   * Every event is consumed by returning true, but only ACTION_UP has an effect.
   */
  public boolean onTap(View v, MotionEvent event) {
    if (event.getAction() != MotionEvent.ACTION_UP) {
      return true;
    }

    // A tap while the menu is open only closes it; no page turns.
    if (fullscreenController.isVisible()) {
      hideMenu();
      return true;
    }

    hideHint();
    // The left and right thirds turn pages by reading direction; the middle, or an x outside the
    // view, opens the menu. Example: with rightToLeft, a tap at x 100 on a 900-wide view calls
    // goNext.
    switch (tapZone(v, event)) {
      case LEFT:
        if (rightToLeft) {
          goNext();
        } else {
          goPrevious();
        }
        break;

      case RIGHT:
        if (rightToLeft) {
          goPrevious();
        } else {
          goNext();
        }
        break;

      case MIDDLE:
      case NONE:
        showMenu();
        break;
    }

    return true;
  }

  /**
   * A volume key pressed while the menu is hidden restarts a 4 s timer that calls hideMenu.
   * Returning false lets the system still change the volume.
   */
  public boolean onVolumeKeyPressed(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        && !fullscreenController.isVisible()) {
      handler.removeCallbacks(hideMenuRunnable);
      handler.postDelayed(hideMenuRunnable, 4000);
    }

    return false; // continue default behavior
  }


  /**
   * Returns true when the key was consumed. With the menu open, only play/pause, B, X and, on TV,
   * Back close it; every other key is left unhandled.
   */
  public boolean handleKeyDown(int keyCode, KeyEvent event) {
    if (fullscreenController.isVisible()) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
          // On TV, Back closes the menu; on other devices it is left to the activity.
          if (Application.deviceType == Application.DeviceType.TV) {
            break;
          }
          return false;

        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_X:
          break;

        default:
          return false;
      }

      hideMenu();
      return true;
    }

    // Keys pressed during a page swap are not consumed, so no navigation can overlap the
    // animation.
    if (transitioning) {
      return false;
    }

    // On scalable pages, while zoomed, the D-pad uses canPanUp/canPanDown to choose between a swipe
    // step or nudge and toggling zoom off; while not zoomed it turns pages.
    if (primaryRoot.scalable) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_BUTTON_A:
          if (!zoomed) {
            goNext();
          } else if (!primaryRoot.canPanDown(rightToLeft)) {
            primaryRoot.swipeNext(rightToLeft);
          } else {
            toggleZoom();
          }
          break;

        case KeyEvent.KEYCODE_DPAD_UP:
          if (zoomed) {
            primaryRoot.nudgeUp();
          } else {
            showMenu();
          }
          break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
          if (zoomed) {
            if (!primaryRoot.canPanDown(rightToLeft)) {
              primaryRoot.nudgeDown();
            } else {
              toggleZoom();
            }
          } else {
            // Down while not zoomed zooms in, so on scalable pages the D-pad toggles zoom in both
            // directions.
            toggleZoom();
          }
          break;

        // Left and right mirror each other. In a left-to-right book, left checks canPanUp and
        // swipes back, while right checks canPanDown and swipes forward. rightToLeft swaps which
        // check and which swipe each key uses.
        case KeyEvent.KEYCODE_DPAD_LEFT:
          if (zoomed) {
            if (rightToLeft) {
              if (!primaryRoot.canPanDown(true)) {
                primaryRoot.swipeNext(true);
              } else {
                toggleZoom();
              }
            } else {
              if (!primaryRoot.canPanUp(false)) {
                primaryRoot.swipePrevious(false);
              } else {
                toggleZoom();
              }
            }
          } else {
            if (rightToLeft) {
              goNext();
            } else {
              goPrevious();
            }
          }
          break;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
          if (zoomed) {
            if (rightToLeft) {
              if (!primaryRoot.canPanUp(true)) {
                primaryRoot.swipePrevious(true);
              } else {
                toggleZoom();
              }
            } else {
              if (!primaryRoot.canPanDown(false)) {
                primaryRoot.swipeNext(false);
              } else {
                toggleZoom();
              }
            }
          } else {
            if (rightToLeft) {
              goPrevious();
            } else {
              goNext();
            }
          }
          break;

        case KeyEvent.KEYCODE_BUTTON_Y:
          toggleZoom();
          break;

        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_BUTTON_X:
          showMenu();
          break;

        default:
          return false;
      }
    } else {
      // Non-scalable pages have no zoom keys: Y and down are not handled here and fall through.
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_BUTTON_A:
          goNext();
          break;

        case KeyEvent.KEYCODE_DPAD_UP:
          if (!zoomed) {
            showMenu();
          }
          break;

        case KeyEvent.KEYCODE_DPAD_LEFT:
          if (rightToLeft) {
            goNext();
          } else {
            goPrevious();
          }
          break;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
          if (rightToLeft) {
            goPrevious();
          } else {
            goNext();
          }
          break;

        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_BUTTON_X:
          showMenu();
          break;

        default:
          return false;
      }
    }

    return true;
  }

  /**
   * The old state is passed to the root before it is flipped. The progress indicator and the zoom
   * indicator then trade places.
   */
  private void toggleZoom() {
    primaryRoot.toggleZoom(zoomed, true);
    zoomed = !zoomed;
    swapProgressAndZoom(zoomed);
  }

  /**
   * restartLoader(1) from doLoadPage and onScriptLoaded calls this. It reads pageId and script at
   * that moment, so both must be set first. The spinner is shown only when it is hidden, so quick
   * restarts don't replay its fade-in.
   */
  @Override
  public Loader<ViewState> onCreateLoader(int id, Bundle args) {
    if (spinner.getVisibility() == View.INVISIBLE) {
      showSpinner();
    }

    return new PageLoader(getActivity(),
        pageId,
        script,
        assetSource,
        motionBook);
  }

  @Override
  public void onLoadFinished(Loader<ViewState> loader, ViewState data) {
    onPageLoaded(data);
  }

  @Override
  public void onLoaderReset(Loader<ViewState> loader) {
    // Drops the data set by onPageLoaded. The views built from it stay in the roots.
    pageData = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys match those read in onActivityCreated; nothing is written while workId is null.
    if (workId != null) {
      outState.putString("workId", workId);
      outState.putString("pageId", pageId);
      outState.putBoolean("rightToLeft", rightToLeft);
      outState.putBoolean("arg_motion_book", motionBook);
    }
  }

  /**
   * The snapshot of the page on screen is saved before anything pauses. Sound players then fade
   * out, the menu's auto-hide and the page turner stop, both roots pause, and the scheduler's
   * suppressed notifications are reset. onResume undoes each step.
   */
  @Override
  public void onPause() {
    if (primaryRoot != null) {
      FragmentActivity activity = getActivity();
      ReaderStore.getInstance(activity)
          .saveSnapshot(activity, workId, primaryRoot.createSnapshot());
    }

    pauseElements();
    fullscreenController.suspendAutoHide();
    pageTurner.pause();
    secondaryRoot.pauseChildren();
    primaryRoot.pauseChildren();
    NotificationScheduler.getInstance().resetSuppressed();
    super.onPause();
  }

  @Override
  public void onResume() {
    // Mirrors onPause: the turner, auto-hide and both roots resume, and suppression is set again
    // for this workId before the sounds fade back in.
    super.onResume();
    pageTurner.resume();
    fullscreenController.resumeAutoHide();
    primaryRoot.resumeChildren();
    secondaryRoot.resumeChildren();
    NotificationScheduler.getInstance().replaceSuppressed(getActivity(), workId);
    resumeElements();
  }

  /**
   * Releases the sounds with a fade, stops any running swap, empties both roots and detaches the
   * page turner before dropping script and pageData.
   */
  @Override
  public void onDestroyView() {
    if (elements != null) {
      for (final SoundPlayer element : elements) {
        element.releaseWithFade();
      }
    }

    // A page swap still running stops without its end, which reads the fields cleared below.
    if (secondaryWrap.getAnimation() != null) {
      secondaryWrap.getAnimation().setAnimationListener(null);
    }
    secondaryWrap.clearAnimation();
    primaryWrap.clearAnimation();
    secondaryRoot.removeAllViews();
    primaryRoot.removeAllViews();
    pageTurner.setRootView(null);
    pageTurner.setViewMap(null);
    // Reset to EMPTY so pageTurner calls made after this point need no null check.
    pageTurner = PageTurner.EMPTY;
    script = null;
    pageData = null;
    super.onDestroyView();
  }

  /**
   * Both the end and the cancel callbacks set GONE, so an interrupted fade still hides the view.
   * showHint relies on that visibility check.
   */
  protected void hideHint() {
    if (hintView.getVisibility() != View.VISIBLE) {
      return;
    }

    hintView.clearAnimation();
    hintView.animate()
        .alpha(0)
        .setStartDelay(0)
        .setDuration(animDuration)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            hintView.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            hintView.setVisibility(View.GONE);
          }
        });
  }

  /**
   * Acts only when the controller actually hid the menu. It then removes the click mask, drops any
   * pending page so its observer loads nothing, resets the page turner and fades the sounds back
   * in. Returns whether the menu was open.
   */
  protected boolean hideMenu() {
    if (fullscreenController.hide()) {
      clickMask.setVisibility(View.GONE);
      pendingPageId = null;
      pageTurner.reset();
      resumeElements();
      return true;
    }

    return false;
  }

  /**
   * True when pageId equals script.getLastPage(); false until both the script and the page are
   * known.
   */
  protected boolean isCurrentPage() {
    return pageId != null
        && script != null
        && pageId.equals(script.getLastPage());
  }

  /**
   * goNext asks this at the end of the page chain; returning true keeps the menu closed.
   */
  protected abstract boolean canAdvance();

  /**
   * Does nothing once the fragment is detached. The flag is hidden even when buildShareIntent
   * returns null.
   */
  protected void onShareClicked() {
    if (isAdded()) {
      Intent intent = buildShareIntent();
      if (intent != null) {
        startActivity(intent);
      }
      hideShareFlag(false);
    }
  }

  /**
   * May return null. The share flag is then never shown, and tapping it launches nothing.
   */
  protected abstract Intent buildShareIntent();

  /**
   * After a 4 s delay, fades the hint in while it slides 500 px from the right, then hides it 7 s
   * after it arrives. It fades up to the alpha the view had when this was called.
   */
  protected void showHint() {
    if (hintView.getVisibility() == View.VISIBLE) {
      return; // in progress
    }

    hintAlpha = hintView.getAlpha();
    hintView.setVisibility(View.VISIBLE);
    hintView.setAlpha(0f);
    hintView.setTranslationX(500);
    hintView.animate()
        .alpha(hintAlpha)
        .translationX(0)
        .setStartDelay(4000)
        .setDuration(animDuration)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                hideHint();
              }
            }, 7000);
          }
        });
  }

  /**
   * The share flag is hidden first in every case. When the menu opens, the mask captures taps, the
   * pending volume-key hide is cancelled, and the page turner and sounds stop. Returns whether the
   * menu opened.
   */
  protected boolean showMenu() {
    hideShareFlag(false);

    if (fullscreenController.show()) {
      clickMask.setVisibility(View.VISIBLE);
      handler.removeCallbacks(hideMenuRunnable);
      pageTurner.stop();
      pauseElements();
      return true;
    }

    return false;
  }

  /**
   * Skipped when the flag is already hidden or animating. With animate, a fade plus a shift of two
   * thirds of its measured height up and left plays as the view goes GONE; a height of 90 gives 60
   * px.
   */
  private void hideShareFlag(boolean animate) {
    if (shareFlag.getVisibility() != View.VISIBLE
        || shareFlag.getAnimation() != null) {
      return;
    }

    if (animate) {
      AnimationSet animation = new AnimationSet(false);
      animation.addAnimation(new AlphaAnimation(1f, 0f));
      animation.addAnimation(new TranslateAnimation(0, -shareFlag.getMeasuredHeight() / 1.5f,
          0, -shareFlag.getMeasuredHeight() / 1.5f));

      animation.setDuration(750);
      shareFlag.startAnimation(animation);
    }

    shareFlag.setVisibility(View.GONE);
  }

  /**
   * While zoomed the zoom indicator is visible; otherwise the progress indicator is. Each change
   * crossfades the two.
   */
  private void swapProgressAndZoom(boolean toZoom) {
    FragmentActivity activity = getActivity();
    if (activity == null || zoomIndicatorView == null) {
      return;
    }

    if (toZoom) {
      progressIndicator.startAnimation(AnimationUtils.loadAnimation(activity,
          android.R.anim.fade_out));

      progressIndicator.setVisibility(View.GONE);
      zoomIndicatorView.startAnimation(AnimationUtils.loadAnimation(activity,
          android.R.anim.fade_in));

      zoomIndicatorView.setVisibility(View.VISIBLE);
    } else {
      zoomIndicatorView.startAnimation(AnimationUtils.loadAnimation(activity,
          android.R.anim.fade_out));

      zoomIndicatorView.setVisibility(View.GONE);
      progressIndicator.startAnimation(AnimationUtils.loadAnimation(activity,
          android.R.anim.fade_in));

      progressIndicator.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Handles a link from the page. A path containing workId names a page of this work by its last
   * segment, another path containing a slash goes to an external app, and a bare path is taken as
   * a page id. Only page ids present in the script are followed, and each one first pushes the
   * current page onto history.
   */
  private void handleLink(String href) {
    if (href == null || href.isEmpty()) {
      return;
    }

    Uri uri;
    if (href.startsWith("//")) {
      String scheme = getString(StringRes.url_scheme);
      uri = Uri.parse(String.format("%s:%s", scheme, href));
    } else {
      uri = Uri.parse(href);
    }

    final Activity activity = getActivity();
    if (activity == null) {
      Log.w("PlayerFragment", "onLink: no activity, aborting");
      return;
    }

    // An opaque link such as "mailto:..." has no path and names no page, so it is ignored.
    String path = uri.getPath();
    if (path == null) {
      return;
    }
    // Example: with workId w, the path /w/p2 splits into "", "w", "p2" and names page p2; /w and
    // /w/ name the work itself and do nothing.
    if (path.contains(workId)) {
      if (path.endsWith(workId) || path.endsWith(workId + "/")) {
        return; // reload
      }

      String[] parts = path.split("/");
      if (parts.length == 0) {
        return;
      }

      path = parts[parts.length - 1];
    } else if (path.contains("/")) {
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      final PackageManager manager = activity.getPackageManager();
      final List<ResolveInfo> results =
          manager.queryIntentActivities(intent, 0);

      // An app that resolves the intent opens it. Otherwise only the "mf" scheme falls back to a
      // store listing, and the second intent is used when no activity handles the first.
      if (results != null && results.size() > 0) {
        startActivity(intent);
        return;
      }

      if ("mf".equals(uri.getScheme())) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=com.example.reader")));
        } catch (ActivityNotFoundException ignore) {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=com.example.reader")));
        }
      }

      return;
    }

    // Links to the current page, or to ids missing from the script's pages, are ignored.
    if (path.equals(pageId)) {
      return; // reload
    }

    if (!script.getPages().containsKey(path)) {
      return;
    }

    // The current page is pushed before loading so that goPrevious can return to it.
    history.add(pageId);
    ReaderStore.getInstance(activity)
        .saveLinkedPages(workId, history);

    loadPage(path, PageTransition.CROSSFADE);
  }

  /**
   * Entry point for every page change. Any pending page is dropped first, and nothing happens
   * while loader 1 does not exist yet or reports a pending load. A ready page loads at once;
   * otherwise the menu opens and a PageLoadObserver waits for the download.
   */
  protected void loadPage(final String pageId, final PageTransition transition) {
    pendingPageId = null;
    final FragmentActivity activity = getActivity();

    if (activity == null) {
      Log.w("PlayerFragment", "loadPage: no activity, aborting");
      return;
    }

    PageLoader loader = (PageLoader) LoaderManager.getInstance(this).getLoader(1);
    if (loader == null || loader.isPendingLoad()) {
      return;
    }

    // A work with no download status cannot load pages, so the failure is shown and reported.
    AssetSource.DownloadStatus status = assetSource.getStatus(workId);
    if (status == null) {
      Toast.makeText(activity, StringRes.error_page_load, Toast.LENGTH_LONG).show();
      AnalyticsManager.getInstance().trackReadingPageLoadFailed("no-download-status", null);
      return;
    }

    if (status.isComplete(pageId)) {
      doLoadPage(pageId, transition);
      return;
    }

    // pendingPageId must be set before observing, because the observer compares against it on
    // every update.
    pendingPageId = pageId;
    showMenu();
    status.observe(pageId, new PageLoadObserver(this, pageId, activity, transition));
  }

  /**
   * Commits a navigation: it trims history, sets tracker visibility, and records the transition
   * and the previous page. It then restarts loader 1, whose onCreateLoader reads the new pageId.
   */
  void doLoadPage(String pageId, PageTransition transition) {
    FragmentActivity activity = getActivity();

    if (activity == null) {
      Log.w("PlayerFragment", "doLoadPage: no activity, aborting");
      return;
    }

    // Reaching a page already in history drops it and everything after it. Example: history a,b,c
    // and target b leaves a. Reaching the page equal to getFirstPage() empties history.
    int index = history.indexOf(pageId);
    if (index != -1) {
      history = new LinkedList<>(history.subList(0, index));
      ReaderStore.getInstance(activity)
          .saveLinkedPages(workId, history);
    } else if (pageId.equals(script.getFirstPage())) {
      history.clear();
      ReaderStore.getInstance(activity)
          .saveLinkedPages(workId, history);
    }

    // Only trackers whose pageId matches the target stay visible.
    for (ContentState.Tracker tracker : script.getTrackers().values()) {
      tracker.setVisible(pageId.equals(tracker.pageId));
    }

    this.transition = transition;
    previousPageId = this.pageId;
    this.pageId = pageId;
    LoaderManager.getInstance(this).restartLoader(1, null, this);
  }

  /**
   * Start page order: the pageId from arguments or state; last read by id, then by title; the
   * newest history entry that still exists; otherwise getFirstPage(). getFirstPage() is also used
   * when the script is ordered and getNextPages() has no entry for the chosen page.
   */
  protected void onScriptLoaded(ContentState script) {
    // script is stored before the activity check, so it is kept even when this returns early.
    this.script = script;
    FragmentActivity activity = getActivity();

    if (activity == null) {
      Log.w("PlayerFragment", "onScriptLoadFinished: no activity, aborting");
      return;
    }

    // A failed script stops here. Loader 1 is never started, so no page appears.
    Throwable error = script.getError();
    if (error != null) {
      Toast.makeText(activity, StringRes.error_page_load, Toast.LENGTH_LONG).show();
      AnalyticsManager.getInstance().trackReadingPageLoadFailed("script-load", error);
      return;
    }

    ReaderStore store = ReaderStore.getInstance(activity);

    // Restores the link history written by saveLinkedPages, or starts an empty one.
    ReaderStore.PageLinks pages = store.getPageLinks(workId);
    if (pages != null) {
      history = pages.pages;
    } else {
      history = new LinkedList<>();
    }

    if (pageId == null) {
      Set<String> paths = this.script.getPages().keySet();

      ReaderStore.ReadPosition lastRead = store.loadLastRead(workId, true);
      if (lastRead != null) {
        if (paths.contains(lastRead.pageId)) {
          pageId = lastRead.pageId;
        } else if (paths.contains(lastRead.pageTitle)) {
          pageId = lastRead.pageTitle;
        }
      }

      if (pageId == null && history.size() > 0) {
        // Searches newest entries first, and the first one still in the script wins. Example: with
        // history a, b, x where x is no longer a page, b is chosen.
        Iterator<String> historyIterator = history.descendingIterator();
        while (pageId == null && historyIterator.hasNext()) {
          String iterPage = historyIterator.next();
          if (paths.contains(iterPage)) {
            pageId = iterPage;
          }
        }
      }

      if (pageId == null
          || (this.script.isOrdered()
          && this.script.getNextPages().get(pageId) == null)) {
        pageId = this.script.getFirstPage();
      }
    }

    // Restarting loader 1 runs onCreateLoader, which shows the spinner and builds a PageLoader for
    // pageId.
    LoaderManager.getInstance(this).restartLoader(1, null, this);
    AnalyticsManager.getInstance().trackReadingLoaded(workId, script.getScriptId());
  }

  /**
   * Builds the loaded page into secondaryRoot, wires up its sounds and page turner, then animates
   * it in with the stored transition. On any failure it shows a toast, reports the error and
   * returns before the swap, so the current page stays on screen.
   */
  protected void onPageLoaded(ViewState data) {
    pageData = data;
    FragmentActivity activity = getActivity();

    if (activity == null) {
      Log.w("PlayerFragment", "onPageLoadFinished: no activity, aborting");
      return;
    }

    Throwable error = pageData.getError();
    if (error != null) {
      Toast.makeText(activity, StringRes.error_page_load, Toast.LENGTH_LONG).show();
      AnalyticsManager.getInstance().trackReadingPageLoadFailed("page-load", error);
      return;
    }

    // Neighbours come from the page chain: in the chain a, b, c, page b gets prev a and next c,
    // and the ends of the chain get null.
    LinkedList<String> paths = pageData.getPageChain();
    final String title = pageData.getPageId();
    final int index = paths.indexOf(title);
    prevPageId = index > 0 ? paths.get(index - 1) : null;
    nextPageId = index + 1 < paths.size() ? paths.get(index + 1) : null;
    // getTrackers() must hold an entry for this page id, because the result is used without a
    // check.
    script.getTrackers().get(title).setVisible(true);

    // Each incoming root gets a FitController backed by controllerEnabled, so the fitted setting
    // survives page swaps.
    secondaryRoot.setControllerSettings(new RootView.FitController() {
      @Override
      public boolean isFitted() {
        return controllerEnabled;
      }

      @Override
      public void setFitted(boolean fitted) {
        controllerEnabled = fitted;
      }
    });

    secondaryRoot.setScalable(pageData.isScalable());

    Page.PageBounds bounds = pageData.getBounds();
    boolean resized = secondaryRoot.setContentSize(bounds.width, bounds.height,
        pageData.isMotionBook(), pageData.isPano());

    // A false result abandons the load before any views or sounds are attached.
    if (!resized) {
      Toast.makeText(activity, StringRes.error_page_load, Toast.LENGTH_LONG).show();
      AnalyticsManager.getInstance().trackReadingPageLoadFailed("view-size", null);
      return;
    }

    secondaryRoot.setContainers(pageData.getViews());
    secondaryRoot.prepareChildren();
    setElements(pageData.getSoundPlayers());

    // The outgoing turner's listeners are cleared so it can no longer turn pages or move the
    // progress bar.
    pageTurner.setListeners(null, null);
    pageTurner = pageData.getPageTurner();
    pageTurner.setRootView(secondaryRoot);
    pageTurner.setListeners(
        new PageTurner.OnNextListener() {
          @Override
          public void next() {
            goNext();
          }
        },
        new PageTurner.OnProgressListener() {
          @Override
          public void onProgress(float progress, boolean animate) {
            progressIndicator.setProgress(progress, animate);
          }
        });

    // transition was set by doLoadPage, and the default branch handles CROSSFADE.
    switch (transition) {
      case FROM_RIGHT:
        slideFromRight();
        break;

      case FROM_LEFT:
        slideFromLeft();
        break;

      default:
        crossfade();
        break;
    }

    progressIndicator.resetFade();

    // Only one load schedules the share flag: it is shown after 1 s and hidden 7 s after this
    // load.
    if (pageLoadCount == 3) {
      uiHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          showShareFlag();
        }
      }, 1000);

      uiHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          hideShareFlag(true);
        }
      }, 7000);
    }

    pageLoadCount++;
    if (this.script.isOrdered()) {
      // Ordered scripts report the page's index in getPageOrder(), -1 when absent; others report the
      // page id.
      int pageNumber = this.script.getPageOrder().indexOf(pageId);
      AnalyticsManager.getInstance().trackReadingPageNumber(workId, pageNumber);
    } else {
      AnalyticsManager.getInstance().trackReadingPage(workId, pageId);
    }
  }

  /**
   * Not shown on TV or when buildShareIntent returns null. measure(0, 0) gives the flag a height
   * before layout, so it can slide in from two thirds of that height up and to the left.
   */
  private void showShareFlag() {
    if (Application.deviceType != Application.DeviceType.TV
        && buildShareIntent() != null) {
      shareFlag.setVisibility(View.VISIBLE);
      shareFlag.measure(0, 0);
      float yDelta = -shareFlag.getMeasuredHeight() / 1.5f;
      Animation anim = new TranslateAnimation(yDelta, 0, yDelta, 0);
      anim.setDuration(750);
      shareFlag.startAnimation(anim);
    }
  }

  /**
   * The previous page's sound players fade out and are released before the new list replaces them.
   */
  private void setElements(LinkedList<SoundPlayer> source) {
    if (elements != null) {
      for (final SoundPlayer element : elements) {
        element.releaseWithFade();
      }
    }

    elements = source;
  }

  /**
   * Fades the spinner in and switches the progress indicator to its loading state.
   */
  private void showSpinner() {
    spinner.setVisibility(View.VISIBLE);

    AlphaAnimation anim = new AlphaAnimation(0, 1);
    anim.setDuration(animDuration);

    spinner.startAnimation(anim);
    progressIndicator.showLoading();
  }

  /**
   * Called at the start of each swap. It also zeroes the progress bar without animation for the
   * new page.
   */
  private void hideSpinner() {
    AlphaAnimation anim = new AlphaAnimation(1, 0);
    anim.setDuration(animDuration);

    spinner.startAnimation(anim);
    spinner.setVisibility(View.INVISIBLE);
    progressIndicator.setProgress(0, false);
  }

  /**
   * The page turner can block this. It first steps back in the chain; at the chain's start it
   * returns to the newest history entry, a page left through a link, and with neither it opens the
   * menu. Going back slides in from the left in left-to-right books.
   */
  private void goPrevious() {
    if (pageTurner.isPreviousBlocked()) {
      return;
    }

    if (prevPageId != null) {
      loadPage(prevPageId, rightToLeft ? PageTransition.FROM_RIGHT : PageTransition.FROM_LEFT);
    } else {
      if (history.size() > 0) {
        loadPage(history.get(history.size() - 1),
            rightToLeft ? PageTransition.FROM_RIGHT : PageTransition.FROM_LEFT);
      } else {
        showMenu();
      }
    }
  }

  /**
   * At the last page, the menu opens only when canAdvance() is false and there is no script, the
   * script is ordered, or the primary root has no active child.
   */
  private void goNext() {
    // A blocked page turner swallows the step.
    if (pageTurner.isNextBlocked()) {
      return;
    }

    if (nextPageId != null) {
      // Forward pages slide in from the right in left-to-right books and from the left in
      // right-to-left ones.
      loadPage(nextPageId, rightToLeft ? PageTransition.FROM_LEFT : PageTransition.FROM_RIGHT);
    } else if ((script == null || script.isOrdered() || !primaryRoot.hasActiveChild())
        && !canAdvance()) {

      showMenu();
    }
  }

  private void crossfade() {
    AlphaAnimation in = new AlphaAnimation(0, 1);
    AlphaAnimation out = new AlphaAnimation(1, 0);
    animatePageSwap(in, out);
  }

  /**
   * Widths come from the wraps' parent, so each page travels one full container width. Example:
   * with width 1080 the new page starts at -1080 and the old page ends at +1080.
   */
  private void slideFromLeft() {
    int width = ((View) primaryWrap.getParent()).getWidth();
    TranslateAnimation in = new TranslateAnimation(-width, 0, 0, 0);
    TranslateAnimation out = new TranslateAnimation(0, width, 0, 0);
    animatePageSwap(in, out);
  }

  private void slideFromRight() {
    int width = ((View) primaryWrap.getParent()).getWidth();
    TranslateAnimation in = new TranslateAnimation(width, 0, 0, 0);
    TranslateAnimation out = new TranslateAnimation(0, -width, 0, 0);
    animatePageSwap(in, out);
  }

  private void resumeElements() {
    // elements is null until the first page loads, so these loops do nothing then.
    if (elements != null) {
      for (SoundPlayer element : elements) {
        element.fadeIn();
      }
    }
  }

  private void pauseElements() {
    if (elements != null) {
      for (SoundPlayer element : elements) {
        element.fadeOut();
      }
    }
  }

  /**
   * inAnimation runs on the incoming secondary wrap, outAnimation on the outgoing primary wrap. When
   * inAnimation ends the roles swap, so primaryRoot is always the page on screen and only it gets
   * the events listener.
   */
  private void animatePageSwap(Animation inAnimation, Animation outAnimation) {
    // The spinner goes away as soon as the new page starts to appear.
    hideSpinner();

    outAnimation.setDuration(animDuration);
    inAnimation.setDuration(animDuration);

    inAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // The outgoing page loses its events listener and pauses for the whole swap, so its links
        // and media stop.
        transitioning = true;
        secondaryWrap.setVisibility(View.VISIBLE);
        primaryRoot.setEventsListener(null);
        primaryRoot.pauseChildren();
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The old page is hidden and emptied before the roles swap, and its root will receive the
        // next page.
        primaryWrap.setVisibility(View.GONE);
        primaryRoot.removeAllViews();

        secondaryRoot.resumeChildren();
        pageTurner.clear();

        // Only the page on screen reports overlay draws and links; its links go to handleLink.
        secondaryRoot.setEventsListener(new RootView.EventsListener() {
          @Override
          public void onDrawOverlay() {
            pageTurner.cancelGesture();
          }

          @Override
          public void onEvent(String link) {
            handleLink(link);
          }
        });


        // Swapping both pairs keeps primaryRoot and primaryWrap pointing at the visible page.
        RootView oldRoot = primaryRoot;
        primaryRoot = secondaryRoot;
        secondaryRoot = oldRoot;

        FrameLayout oldWrap = primaryWrap;
        primaryWrap = secondaryWrap;
        secondaryWrap = oldWrap;

        // Hiding the mask and clearing transitioning let taps and navigation keys through again.
        clickMask.setVisibility(View.GONE);
        transitioning = false;

        // Last-read is saved only once the page is on screen, and it is flagged as finished when
        // the page equals the script's last page.
        String endId = script.getLastPage();
        ReaderStore.getInstance(getActivity())
            .saveLastRead(workId, pageId, previousPageId, endId != null && endId.equals(pageId));
      }

      @Override
      public void onAnimationRepeat(Animation animation) { }
    });

    // Both animations start together and share animDuration.
    secondaryWrap.startAnimation(inAnimation);
    primaryWrap.startAnimation(outAnimation);
  }
}
