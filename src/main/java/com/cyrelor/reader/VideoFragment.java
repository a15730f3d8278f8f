/*
 * Plays a single Video, which comes from saved state or from the arguments under the "video" key.
 * onCreateView builds the view and creates one MediaController that is kept when the view is
 * recreated. onActivityCreated binds the video when everything is ready, onResume binds it again
 * and starts playback, and onDestroyView stops it. When playback completes, the host activity
 * finishes.
 */
package com.cyrelor.reader;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.reader.views.VideoFragmentView;

public class VideoFragment extends Fragment implements MediaPlayer.OnCompletionListener {

    /**
     * Saved state takes precedence over the arguments when this is restored, and it is written
     * back on every save.
     */
    public Video video;

    private MediaController mediaController;

    private VideoFragmentView videoView;

    public static VideoFragment newInstance(final Video video) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", video);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Playback starts only when the video is not already playing, so resuming does not restart a
     * running video.
     */
    private void ensurePlaying() {
        if (!videoView.isPlaying()) {
            videoView.play();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoView != null) {
            videoView.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the stop in onDestroyView(). Here the video is bound again and playback restarts.
        if (videoView != null && mediaController != null) {
            videoView.setVideo(video, mediaController, this);
            ensurePlaying();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Saved state wins, so a restored fragment keeps the video it was showing even if its
        // arguments differ.
        if (savedInstanceState != null) {
            video = savedInstanceState.getParcelable("video");
        } else if (args != null) {
            video = args.getParcelable("video");
        }
        // Binds only once the view, video and controller all exist. Otherwise onResume() binds later.
        if (videoView != null && video != null && mediaController != null) {
            videoView.setVideo(video, mediaController, this);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("video", video);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // The activity is finished only when the isAdded() check passes.
        if (isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        videoView = (VideoFragmentView) view.findViewById(R.id.video_fragment_view);
        // The controller is created once per fragment instance, using the activity as its context,
        // and is reused when the view is recreated.
        if (mediaController == null) {
            mediaController = new MediaController(getActivity());
        }
        return view;
    }
}
