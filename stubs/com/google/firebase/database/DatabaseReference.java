// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database, not served).
// Keeps its path so child()/push()/getKey() behave; writes are dropped (their tasks fail) and a
// read listener gets onCancelled on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference {
    private static long lastPushTime;
    private static int pushCounter;

    private final String path;

    DatabaseReference(String path) {
        this.path = trim(path == null ? "" : path);
    }

    private static String trim(String p) {
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        if (path.length() == 0) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference child(String pathString) {
        String p = trim(pathString);
        return new DatabaseReference(path.length() == 0 ? p : path + "/" + p);
    }

    /** A child with a new unique key: time-ordered, so later pushes sort after earlier ones. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        int counter;
        synchronized (DatabaseReference.class) {
            if (now == lastPushTime) {
                pushCounter++;
            } else {
                lastPushTime = now;
                pushCounter = 0;
            }
            counter = pushCounter;
        }
        return child(String.format("-%013d%04d", now, counter));
    }

    public Task<Void> setValue(Object value) {
        return dropped();
    }

    public Task<Void> removeValue() {
        return dropped();
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return dropped();
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancelled(new DatabaseError("Firebase Realtime Database is not available in this build"));
            }
        });
    }

    private static Task<Void> dropped() {
        return Tasks.forException(new DatabaseException("Firebase Realtime Database is not available in this build"));
    }
}
