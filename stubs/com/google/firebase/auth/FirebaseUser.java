// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth, not served).
// Only the type: the sign-in stand-in never produces a user.
package com.google.firebase.auth;

import java.util.List;

public abstract class FirebaseUser implements UserInfo {
    public abstract List<? extends UserInfo> getProviderData();
}
