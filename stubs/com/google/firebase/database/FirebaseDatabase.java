// Stand-in for Firebase Realtime Database's FirebaseDatabase (firebase-database, not served).
// There is no database: writes through its references are dropped and reads are cancelled.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The URL names another database; there is none either way. */
    public static FirebaseDatabase getInstance(String url) {
        return getInstance();
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
