// Stand-in for Twitter Kit's Result (twitter-core, not served). Only the type: the sign-in
// stand-in never succeeds, so no result is made.
package com.twitter.sdk.android.core;

public class Result<T> {
    private Result() {
    }
}
