// Stand-in for Firebase Authentication's TwitterAuthProvider (firebase-auth, not served).
// The credential it makes is rejected by the sign-in stand-in.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    private TwitterAuthProvider() {
    }

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential();
    }
}
