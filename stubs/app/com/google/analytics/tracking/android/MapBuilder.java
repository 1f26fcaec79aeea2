// Stand-in for MapBuilder of the Google Analytics SDK v3 for Android
// (com.google.analytics.tracking.android), which cannot be had. Only the members the app calls.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameter map of one hit, keyed by Measurement Protocol names as the SDK does.
 * Null values are left out.
 */
public class MapBuilder {
    private final Map<String, String> _map = new HashMap<String, String>();

    private MapBuilder set(String key, Object value) {
        if (value != null) {
            _map.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value);
    }

    public static MapBuilder createSocial(String network, String action, String target) {
        return new MapBuilder().set("&t", "social").set("&sn", network).set("&sa", action)
                .set("&st", target);
    }

    public static MapBuilder createItem(String transactionId, String name, String sku, String category,
                                        Double price, Long quantity, String currencyCode) {
        return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name)
                .set("&ic", sku).set("&iv", category).set("&ip", price).set("&iq", quantity)
                .set("&cu", currencyCode);
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
                                               Double tax, Double shipping, String currencyCode) {
        return new MapBuilder().set("&t", "transaction").set("&ti", transactionId)
                .set("&ta", affiliation).set("&tr", revenue).set("&tt", tax).set("&ts", shipping)
                .set("&cu", currencyCode);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(_map);
    }
}
