// Stand-in for Firebase Authentication's AuthCredential (firebase-auth, not served).
// Holds the provider's id and the token (and secret) it was made from.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;
    final String secret;

    AuthCredential(String provider, String token, String secret) {
        this.provider = provider;
        this.token = token;
        this.secret = secret;
    }

    public String getProvider() {
        return provider;
    }
}
