/*
 * Passes the user and callback straight to QuickBlox's sign-up or sign-in request, and the outcome
 * reaches the caller only through that callback.
 */
package com.alrotia.quickblox.util;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

/**
 * The QuickBlox user requests the app makes.
 */
public class QBResRequestExecutor {

    public void signUpNewUser(QBUser newUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signUp(newUser, callback);
    }

    public void signInUser(QBUser user, QBEntityCallback<QBUser> callback) {
        QBUsers.signIn(user, callback);
    }
}
