/*
 * Shared waits and resets for the screen tests: until advances the main looper's clock while real
 * threads deliver their posts, and freshStores clears the store singletons before a test reads
 * them.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.storage.ReaderStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers of the screen tests. */
final class Idle {
    /**
     * Runs the main looper, moving its clock on (animations, delayed posts), until a condition
     * holds; at most 20 s of real time for what the network threads post.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds, each moving the looper 100 ms and sleeping 50 ms of real time: 20 s real and
        // 40 s of looper time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Asserted once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Drops the stores that an earlier test of the JVM left: each test has its own Application,
     * files and preferences, while these singletons keep the first ones they saw. Tells the host's
     * media player the length of the works' sounds, as it plays none.
     */
    static void freshStores() {
        ReflectionHelpers.setStaticField(ReaderStore.class, "instance", null);
        ReflectionHelpers.setStaticField(WorkContentStore.class, "instance", null);
        // Every data source gets the same MediaInfo, whatever its path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
    }
}
