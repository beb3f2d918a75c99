// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database, not served).
// Only the type: reads are always cancelled, so no snapshot is ever delivered. An empty snapshot
// has a key, no value and no children.
package com.google.firebase.database;

import java.util.Collections;

public class DataSnapshot {
    private final String key;

    DataSnapshot(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1));
    }

    public Iterable<DataSnapshot> getChildren() {
        return Collections.<DataSnapshot>emptyList();
    }
}
