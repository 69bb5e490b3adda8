// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase.database): a path in the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
    }

    /** Writes, then tells the listener (after the child listeners), as the server's answer would. */
    public void setValue(Object value, final CompletionListener listener) {
        setValue(value);
        database.post(() -> listener.onComplete(null, this));
    }

    /** Sets each value at its (relative) path in one write, leaving the other children as they are. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(child(entry.getKey()).path, entry.getValue());
        }
        database.write(values);
    }

    public void removeValue() {
        setValue(null);
    }

    public void removeValue(final CompletionListener listener) {
        removeValue();
        database.post(() -> listener.onComplete(null, this));
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
