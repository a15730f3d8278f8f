/*
 * Shifts layered child elements by different amounts for a depth effect, driven by device tilt and
 * by drags. Accelerometer readings are remapped to the screen orientation and low-pass filtered
 * into a tilt, which moves the layers while no drag is active. A drag adds its own normalised
 * offset and cancels a timer that otherwise eases that offset back to zero. applyParallax clamps
 * the combined value to -1..1 and moves every layer by its depth. The sensor is registered on
 * resume and unregistered on pause, and the reset timer exists only after prepareChildren.
 */
package com.cyrelor.base.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.pages.ParallaxSpec;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public final class ParallaxView extends InteractiveView implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Display display;
    private final ParallaxSpec config;
    private final ContainerView[] children;
    private final int childCount;

    private float gravityX;
    private float gravityY;
    private long lastSampleTime;
    private boolean userTouching;
    private float offsetX;
    private float offsetY;
    private float tiltX;
    private float tiltY;
    private float halfWidth;
    private float halfHeight;
    private ResetTimer resetTimer;

    public ParallaxView(Context context, ParallaxSpec config, AssetSource assets, String baseUri, String pageId) throws IOException {
        super(context, config, assets, baseUri, pageId);

        this.config = config;
        this.childCount = config.elements.size();
        this.children = new ContainerView[childCount];

        // The first elements.size() children are taken as the layers in order, and config.depths
        // is indexed the same way.
        for(int i = 0; i < childCount; i++)
            children[i] = (ContainerView) getChildAt(i);

        userTouching = false;
        offsetX = 0;
        offsetY = 0;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        gravityX = 0.0f;
        gravityY = 0.0f;

        tiltX = 0.0f;
        tiltY = 0.0f;
    }

    private void applyParallax() {
        // Drag offset plus tilt is clamped to -1..1 before scaling: offset 0.3 with tilt 0.9 gives
        // 1, so with maxOffsetX 40 a layer of depth 0.5 moves 20 pixels.
        float maxPixelsX = Math.max(-1, Math.min(1, offsetX + tiltX)) * config.maxOffsetX;
        float maxPixelsY = Math.max(-1, Math.min(1, offsetY + tiltY)) * config.maxOffsetY;
        for(int i = 0; i < childCount; i++) {
            children[i].setTranslationX(maxPixelsX * config.depths[i]);
            children[i].setTranslationY(maxPixelsY * config.depths[i]);
        }
    }

    @Override
    public void refreshTree() {
        super.refreshTree();

        resetTimer.start();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        long timestamp = System.currentTimeMillis();
        float x = 0;
        float y = 0;

        // The axes are remapped so x and y follow the screen in every rotation; unknown values
        // fall back to the unrotated mapping.
        switch(display.getRotation()) {
            case Surface.ROTATION_0:
                x = event.values[0];
                y = event.values[1];
                break;
            case Surface.ROTATION_90:
                x = -event.values[1];
                y = event.values[0];
                break;
            case Surface.ROTATION_180:
                x = -event.values[0];
                y = -event.values[1];
                break;
            case Surface.ROTATION_270:
                x = event.values[1];
                y = -event.values[0];
                break;
            default:
                x = event.values[0];
                y = event.values[1];
                break;
        }

        float smoothingMs = 250.0f;
        float elapsedMs = timestamp - lastSampleTime;

        // The filter weight grows with the time since the last sample: a 20 ms gap gives alpha
        // 250/270 ≈ 0.93, moving gravity about 7% toward the new reading.
        float alpha = smoothingMs / (smoothingMs + elapsedMs);

        lastSampleTime = timestamp;

        // x is negated so that gravityX runs opposite to the raw reading, matching the direction
        // the layers move on screen.
        gravityX = alpha * gravityX + (1.0f - alpha) * -x;
        gravityY = alpha * gravityY + (1.0f - alpha) * y;

        // The threshold is in m/s², so a clear sideways tilt hides the indicator.
        if(Math.abs(gravityX) > 0.75)
            fadeOutIndicator();

        // Dividing by standard gravity turns the reading into a fraction of g, so 4.9 m/s² gives a
        // tilt of about 0.5.
        tiltX = gravityX / 9.81f;
        tiltY = gravityY / 9.81f;

        // Tilt keeps being tracked during a drag, but the layers follow only the drag until the
        // reset timer finishes.
        if(!userTouching)
            applyParallax();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void resumeChildren() {

        super.resumeChildren();

        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            // The time is reset here so the first sample after a pause does not see the pause
            // length as its gap, which would push alpha near 0 and make gravity jump.
            lastSampleTime = System.currentTimeMillis();
        }
    }

    @Override
    public void pauseChildren() {
        super.pauseChildren();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void prepareChildren() {
        super.prepareChildren();

        // refreshTree and handleScroll use the timer, so prepareChildren must run first.
        resetTimer = new ResetTimer();
    }

    @Override
    public boolean handleScroll(float x, float y, float deltaX, float deltaY) {

        this.userTouching = true;
        // Drags are normalised by half the view size: dragging half the width changes the offset
        // by 1, the full clamped range.
        offsetX += -deltaX / halfWidth;
        offsetY += -deltaY / halfHeight;
        applyParallax();

        // The timer is cancelled so easing does not pull the layers back mid-drag; userTouching
        // stays true until the timer's onFinish clears it.
        resetTimer.cancel();
        fadeOutIndicator();
        return true;
    }

    @Override
    public void setPosition(float width, float height) {

        super.setPosition(width, height);

        halfWidth = width / 2.0f;
        halfHeight = height / 2.0f;
    }

    private final class ResetTimer extends CountDownTimer {
        public ResetTimer() {
            // Runs for 1500 ms with a tick about every 17 ms.
            super(1500, 17);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick keeps 90% of the drag offset, so after roughly 88 ticks it falls below a
            // thousandth of its start value.
            offsetX *= 0.9;
            offsetY *= 0.9;
            applyParallax();
        }

        @Override
        public void onFinish() {
            // At the end the offset snaps to zero and userTouching is cleared, so tilt drives the
            // layers again.
            offsetX = 0;
            offsetY = 0;
            userTouching = false;
            applyParallax();
        }
    }
}
