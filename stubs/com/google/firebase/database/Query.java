// Stand-in for the Firebase Realtime Database SDK (not served by any registry): a location of
// the in-process tree, optionally ordered by a child's value and filtered on it.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> path;
    /** Segments of the orderByChild key, or null when ordered by key. */
    final List<String> orderPath;
    final boolean hasEqualTo;
    final Object equalValue;

    Query(List<String> path, List<String> orderPath, boolean hasEqualTo, Object equalValue) {
        this.path = path;
        this.orderPath = orderPath;
        this.hasEqualTo = hasEqualTo;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        return new Query(path, Paths.split(key), hasEqualTo, equalValue);
    }

    /** Keeps the children whose orderByChild value equals this one (null: the child is missing). */
    public Query equalTo(String value) {
        return new Query(path, orderPath, true, value);
    }

    public Query equalTo(double value) {
        return new Query(path, orderPath, true, Values.normalize(value));
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderPath, true, value);
    }

    /** Calls the listener with the current data soon, and again after every change to it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LocalTree.INSTANCE.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalTree.INSTANCE.addListener(this, listener, true);
    }

    /** Stops the listener added on this same location, ordering and filter. */
    public void removeEventListener(ValueEventListener listener) {
        LocalTree.INSTANCE.removeListener(this, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    boolean isFiltered() {
        return orderPath != null || hasEqualTo;
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path)
                && (orderPath == null ? other.orderPath == null : orderPath.equals(other.orderPath))
                && hasEqualTo == other.hasEqualTo
                && (equalValue == null ? other.equalValue == null : equalValue.equals(other.equalValue));
    }
}
