// Stand-in for Firebase Realtime Database's ChildEventListener (com.google.firebase.database): the two events the app uses.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);
}
