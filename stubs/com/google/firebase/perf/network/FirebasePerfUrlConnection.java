// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection (the served artifact needs a
// newer AndroidX than this build links): hands the connection back unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
