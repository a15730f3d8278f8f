/*
 * Polls a condition, running the main looper's queued tasks between checks, and fails the test if
 * the condition never holds.
 */
package com.cyrelor.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits (running the main looper) until a condition holds, for at most 10 s. */
public final class Wait {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Checked before each round, so a condition that already holds returns at once. 100 rounds
        // of 100 ms make the ten-second limit.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
