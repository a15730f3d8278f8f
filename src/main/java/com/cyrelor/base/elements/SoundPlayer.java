/*
 * Plays one configured sound through a MediaPlayer whose data is loaded on a background thread.
 * The constructor opens the asset and starts run() on a new thread; run() copies the stream to a
 * temporary file, prepares the player and then, under the object lock, starts playback if play()
 * was called first. The play, stop, fade and volume calls all move one shared PlayState. The fades
 * are one-second CountDownTimers that step fadeVolume and reapply the volume, and releaseWithFade
 * ends by releasing the player and deleting the temporary file. A static mute flag zeroes a
 * player's volume at its next volume update.
 */
package com.cyrelor.base.elements;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;

import com.cyrelor.base.actions.PlayAction;
import com.cyrelor.base.actions.StopAction;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.pages.SoundConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads and plays a sound from an asset source.
 */
public class SoundPlayer implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, PlayAction.Target, StopAction.Target {
    /**
     * INITIALIZING and PLAY_WHEN_READY both mean the loader thread has not finished; the second
     * records that playback should start as soon as it does. RELEASED is final, since no method
     * moves the state out of it.
     */
    private enum PlayState {
        INITIALIZING, PLAY_WHEN_READY, READY, PLAYING, PAUSED, RELEASED
    }

    private final SoundConfig config;
    private MediaPlayer player;
    /**
     * Opened in the constructor; only the loader thread in run() reads and closes it.
     */
    private InputStream source;
    private float volume;
    /**
     * Restarts still allowed after the current pass, where -1 means loop without end; every play()
     * resets it from config.loopCount.
     */
    private int loopsRemaining;
    /**
     * Multiplier between 0 and 1, stepped by the fade timers and applied on top of volume and pan.
     */
    private float fadeVolume;
    /**
     * At most one fade runs at a time, because each new fade cancels the previous timer first.
     */
    private CountDownTimer fadeTimer;
    private PlayState state;
    /**
     * Set by the loader thread and deleted when the player's resources are released.
     */
    private File tempFile = null;

    /**
     * Shared by all players. setMuted only stores it, so each player picks it up at its next
     * applyVolume call.
     */
    private static boolean muted;

    public SoundPlayer(String location, SoundConfig config, AssetSource assets) throws IOException {
        this.config = config;
        this.state = PlayState.INITIALIZING;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.fadeVolume = 1.0f;
        this.fadeTimer = null;
        // Only stores the volume here, since applyVolume returns early while INITIALIZING; run()
        // applies it after prepare().
        setVolume(config.volume);
        source = assets.openAsset(location, config.path);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Only a playing sound is paused, and other states are left as they are; a finished FadeOut
     * calls this.
     */
    private void pause() {
        Log.d("SoundPlayer", "pause: id=" + config.id);
        switch (state) {
            case PLAYING:
                player.pause();
                state = PlayState.PAUSED;
                break;
        }
    }

    /**
     * Frees the native player and the temporary copy; the release fade's onFinish and finalize()
     * call it.
     */
    private void releaseResources() {
        player.release();
        if (tempFile != null) {
            tempFile.delete();
        }
    }

    /**
     * Only a PAUSED sound restarts, so a fade-in of a stopped or READY sound changes its volume
     * only.
     */
    private void resume() {
        Log.d("SoundPlayer", "resume: id=" + config.id);
        switch (state) {
            case PAUSED:
                player.start();
                state = PlayState.PLAYING;
                break;
        }
    }

    private void applyVolume() {
        // Pan scales each channel. With a positive configured volume, volume 0.8 and pan 0.25 give
        // left 0.2 and right 0.6, before fadeVolume is applied.
        float vol = muted ? 0.0f : volume;
        float left = vol;
        float right = vol;
        if (config.pan > 0) {
            left *= config.pan;
        }

        if (config.volume > 0) {
            right *= (1.0f - config.pan);
        }
        // The player is not touched while it loads with no play pending. After releaseWithFade
        // only the release fade calls this, until it releases the player.
        switch (state) {
            case INITIALIZING:
                return;
        }
        // An IllegalStateException from a player that rejects the call in its current state is
        // only logged.
        try {
            player.setVolume(left * fadeVolume, right * fadeVolume);
        } catch (IllegalStateException ex) {
            Log.w("SoundPlayer", "internalSetVolume: failed, ignored", ex);
        }
    }

    /**
     * Starts a one-second rise of fadeVolume; the FadeIn constructor also resumes a paused sound.
     * Does nothing once released.
     */
    public void fadeIn() {
        if (state == PlayState.RELEASED) {
            return;
        }
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        fadeTimer = new FadeIn(this);
        fadeTimer.start();

    }

    /**
     * Frees the player and the temporary file when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        releaseResources();

        super.finalize();
    }

    /**
     * A loop count of 2 gives three passes. The first two completions move loopsRemaining from 2
     * to 1 and from 1 to 0, restarting each time, and the third, at 0, leaves the player READY.
     * Completions in any other state are ignored.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("SoundPlayer", "onCompletion: id=" + config.id);
        switch (state) {
            case PLAYING:
                if (loopsRemaining != -1) {
                    if (loopsRemaining == 0) {
                        state = PlayState.READY;
                        break;
                    }
                    loopsRemaining--;
                }
                player.start();
                break;
        }
    }

    /**
     * Only logs. Returning true tells MediaPlayer the error was handled, so onCompletion is not
     * called for it.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("SoundPlayer", "onError: id=" + config.id + ", what=" + what + ", extra=" + extra);

        return true;
    }

    @Override
    public void run() {
        Log.d("SoundPlayer", "covertAndLoad: id=" + config.id);

        InputStream in = source;
        FileOutputStream out = null;
        try {
            // The asset is copied in 1 KB chunks into a temporary file so that the player can be
            // given a file path.
            tempFile = File.createTempFile("data", ".mp3");
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // The copy may have taken a while; stop if the player was
            // released in the meantime.
            if (state == PlayState.RELEASED) {
                return;
            }
            player.setDataSource(tempFile.getPath());
            player.prepare();
            Log.d("SoundPlayer", "loaded: id=" + config.id);
            // A play() that arrived while loading was in progress is honoured here; a stop() or
            // release that arrived meanwhile is kept. The volume skipped while loading is applied.
            synchronized (this) {
                if (state == PlayState.PLAY_WHEN_READY) {
                    applyVolume();
                    player.start();
                    state = PlayState.PLAYING;
                } else if (state != PlayState.RELEASED) {
                    state = PlayState.READY;
                    applyVolume();
                }
            }
        } catch (IllegalStateException | IOException | NullPointerException ex) {
            Log.e("SoundPlayer", "failed to load sound", ex);
        } finally {
            // Both streams are closed whether the method ends after the copy, at the release check
            // or after preparing; close failures are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Entry point for PlayAction, and the same as play().
     */
    @Override
    public void start() {
        play();
    }

    /**
     * A pending start is cancelled by dropping back to INITIALIZING, so run() ends in READY
     * instead. An active sound is paused and marked READY, so the next play() seeks back to 0.
     */
    @Override
    public synchronized void stop() {
        Log.d("SoundPlayer", "stop: id=" + config.id);
        switch (state) {
            case PLAY_WHEN_READY:
                state = PlayState.INITIALIZING;
                break;
            case PLAYING:
            case PAUSED:
                player.pause();
                state = PlayState.READY;
                break;
        }
    }

    /**
     * Applies the new level before clamping, then returns true once the level reaches 0 or 1.
     * Twenty-five steps of 0.04 cover the full range, about one second of 40 ms ticks.
     */
    private boolean adjustFade(float delta) {
        fadeVolume += delta;
        applyVolume();
        if (fadeVolume <= 0.0f) {
            fadeVolume = 0.0f;
            return true;
        }
        if (fadeVolume >= 1.0f) {
            fadeVolume = 1.0f;
            return true;
        }
        return false;
    }

    /**
     * Marks the player RELEASED at once so that loading, play, stop and the other fades stop
     * acting on it, then fades out over a second and releases in onFinish.
     */
    public synchronized void releaseWithFade() {
        state = PlayState.RELEASED;
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        fadeTimer = new FadeOutAndRelease(this);
        fadeTimer.start();
    }

    public static void setMuted(boolean isMuted) {
        muted = isMuted;
    }

    /**
     * Stores the base volume. applyVolume leaves the player alone while INITIALIZING, and run()
     * reapplies the volume after loading.
     */
    public void setVolume(float vol) {
        volume = vol;
        applyVolume();
    }

    /**
     * Lowers fadeVolume to 0 over a second, then pauses. fadeVolume stays at 0 until a fadeIn
     * raises it, so a later play() is silent until then.
     */
    public synchronized void fadeOut() {
        if (state == PlayState.RELEASED) {
            return;
        }
        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        fadeTimer = new FadeOut(this);
        fadeTimer.start();
    }

    /**
     * Restarts from the beginning when READY or PLAYING, continues from the paused position when
     * PAUSED, and only records a pending start while loading.
     */
    public synchronized void play() {
        Log.d("SoundPlayer", "play: id=" + config.id);
        loopsRemaining = config.loopCount;
        switch (state) {
            case INITIALIZING:
            case PLAY_WHEN_READY:
                state = PlayState.PLAY_WHEN_READY;
                break;
            case READY:
            case PLAYING:
                player.seekTo(0);
                player.start();
                state = PlayState.PLAYING;
                break;
            case PAUSED:
                player.start();
                state = PlayState.PLAYING;
                break;
        }
    }

    /**
     * Ticks every 40 ms for 1 s, raising fadeVolume by 0.04 and cancelling itself as soon as it
     * reaches 1.
     */
    private static final class FadeIn extends CountDownTimer {
        protected final SoundPlayer player;

        FadeIn(SoundPlayer player) {
            super(1000, 40);
            this.player = player;
            this.player.resume();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (this.player.adjustFade(0.04f)) {
                cancel();
            }
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Runs the same fade as FadeOut, but finishing releases resources instead of pausing.
     */
    private static final class FadeOutAndRelease extends FadeOut {
        FadeOutAndRelease(SoundPlayer player) {
            super(player);
        }

        @Override
        public void onFinish() {
            player.releaseResources();
        }
    }

    /**
     * Steps fadeVolume down by 0.04 every 40 ms. Unlike FadeIn it does not stop early at 0, so its
     * ticks run the full second.
     */
    private static class FadeOut extends CountDownTimer {
        protected final SoundPlayer player;

        FadeOut(SoundPlayer player) {
            super(1000, 40);
            this.player = player;
        }

        @Override
        public void onFinish() {
            this.player.pause();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            this.player.adjustFade(-0.04f);
        }
    }
}
