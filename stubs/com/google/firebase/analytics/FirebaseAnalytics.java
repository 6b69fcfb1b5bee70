/*
 * Stand-in for Firebase Analytics, which this build does not pull from a registry. One instance for
 * the process, as with the real getInstance; logEvent sends nothing and keeps each event in memory,
 * where getLoggedEvents() reads them back. The context is not touched, since the app may pass an
 * Application that is not attached yet.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Event> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Keeps the event name and a copy of its parameters (null stays null). */
    public synchronized void logEvent(String name, Bundle params) {
        loggedEvents.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    /** A copy of the events logged so far, oldest first. */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    public synchronized void clearLoggedEvents() {
        loggedEvents.clear();
    }

    /** One logged event. */
    public static final class Event {

        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
