/*
 * Stand-in for the unavailable Firebase Analytics SDK (com.google.firebase:firebase-analytics is
 * not served here). It keeps only the members the app calls and, instead of sending events to
 * Google, writes each event to the Android log under the tag "FirebaseAnalytics" while collection
 * is enabled. Event names may be null (the app often builds them from unset values); such an
 * event is logged as "null".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;
    private long minimumSessionDuration = 10000;

    private FirebaseAnalytics() {
    }

    /**
     * One instance per process, as with the real SDK.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Milliseconds of activity before a session counts; kept only to be reported with events.
     */
    public void setMinimumSessionDuration(long milliseconds) {
        minimumSessionDuration = milliseconds;
    }

    /**
     * Logs "event: <name> <params>" under the tag FirebaseAnalytics while collection is enabled.
     */
    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        StringBuilder text = new StringBuilder("event: ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        text.append(" (minimum session ").append(minimumSessionDuration).append(" ms)");
        Log.i(TAG, text.toString());
    }
}
