// Stand-in for Firebase Authentication's FacebookAuthProvider (firebase-auth, not served).
// The credential it makes is rejected by the sign-in stand-in.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential();
    }
}
