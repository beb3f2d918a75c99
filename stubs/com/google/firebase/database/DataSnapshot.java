// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database, not served).
// A copy of one node of the FirebaseDatabase stand-in's tree, taken when the read is delivered.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = copy(value);
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new java.util.TreeMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return map;
    }

    public String getKey() {
        return key;
    }

    /** A String, Boolean, Long, Double, or a Map of the children; null where nothing is stored. */
    public Object getValue() {
        if (value instanceof Map) {
            return new HashMap<String, Object>((Map<String, Object>) value);
        }
        return value;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String segment : path.split("/")) {
            if (segment.length() == 0) {
                continue;
            }
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(String.valueOf(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }
}
