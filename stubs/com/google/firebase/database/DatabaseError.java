// Stand-in for the Firebase Realtime Database SDK (not served by any registry): the error type
// passed to listeners. The in-process tree never fails a write, so it is rarely created.
package com.google.firebase.database;

public class DatabaseError {

    private static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        return new DatabaseError(UNKNOWN_ERROR, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
