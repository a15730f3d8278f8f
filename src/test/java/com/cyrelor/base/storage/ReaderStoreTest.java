/*
 * Checks ReaderStore's per-work reading state. loadLastRead with clear set returns the saved page
 * and removes it, so getLastRead then gives null. Finished flags are kept per work id.
 */
package com.cyrelor.base.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderStoreTest {

    private final ReaderStore store = ReaderStore.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void lastPositionIsKeptUntilLoadedWithClear() {
        store.saveLastRead("w-7", "p3", "Page 3", false);
        ReaderStore.ReadPosition position = store.loadLastRead("w-7", true);
        assertEquals("p3", position.pageId);
        assertFalse(position.finished);
        assertNull(store.getLastRead("w-7"));
    }

    @Test
    public void readPermissionIsPerWork() {
        store.markFinished("w-12");
        assertTrue(store.isFinished("w-12"));
        // w-12 begins with w-1 but must not count for it, so ids are matched whole.
        assertFalse(store.isFinished("w-1"));
        store.markFinished("w-1");
        assertTrue(store.isFinished("w-1"));
    }
}
