package com.cyrelor.base.elements;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;

/**
 * An AnimationDrawable that stops on its last frame once the given number of
 * loops has been played; a loop count of -1 loops forever.
 */
public class SpriteDrawable extends AnimationDrawable {
    private final int loopCount;
    private boolean running;
    private Handler handler;

    public SpriteDrawable(int loopCount) {
        this.loopCount = loopCount;
        // A loop count of 0 plays the frames once through the one-shot mode.
        setOneShot(loopCount == 0);
        running = false;
    }

    private void onLoopComplete() {
        Log.d("SpriteDrawable", "loopsComplete: ");
        stop();
        // Leaves the last frame showing once the loops are done.
        selectDrawable(this.getNumberOfFrames() - 1);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
        Log.d("SpriteDrawable", "start: ");
        if (loopCount != -1) {
            // new Handler() binds to the calling thread's Looper, so start() must run on a thread
            // that has one.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoopComplete();
                }
            }, computeLoopDuration());
        }
        super.start();
        running = true;
    }

    @Override
    public void stop() {
        Log.d("SpriteDrawable", "stop: ");
        // A stopped run's pending end must not stop a later run.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.stop();
        running = false;
    }

    private long computeLoopDuration() {
        int frameCount = getNumberOfFrames();
        int dur = 0;
        for (int i = 0; i < frameCount; ++i) {
            dur += getDuration(i);
        }
        // Covers loopCount + 1 passes. Example: 10 frames of 50 ms with loopCount 2 gives 500 × 3
        // = 1500 ms.
        return dur * (loopCount + 1);
    }
}
