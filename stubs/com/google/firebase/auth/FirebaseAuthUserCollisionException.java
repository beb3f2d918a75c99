// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException (firebase-auth, not
// served). Only the type: the sign-in stand-in never reports a collision.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
