// Stand-in for Firebase Realtime Database (README): a path into FirebaseDatabase's store.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void setValue(Object value) {
        database.setValue(path, value);
    }

    /**
     * Calls onDataChange with what is stored here, then again after each setValue at this path,
     * until the listener is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    /** Removes the listener only if it was added at this path. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    @Override
    public String toString() {
        return path;
    }
}
