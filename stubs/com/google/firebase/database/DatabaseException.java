// Stand-in for Firebase Realtime Database's DatabaseException (firebase-database, not served):
// the failure of every dropped write.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
