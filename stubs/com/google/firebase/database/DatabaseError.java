// Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase.database): the in-memory tree never fails.
package com.google.firebase.database;

public final class DatabaseError {
}
