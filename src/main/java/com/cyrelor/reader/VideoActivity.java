/*
 * Opens a video either from a link or from a Video extra and routes it by type: hls plays in a
 * fragment added to the video container, and youtube is handed to another app. For a link, the
 * first path segment is sent to the API as the video id; a successful reply with a body is played,
 * and any failure or empty reply closes the activity. A recreated activity reuses the fragment
 * already in its container and fetches nothing. Results with request code 42 are passed to the
 * video fragment.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyrelor.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Video;

import java.security.InvalidParameterException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * VideoActivity plays videos in a native activity.
 */
public class VideoActivity extends BaseActivity {

    private static final String TAG = VideoActivity.class.getName();

    private VideoFragment videoFragment;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 42 goes to the fragment, and only once it exists; any other code, or
        // 42 before a fragment is added, takes the default path.
        if (requestCode == 42 && videoFragment != null) {
            videoFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // A recreated activity gets its video fragment back from the fragment manager, and it
        // plays on: nothing is fetched or added again.
        videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.video);
        if (videoFragment != null) {
            return;
        }
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri uri = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            // A link without a path segment names no video, and the activity closes.
            if (uri.getPathSegments().isEmpty()) {
                finish();
                return;
            }
            // For a link path such as /abc/xyz the id sent is abc; any later segments are ignored.
            final String videoId = uri.getPathSegments().get(0);
            ApiFactory
                .getApiClient(this)
                .video(videoId)
                .enqueue(new Callback<Video>() {
                    @Override
                    public void onFailure(final Call<Video> call, final Throwable t) {
                        // Unsuccessful or empty replies reach this method too, through the call in
                        // onResponse, so they also only log and close the activity.
                        Log.e(TAG, t.getMessage());
                        finish();
                    }

                    @Override
                    public void onResponse(final Call<Video> call, final Response<Video> response) {
                        // Only a successful response with a body starts playback. Any other
                        // response closes the activity, as a failure does.
                        if (response.isSuccessful() && response.body() != null) {
                            // Callbacks arrive on the network thread; the fragment and the toast
                            // need the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playVideo(response.body());
                                }
                            });
                        } else {
                            onFailure(call, new HttpException(response));
                        }
                    }
                });
        } else {
            // getParcelableExtra gives null when the extra is missing, and playVideo then throws.
            final Video video = intent.getParcelableExtra("extra_video");
            playVideo(video);
        }
    }

    /**
     * Create an intent to launch the {@link VideoActivity}
     *
     * @param context the context
     * @param video the video to play
     * @return the created intent
     */
    public static Intent createIntent(final Context context, final Video video) {
        final Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("extra_video", video);
        return intent;
    }

    /**
     * Adds a new fragment for hls, hands youtube videos to an outside app, and throws for null
     * input or any other type; switch on a String compares with equals, so the type must match
     * exactly, including case.
     */
    private void playVideo(final Video video) {
        if (video == null) {
            throw new InvalidParameterException(Video.class.getName() + " extra cannot be null");
        }

        final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        AnalyticsManager.getInstance().trackVideoBrowse(video.id);

        switch (video.videoType) {
            case "hls":
                videoFragment = VideoFragment.newInstance(video);
                final androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.video, videoFragment);
                transaction.commit();
                break;
            case "youtube":
                // The vnd.youtube URI carries only the id taken from the video's url.
                final Intent youtubeintent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.getYouTubeVideoIdFromUrl()));
                youtubeintent.putExtra("force_fullscreen",true);
                youtubeintent.putExtra("finish_on_ended", true);
                try {
                    startActivity(youtubeintent);
                    // The activity finishes only after the launch succeeds; if no app handles the
                    // scheme, a toast is shown and the activity stays open with nothing added.
                    finish();
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.youtube_toast_message, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                throw new InvalidParameterException(Video.class.getName() + " Invalid video type: " + video.videoType);
        }
    }
}
