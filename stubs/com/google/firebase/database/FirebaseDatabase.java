// Stand-in for the Firebase Realtime Database SDK (not served by any registry): the entry point
// to an in-process tree, one per process, that nothing persists or syncs.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Paths.ROOT);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Paths.append(Paths.ROOT, path));
    }
}
