// Stand-in for Firebase Authentication's TwitterAuthProvider (firebase-auth, not served).
package com.google.firebase.auth;

public class TwitterAuthProvider {
    private TwitterAuthProvider() {
    }

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential("twitter.com", token, secret);
    }
}
