// Stand-in for the Firebase Realtime Database SDK (not served by any registry): a location of
// the in-process tree that can be read, written and listened to.
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(Collections.unmodifiableList(path), null, false, null);
    }

    /** A location under this one; the path may hold several slash-separated keys. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(Paths.append(this.path, path));
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(LocalTree.INSTANCE.nextPushKey());
    }

    /** The last key of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Null for the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.subList(0, path.size() - 1));
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    /** Replaces the data here with a copy of the value; null removes it. */
    public void setValue(Object value, CompletionListener listener) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        changes.put(path, Values.normalize(value));
        LocalTree.INSTANCE.write(changes, this, listener);
    }

    public void removeValue() {
        setValue(null, null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    /** Sets each (relative path -> value) pair in one write, leaving other children alone. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            changes.put(Paths.append(path, entry.getKey()), Values.normalize(entry.getValue()));
        }
        LocalTree.INSTANCE.write(changes, this, listener);
    }
}
