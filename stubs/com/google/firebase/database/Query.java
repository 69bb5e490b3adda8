// Stand-in for Firebase Realtime Database's Query (com.google.firebase.database): children of a path, filtered by orderByChild/equalTo.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The children at a path, or those whose child orderByChild(key) equals equalTo(value), in key order. */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final String equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    /** The whole tree is in memory, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.post(() -> listener.onDataChange(snapshot()));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(listener);
    }

    DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        return new DataSnapshot(key, equalTo == null ? database.read(path) : matches());
    }

    Map<String, Object> matches() {
        Map<String, Object> matches = new TreeMap<>();
        Object node = database.read(path);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                Object value = child.getValue();
                if (equalTo == null || value instanceof Map && equalTo.equals(((Map<?, ?>) value).get(orderBy))) {
                    matches.put((String) child.getKey(), value);
                }
            }
        }
        return matches;
    }
}
