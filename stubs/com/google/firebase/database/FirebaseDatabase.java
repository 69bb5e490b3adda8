// Stand-in for Firebase Realtime Database (com.google.firebase.database): one in-memory tree per process, called members only.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Listeners are called on the main thread, posted through its Looper as the real client does. */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new TreeMap<>();
    private final List<ChildRegistration> childRegistrations = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private long lastPushTime;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /** For tests: empties the tree and drops every listener. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.root.clear();
            INSTANCE.childRegistrations.clear();
        }
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    void post(Runnable runnable) {
        mainThread.post(runnable);
    }

    /** Push keys grow with time, so children added later sort after earlier ones. */
    synchronized String pushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        return "-" + lastPushTime;
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return DataSnapshot.copy(node);
    }

    /** Writes every value (null removes) at its path, then tells the child listeners once. */
    @SuppressWarnings("unchecked")
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            List<String> path = entry.getKey();
            Map<String, Object> parent = root;
            for (String key : path.subList(0, path.size() - 1)) {
                Object child = parent.get(key);
                if (!(child instanceof Map)) {
                    child = new TreeMap<String, Object>();
                    parent.put(key, child);
                }
                parent = (Map<String, Object>) child;
            }
            String last = path.get(path.size() - 1);
            Object value = DataSnapshot.toTree(entry.getValue());
            if (value == null) {
                parent.remove(last);
            } else {
                parent.put(last, value);
            }
        }
        for (ChildRegistration registration : childRegistrations) {
            registration.dispatch();
        }
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        ChildRegistration registration = new ChildRegistration(query, listener);
        childRegistrations.add(registration);
        registration.dispatch();
    }

    synchronized void removeChildListener(ChildEventListener listener) {
        childRegistrations.removeIf(registration -> registration.listener == listener);
    }

    private synchronized boolean isRegistered(ChildRegistration registration) {
        return childRegistrations.contains(registration);
    }

    /** A child listener on a query, with the children it was last told of. */
    private final class ChildRegistration {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> seen = new TreeMap<>();

        ChildRegistration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void dispatch() {
            Map<String, Object> now = query.matches();
            String previous = null;
            for (Map.Entry<String, Object> child : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                final String previousKey = previous;
                Object before = seen.get(child.getKey());
                if (before == null) {
                    post(() -> {
                        if (isRegistered(this)) listener.onChildAdded(snapshot, previousKey);
                    });
                } else if (!before.equals(child.getValue())) {
                    post(() -> {
                        if (isRegistered(this)) listener.onChildChanged(snapshot, previousKey);
                    });
                }
                previous = child.getKey();
            }
            seen = now;
        }
    }
}
