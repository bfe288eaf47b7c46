/*
 * Turns start intents into chat session commands: start and logout put a command number (and, for
 * login, the user) into an intent, and onStartCommand dispatches on that number. Login is skipped
 * when chat already has a session, and a failed login stops the service. Logout ends the chat
 * session and stops the service at once. The service offers no binding and returns
 * START_NOT_STICKY, so the system does not bring it back by itself after killing it.
 */
package com.alrotia.quickblox.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

/**
 * Keeps the QuickBlox user logged in to chat, which calls need. start logs the user in, logout
 * logs out and stops the service.
 */
public class CallService extends Service {

    private static final String TAG = CallService.class.getSimpleName();

    private static final String PARAM_COMMAND = "command";
    private static final String PARAM_QB_USER = "qbUser";
    private static final int COMMAND_LOGIN = 1;
    private static final int COMMAND_LOGOUT = 2;

    public static void start(Context context, QBUser qbUser) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(PARAM_COMMAND, COMMAND_LOGIN);
        intent.putExtra(PARAM_QB_USER, qbUser);
        context.startService(intent);
    }

    public static void logout(Context context) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(PARAM_COMMAND, COMMAND_LOGOUT);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no command, reads as 0; that matches neither command, so the
        // call does nothing.
        int command = intent != null ? intent.getIntExtra(PARAM_COMMAND, 0) : 0;
        if (command == COMMAND_LOGIN) {
            // The user comes back through getSerializableExtra, the form in which start stored it.
            login((QBUser) intent.getSerializableExtra(PARAM_QB_USER));
        } else if (command == COMMAND_LOGOUT) {
            QBChatService.getInstance().logout(null);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void login(QBUser qbUser) {
        // Repeated start calls therefore open no second session.
        if (QBChatService.getInstance().isLoggedIn()) {
            return;
        }
        QBChatService.getInstance().login(qbUser, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                Log.d(TAG, "Logged in to chat");
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "Chat login failed: " + e.getMessage());
                // Stopping here ends the service after a failed login; the next start call brings
                // it up again.
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
