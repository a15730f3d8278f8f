/*
 * Starts one named target when run: accept looks the id up in the map it is given and calls start
 * when the value is a Target.
 */
package com.cyrelor.base.actions;

import java.util.Map;
import java.util.function.Consumer;

/**
 * A sequence action ("play") that starts the page element or sound it names.
 */
public final class PlayAction implements Consumer<Map<String, Object>> {

    /** What a play action starts: a sprite, a sound. */
    public interface Target {
        void start();
    }

    private final String targetId;

    public PlayAction(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public void accept(Map<String, Object> views) {
        Object target = views.get(targetId);
        // A missing id, or a value of another type, is ignored.
        if (target instanceof Target) {
            ((Target) target).start();
        }
    }
}
