// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database, not served).
// A path in the FirebaseDatabase stand-in's tree: writes change the tree at once (their tasks
// succeed); a single-value read delivers a snapshot of the path on the main looper, as the
// Firebase client calls back on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private static long lastPushTime;
    private static int pushCounter;

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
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
        return new DatabaseReference(database, path.length() == 0 ? p : path + "/" + p);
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

    /** Strings, booleans, numbers (whole numbers kept as Long) and maps of them; null removes. */
    public Task<Void> setValue(Object value) {
        synchronized (database) {
            write(path, toTree(value));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Each key of the map is a path below this one, written as setValue would. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            child(entry.getKey()).setValue(entry.getValue());
        }
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object value;
                synchronized (database) {
                    value = read();
                }
                listener.onDataChange(new DataSnapshot(getKey(), value));
            }
        });
    }

    private Object read() {
        Object node = database.root;
        if (path.length() == 0) {
            return node;
        }
        for (String segment : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private void write(String p, Object value) {
        if (p.length() == 0) {
            database.root.clear();
            if (value instanceof Map) {
                database.root.putAll((Map<String, Object>) value);
            }
            return;
        }
        int slash = p.lastIndexOf('/');
        String parentPath = slash < 0 ? "" : p.substring(0, slash);
        String key = p.substring(slash + 1);
        if (value == null) {
            Object parent = new DatabaseReference(database, parentPath).read();
            if (parent instanceof Map) {
                ((Map<String, Object>) parent).remove(key);
                // Firebase keeps no empty nodes.
                if (((Map<String, Object>) parent).isEmpty() && parentPath.length() > 0) {
                    write(parentPath, null);
                }
            }
            return;
        }
        Object parent = new DatabaseReference(database, parentPath).read();
        if (!(parent instanceof Map)) {
            parent = new TreeMap<String, Object>();
            write(parentPath, parent);
        }
        ((Map<String, Object>) parent).put(key, value);
    }

    private static Object toTree(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Double) {
            return value;
        }
        throw new DatabaseException("Cannot store " + value.getClass().getName() + " in the database stand-in");
    }
}
