// Stand-in for Firebase Realtime Database's FirebaseDatabase (firebase-database, not served).
// The database is a tree kept in memory on this machine (for this process): nested maps whose
// children are ordered by key, as Firebase orders them.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final Map<String, Object> root = new TreeMap<String, Object>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The URL names another database; this machine keeps one tree. */
    public static FirebaseDatabase getInstance(String url) {
        return getInstance();
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
