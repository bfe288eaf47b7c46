// Stand-in for the QuickBlox SDK (not served by any registry): the user registry of the
// video-call service, kept in-process (one per process, nothing persisted).
//
// Ids start from the clock so that they do not repeat across runs, as the service's never do:
// the app stores them on Parse users, which outlive the process.
//
// The registry changes at once when signUp is called (so a second signUp of the same login
// fails even before the first callback ran); callbacks are posted to the main looper.
package com.quickblox.users;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.util.HashMap;
import java.util.Map;

public final class QBUsers {

    private static final Map<String, QBUser> USERS_BY_LOGIN = new HashMap<>();
    private static int nextId = (int) (System.currentTimeMillis() % 1000000000L) + 1;

    private QBUsers() {
    }

    /** Registers the login with a new id; 422 when the login or password is empty or the login is taken. */
    public static void signUp(QBUser user, QBEntityCallback<QBUser> callback) {
        String login = user.getLogin();
        String password = user.getPassword();
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            fail(callback, 422, "login and password are required");
            return;
        }
        QBUser stored = new QBUser(login, password);
        synchronized (USERS_BY_LOGIN) {
            if (USERS_BY_LOGIN.containsKey(login)) {
                fail(callback, 422, "login has already been taken");
                return;
            }
            stored.setId(nextId++);
            USERS_BY_LOGIN.put(login, stored);
        }
        succeed(callback, withoutPassword(stored));
    }

    /** Answers the registered user (without password); 401 for an unknown login or wrong password. */
    public static void signIn(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUser found = authenticate(user.getLogin(), user.getPassword());
        if (found == null) {
            fail(callback, 401, "Unauthorized");
        } else {
            succeed(callback, found);
        }
    }

    /** The registered user with this login and password, without its password; else null. */
    public static QBUser authenticate(String login, String password) {
        synchronized (USERS_BY_LOGIN) {
            QBUser stored = login == null ? null : USERS_BY_LOGIN.get(login);
            if (stored == null || !stored.getPassword().equals(password)) {
                return null;
            }
            return withoutPassword(stored);
        }
    }

    private static QBUser withoutPassword(QBUser stored) {
        QBUser copy = new QBUser();
        copy.setId(stored.getId());
        copy.setLogin(stored.getLogin());
        return copy;
    }

    private static void succeed(final QBEntityCallback<QBUser> callback, final QBUser result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result, new Bundle());
            }
        });
    }

    private static void fail(final QBEntityCallback<QBUser> callback, final int status, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new QBResponseException(status, message));
            }
        });
    }
}
