/*
 * Stops one named target when run: accept looks the id up in the map it is given and calls stop
 * when the value is a Target.
 */
package com.cyrelor.base.actions;

import java.util.Map;
import java.util.function.Consumer;

/**
 * A sequence action ("stop") that stops the page element or sound it names.
 */
public final class StopAction implements Consumer<Map<String, Object>> {

    /** What a stop action stops: a sprite, a sound. */
    public interface Target {
        void stop();
    }

    private final String targetId;

    public StopAction(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public void accept(Map<String, Object> views) {
        Object target = views.get(targetId);
        // A missing id, or a value of another type, is ignored.
        if (target instanceof Target) {
            ((Target) target).stop();
        }
    }
}
