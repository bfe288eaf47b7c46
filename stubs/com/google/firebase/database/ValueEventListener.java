// Stand-in for the Firebase Realtime Database SDK (not served by any registry): the listener
// that the in-process tree calls with the data at a location or query.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
