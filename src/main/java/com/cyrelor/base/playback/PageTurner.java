/*
 * Turns a page's JSON sequence chain into steps, each a list of actions applied to the view map,
 * with a matching list of delays. prepare runs first; the view map, root view and listeners are
 * set next, and clear starts playback. Every jump goes through play, which cancels the pending
 * timer, runs the step's actions, reports progress and arms the timer again. The timer's Runnable
 * plays the next step or, after the last one, asks the listener to turn the page. The navigation
 * methods return true when they used a turn to move between sequences.
 */
package com.cyrelor.base.playback;

import com.cyrelor.base.actions.PlayAction;
import com.cyrelor.base.actions.StopAction;
import com.cyrelor.base.views.RootView;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays a page's sequences, one step at a time. The page names its "firstSequence"; each entry of
 * its "sequences" has "actions" ([{type: play|stop, target: element or sound id}]), an optional
 * "delay" (ms) after which the next one plays by itself, and "next" (the following sequence, or
 * null). A forward turn plays the next sequence before the page turns, a backward turn the one
 * before; after the last sequence's delay the page turns. Progress is the share of sequences played.
 */
public final class PageTurner {

    public interface OnNextListener {
        void next();
    }

    public interface OnProgressListener {
        void onProgress(float progress, boolean animate);
    }

    /** The turner of a page without sequences: it keeps nothing it is given. */
    public static final PageTurner EMPTY = new PageTurner(null);

    private final JsonNode page;
    /**
     * One entry per sequence, in chain order; delays holds the matching delay at the same index.
     */
    private final ArrayList<ArrayList<Consumer<Map<String, Object>>>> steps = new ArrayList<>();
    private final ArrayList<Long> delays = new ArrayList<>();
    private HashMap<String, Object> views;
    private RootView rootView;
    private OnNextListener nextListener;
    private OnProgressListener progressListener;
    /**
     * -1 until a sequence has played; reset, resume and the navigation methods do nothing then.
     */
    private int step = -1;

    /**
     * A single shared instance, so pause can remove it from the root view's queue by identity.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (step + 1 < steps.size()) {
                play(step + 1);
            } else if (nextListener != null) {
                nextListener.next();
            }
        }
    };

    public PageTurner(JsonNode page) {
        this.page = page;
    }

    /** Reads the sequence chain from the page; a sequence met twice ends it. */
    public void prepare() {
        HashSet<String> seen = new HashSet<>();
        String key = page == null ? null : page.path("firstSequence").textValue();
        // HashSet.add returns false for a repeated key, which ends a cycle: firstSequence a,
        // a.next b, b.next a gives two steps, a then b. A key absent from sequences still adds one
        // step with no actions and delay 0.
        while (key != null && seen.add(key)) {
            JsonNode sequence = page.path("sequences").path(key);
            ArrayList<Consumer<Map<String, Object>>> actions = new ArrayList<>();
            for (JsonNode action : sequence.path("actions")) {
                String target = action.path("target").asText();
                // Any type other than stop becomes a play action.
                actions.add("stop".equals(action.path("type").asText()) ? new StopAction(target) : new PlayAction(target));
            }
            steps.add(actions);
            // A missing delay reads as 0, and a step with delay 0 never advances by itself.
            delays.add(sequence.path("delay").asLong());
            key = sequence.path("next").textValue();
        }
    }

    public void setViewMap(HashMap<String, Object> views) {
        // EMPTY is shared by every page without sequences, so it stores no views or listeners that
        // would tie it to one page.
        if (this != EMPTY) {
            this.views = views;
        }
    }

    public void setRootView(RootView rootView) {
        // Pausing first removes a timer posted on the old root view, which the new one could not
        // remove.
        pause();
        if (this != EMPTY) {
            this.rootView = rootView;
        }
    }

    public void setListeners(OnNextListener nextListener, OnProgressListener progressListener) {
        if (this != EMPTY) {
            this.nextListener = nextListener;
            this.progressListener = progressListener;
        }
    }

    /** Starts over: plays the first sequence once the page is on screen. */
    public void clear() {
        // The step is reset before playing, so a page without steps stays at -1.
        step = -1;
        if (!steps.isEmpty()) {
            play(0);
        }
    }

    /** Plays the current sequence again, as after the menu closed. */
    public void reset() {
        if (step >= 0) {
            play(step);
        }
    }

    /** Stops every element and sound of the page, and the timer. */
    public void stop() {
        pause();
        if (views != null) {
            for (Object view : views.values()) {
                if (view instanceof StopAction.Target) {
                    ((StopAction.Target) view).stop();
                }
            }
        }
    }

    public void pause() {
        if (rootView != null) {
            rootView.removeCallbacks(advance);
        }
    }

    public void resume() {
        // Only a positive delay arms the timer, and without a root view nothing can be posted.
        if (step >= 0 && delays.get(step) > 0 && rootView != null) {
            rootView.postDelayed(advance, delays.get(step));
        }
    }

    /** A gesture on the page drops the pending timed step. */
    public void cancelGesture() {
        pause();
    }

    /** True when a next sequence was played instead of turning the page. */
    public boolean isNextBlocked() {
        // Before any sequence, or at the last one, the page turns instead.
        if (step < 0 || step + 1 >= steps.size()) {
            return false;
        }
        play(step + 1);
        return true;
    }

    /** True when the sequence before was played instead of turning the page. */
    public boolean isPreviousBlocked() {
        // At the first sequence, or before any, the page turns back instead.
        if (step <= 0) {
            return false;
        }
        play(step - 1);
        return true;
    }

    private void play(int index) {
        // Cancels the old timer first, so a pending advance cannot fire after a manual jump.
        pause();
        step = index;
        if (views != null) {
            for (Consumer<Map<String, Object>> action : steps.get(index)) {
                action.accept(views);
            }
        }
        if (progressListener != null) {
            // Progress counts the step being played: with 4 sequences, play(1) reports 2/4 = 0.5;
            // animate is true when the step will advance by itself.
            progressListener.onProgress((index + 1f) / steps.size(), delays.get(index) > 0);
        }
        resume();
    }
}
