// Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth, not served).
// No server: signInWithCredential succeeds at once with a user made from the credential (see
// CredentialUser), who stays signed in until signOut, in this process only.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<AuthStateListener>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Unlike the real call, nothing is verified with a server: any credential with a token
     * succeeds, and the returned Task is already complete.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null) {
            return Tasks.forException(new FirebaseException("The credential holds no token"));
        }
        final FirebaseUser user = new CredentialUser(credential);
        currentUser = user;
        notifyListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.forException(new FirebaseException("Anonymous sign-in is not available in this build"));
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<AuthStateListener>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }

    /**
     * Unlike the real FirebaseAuth, adding a listener does not call it with the current state.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }
}
