// Stand-in for Twitter Kit's TwitterAuthClient (twitter-core, not served): sign-in stand-in.
// authorize and requestEmail always fail, delivered on the main looper.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    /**
     * Always posts a failure, unlike Twitter Kit, which opens the Twitter app or a web sign-in.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        fail(callback, "Twitter sign-in is not available in this build");
    }

    public void requestEmail(TwitterSession session, Callback<String> callback) {
        fail(callback, "Not signed in to Twitter");
    }

    static void fail(final Callback<?> callback, final String message) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(new TwitterException(message));
            }
        });
    }
}
