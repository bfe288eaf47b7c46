// Stand-in for the Firebase Realtime Database SDK (not served by any registry): helpers for the
// slash-separated locations of the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Paths {

    static final List<String> ROOT = Collections.emptyList();

    private Paths() {
    }

    /** The segments of a slash-separated path; empty segments ("a//b", leading "/") are dropped. */
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        if (path == null) {
            return segments;
        }
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static List<String> append(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        result.addAll(split(path));
        return Collections.unmodifiableList(result);
    }

    /** True when one path is the other or lies under it. */
    static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        for (int i = 0; i < n; i++) {
            if (!a.get(i).equals(b.get(i))) {
                return false;
            }
        }
        return true;
    }
}
