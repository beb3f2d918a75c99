// Stand-in for Twitter Kit's SessionManager (twitter-core, not served): there is never an active
// session.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    SessionManager() {
    }

    public T getActiveSession() {
        return null;
    }

    public void clearActiveSession() {
    }
}
