// Stand-in for Google Tag Manager's DataLayer (play-services-tagmanager, not served).
// Pushed values are merged into an in-memory map; an event push sets the "event" key as the real
// one does. No tags fire here.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    private static final String EVENT_KEY = "event";

    private final Map<String, Object> data = new HashMap<String, Object>();

    DataLayer() {
    }

    /** Builds a map from alternating keys and values: mapOf("k1", v1, "k2", v2). */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("expected an even number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (!(keysAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + keysAndValues[i]);
            }
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void push(String key, Object value) {
        data.put(key, value);
    }

    public synchronized void pushEvent(String eventName, Map<String, Object> update) {
        data.putAll(update);
        data.put(EVENT_KEY, eventName);
    }
}
