// Stand-in for Firebase Realtime Database (README): why a listener was cancelled.
package com.google.firebase.database;

public class DatabaseError {

    private final String details;

    public DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException(details);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + details;
    }
}
