/*
 * Smoothstep 3t² − 2t³: ease(0) is 0, ease(0.5) is 0.5 and ease(1) is 1, with zero slope at both
 * ends.
 */
package com.cyrelor.base.animation.tween.easing;

/**
 * Ease-in-out curve: maps the elapsed fraction 0..1 to a fraction that starts and ends slowly.
 */
public final class Easing {

    private Easing() {
    }

    public static float ease(float t) {
        return t * t * (3 - 2 * t);
    }
}
