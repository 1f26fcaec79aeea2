// Stand-in for GoogleAnalytics of the Google Analytics SDK v3 for Android
// (com.google.analytics.tracking.android), which cannot be had. Only the members the app calls.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one Tracker per tracking ID. Nothing is sent anywhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics _instance;

    private final Map<String, Tracker> _trackers = new HashMap<String, Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = _trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            _trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
