// Stand-in for Twitter Kit's TwitterSession (twitter-core, not served). Only the type: the sign-in
// stand-in never creates a session.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;

    private TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
