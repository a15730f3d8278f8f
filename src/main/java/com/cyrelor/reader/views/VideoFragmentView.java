/*
 * Plays a single video with a media controller and fades out a loading spinner once the player is
 * prepared. setVideo must run before play or stop do anything: it stops the previous video, looks
 * up the child views, wires the listeners and URI, then shows the loading state until onPrepared
 * switches to the video state. play and stop also report to analytics with the current video's id.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.models.Video;

public class VideoFragmentView extends FrameLayout
{
  private View backgroundView;
  private View loadingView;
  public VideoView videoView;
  private Video video;

  public enum ViewState
  {
    LOADING, VIDEO
  }

  public VideoFragmentView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * Both states keep the background and video visible; only the spinner differs, shown while
   * loading and faded out for VIDEO.
   */
  private void setViewState(ViewState viewState)
  {
    switch(viewState)
    {
      case LOADING:
      {
        fadeView(backgroundView, true);
        fadeView(videoView, true);
        fadeView(loadingView, true);
        break;
      }
      case VIDEO:
      {
        fadeView(backgroundView, true);
        fadeView(videoView, true);
        fadeView(loadingView, false);
        break;
      }
      default:
      {
        break;
      }
    }
  }

  public void play()
  {
    if(videoView != null)
    {
      videoView.start();
      AnalyticsManager.getInstance().trackVideoPlay(video.id);
    }
  }

  public void stop()
  {
    if(videoView != null)
    {
      videoView.stopPlayback();
      AnalyticsManager.getInstance().trackVideoClosed(video.id);
    }
  }

  public void setVideo(Video video, MediaController mediaController, MediaPlayer.OnCompletionListener onCompletionListener)
  {
    // Stopping before video is replaced means the close event is tracked against the previous
    // video.
    stop();

    this.video = video;
    // Views are looked up on every call; a layout without video_view skips all player setup but
    // still enters the loading state.
    backgroundView = findViewById(R.id.bg_view);
    videoView = (VideoView) findViewById(R.id.video_view);
    loadingView = findViewById(R.id.loading_spinner);

    if(videoView != null)
    {
      mediaController.setAnchorView(videoView);
      videoView.setMediaController(mediaController);
      videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
      {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
          Log.e("VideoFragmentView", "error = " + what + " : " + extra);

          // Returning false leaves the error to VideoView, which shows its error dialog and then
          // calls the completion listener.
          return false;
        }
      });

      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
      {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
          setViewState(ViewState.VIDEO);
        }
      });

      videoView.setOnCompletionListener(onCompletionListener);

      String url = video.getFirstUrl();
      Uri videoUri = Uri.parse(url);
      videoView.setVideoURI(videoUri);

      videoView.requestFocus();
    }

    // Set after the URI so the spinner shows while the player prepares; onPrepared later moves to
    // VIDEO.
    setViewState(ViewState.LOADING);
  }

  public boolean isPlaying()
  {
    return videoView != null && videoView.isPlaying();
  }

  /**
   * Null views are ignored; hidden views become GONE so they take no layout space, and the fade
   * animation plays even when visibility does not change.
   */
  private void fadeView(View v, boolean show)
  {
    if(v == null) { return; }
    int animResId = show ? android.R.anim.fade_in : android.R.anim.fade_out;
    v.startAnimation(AnimationUtils.loadAnimation(getContext(), animResId));
    int visibility = show ? View.VISIBLE : View.GONE;
    v.setVisibility(visibility);
  }
}
