// Stand-in for Firebase Authentication's AuthResult (firebase-auth, not served).
// Only the type: sign-in tasks here always fail, so no result exists.
package com.google.firebase.auth;

public interface AuthResult {
}
