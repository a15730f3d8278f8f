/*
 * Gson model nested in AppConfig; schedule and messages are separate lists, so index i of one
 * belongs to index i of the other.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * Onboarding notifications: the offsets in {@code schedule} paired by index with the {@code messages}.
 */
public class Onboarding {
    public List<Integer> schedule;
    public List<OnboardingMessage> messages;

    /** A message announcing an item, by id and type. */
    public static class OnboardingMessage {
        public String id;
        public String type;
        public String message;
    }
}
