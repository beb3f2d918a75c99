// Stand-in for Firebase Authentication's AuthCredential (firebase-auth, not served).
// Only the type: the sign-in stand-in rejects every credential.
package com.google.firebase.auth;

public class AuthCredential {
    AuthCredential() {
    }
}
