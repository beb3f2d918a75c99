// Stand-in for Firebase Realtime Database's DatabaseException (firebase-database, not served):
// thrown for a value the database cannot store.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
