// Stand-in for Firebase Realtime Database, which is not served here (README): an in-process
// store of values keyed by path, with value listeners that are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    static final Gson GSON = new Gson();

    private final Map<String, JsonElement> values = new HashMap<>();
    private final Map<ValueEventListener, String> listenerPaths = new HashMap<>();
    private boolean online = true;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** Listeners hear nothing while offline. */
    public synchronized void goOffline() {
        online = false;
    }

    /** Back online, every listener hears what is stored at its path. */
    public synchronized void goOnline() {
        online = true;
        for (Map.Entry<ValueEventListener, String> entry : listenerPaths.entrySet()) {
            notifyListener(entry.getKey(), entry.getValue());
        }
    }

    synchronized void setValue(String path, Object value) {
        // A copy of the object's data is stored, so later changes to the object do not reach it.
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, GSON.toJsonTree(value));
        }
        for (Map.Entry<ValueEventListener, String> entry : listenerPaths.entrySet()) {
            if (entry.getValue().equals(path)) {
                notifyListener(entry.getKey(), path);
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        listenerPaths.put(listener, path);
        notifyListener(listener, path);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        listenerPaths.remove(listener, path);
    }

    private void notifyListener(ValueEventListener listener, String path) {
        if (!online) {
            return;
        }
        DataSnapshot snapshot = new DataSnapshot(values.get(path));
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!path.equals(listenerPaths.get(listener))) {
                    return;
                }
            }
            listener.onDataChange(snapshot);
        });
    }
}
