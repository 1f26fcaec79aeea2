// Stand-in for Tracker of the Google Analytics SDK v3 for Android
// (com.google.analytics.tracking.android), which cannot be had. Only the members the app calls.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit it is given, stamped with its tracking ID, and sends nothing.
 */
public class Tracker {
    private final String _trackingId;
    private final List<Map<String, String>> _hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        _trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", _trackingId);
        _hits.add(hit);
    }

    /**
     * The hits kept so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(_hits));
    }
}
