/*
 * Stand-in for the analytics library's MapBuilder: builds the fields of one hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    /**
     * The stub makes set private, so callers cannot add fields such as a screen name, unlike the
     * library's public set(String, String).
     */
    private MapBuilder set(String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label).set("&ev", value);
    }

    public static MapBuilder createSocial(String network, String action, String target) {
        return new MapBuilder().set("&t", "social").set("&sn", network).set("&sa", action).set("&st", target);
    }

    public static MapBuilder createTiming(String category, Long intervalMillis, String name, String label) {
        return new MapBuilder().set("&t", "timing").set("&utc", category).set("&utt", intervalMillis).set("&utv", name).set("&utl", label);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
