// Stand-in for the Firebase Realtime Database SDK (not served by any registry): the in-process
// tree itself, one per process, with its value listeners. Nothing is persisted or synced.
//
// All state is guarded by this object's monitor, so writes and listener changes may come from
// any thread. Listener calls and write completions are posted to the main looper, in the order
// the writes happened.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class LocalTree {

    static final LocalTree INSTANCE = new LocalTree();

    /** The stored root node (see Values for the stored form). */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushMillis;
    private int pushCounter;

    private LocalTree() {
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;
        /** The query result last handed out, to tell whether a write changed it. */
        Object last;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    /** "-", 13-digit zero-padded millis, 6-digit counter: later keys always sort after earlier ones. */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushMillis) {
            lastPushMillis = now;
            pushCounter = 0;
        } else if (++pushCounter > 999999) {
            lastPushMillis++;
            pushCounter = 0;
        }
        return String.format("-%013d%06d", lastPushMillis, pushCounter);
    }

    /**
     * Applies the changes (location -> normalized node, null removing) in order, then tells every
     * listener whose result changed, then the completion listener.
     */
    synchronized void write(Map<List<String>, Object> changes, final DatabaseReference ref,
                            final DatabaseReference.CompletionListener completion) {
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            root = put(root, change.getKey(), 0, change.getValue());
        }
        for (Registration registration : registrations) {
            if (registration.single || !touches(changes, registration.query)) {
                continue;
            }
            Object result = evaluate(registration.query);
            boolean same = result == null ? registration.last == null : result.equals(registration.last);
            if (!same) {
                registration.last = result;
                deliver(registration, result);
            }
        }
        if (completion != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    completion.onComplete(null, ref);
                }
            });
        }
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(query, listener, single);
        registration.last = evaluate(query);
        registrations.add(registration);
        deliver(registration, registration.last);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.sameSpec(query)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private void deliver(final Registration registration, final Object result) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LocalTree.this) {
                    if (!registration.active) {
                        return;
                    }
                    if (registration.single) {
                        registration.active = false;
                        registrations.remove(registration);
                    }
                }
                registration.listener.onDataChange(new DataSnapshot(registration.query.getRef(), result));
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean touches(Map<List<String>, Object> changes, Query query) {
        for (List<String> path : changes.keySet()) {
            if (Paths.related(path, query.path)) {
                return true;
            }
        }
        return false;
    }

    /** A private copy of the data a query sees now: the node, or the matching children in order. */
    private Object evaluate(Query query) {
        Object node = get(root, query.path);
        if (!query.isFiltered()) {
            return Values.copy(node);
        }
        if (!(node instanceof Map)) {
            return query.hasEqualTo ? null : Values.copy(node);
        }
        List<Object[]> matches = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            Object value = query.orderPath == null ? null : get(entry.getValue(), query.orderPath);
            if (query.hasEqualTo && !Values.sameValue(value, query.equalValue)) {
                continue;
            }
            matches.add(new Object[] {entry.getKey(), value, entry.getValue()});
        }
        Collections.sort(matches, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                int byValue = Values.compareValues(a[1], b[1]);
                return byValue != 0 ? byValue : Values.KEY_ORDER.compare((String) a[0], (String) b[0]);
            }
        });
        if (matches.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Object[] match : matches) {
            result.put((String) match[0], Values.copy(match[2]));
        }
        return result;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Returns the node with the value set at path[i..]; parents left empty disappear. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map;
        if (node instanceof TreeMap) {
            @SuppressWarnings("unchecked")
            TreeMap<String, Object> existing = (TreeMap<String, Object>) node;
            map = existing;
        } else if (value == null) {
            return node;
        } else {
            map = Values.newMap();
        }
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }
}
