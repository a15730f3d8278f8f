/*
 * Stores a start value and delta, which is end minus start (10 to 30 gives 20), and leaves apply,
 * which sets a value on a given object, to subclasses.
 */
package com.cyrelor.base.animation.tween;

/**
 * Applies a value between start and end to an object, for an eased fraction from 0 to 1.
 */
public abstract class ValueTween {
    protected final float start;
    protected final float delta;

    protected ValueTween(float start, float end) {
        this.start = start;
        this.delta = end - start;
    }

    public abstract void apply(Object object, float value);
}
