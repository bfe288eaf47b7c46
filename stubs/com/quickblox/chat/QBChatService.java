// Stand-in for the QuickBlox SDK (not served by any registry): the chat connection of the
// video-call service, here only a logged-in state checked against the in-process QBUsers.
//
// login and logout change the state inside the runnable they post to the main looper, just
// before calling back, so a caller sees the new state and the callback together.
package com.quickblox.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

public class QBChatService {

    private static final QBChatService INSTANCE = new QBChatService();

    private QBUser user;

    private QBChatService() {
    }

    public static QBChatService getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    /** A copy of the logged-in user (with its id), or null. */
    public synchronized QBUser getUser() {
        return user == null ? null : copy(user);
    }

    /** Logs in as the registered user with this login and password; 401 when they do not match. */
    public void login(QBUser user, final QBEntityCallback<Void> callback) {
        final String login = user.getLogin();
        final String password = user.getPassword();
        post(new Runnable() {
            @Override
            public void run() {
                QBUser registered = QBUsers.authenticate(login, password);
                if (registered == null) {
                    if (callback != null) {
                        callback.onError(new QBResponseException(401, "Unauthorized"));
                    }
                    return;
                }
                registered.setPassword(password);
                synchronized (QBChatService.this) {
                    QBChatService.this.user = registered;
                }
                if (callback != null) {
                    callback.onSuccess(null, new Bundle());
                }
            }
        });
    }

    public void logout(final QBEntityCallback<Void> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (QBChatService.this) {
                    user = null;
                }
                if (callback != null) {
                    callback.onSuccess(null, new Bundle());
                }
            }
        });
    }

    private static QBUser copy(QBUser source) {
        QBUser copy = new QBUser(source.getLogin(), source.getPassword());
        copy.setId(source.getId());
        return copy;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
