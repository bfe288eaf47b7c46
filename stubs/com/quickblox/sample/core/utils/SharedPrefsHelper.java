// Stand-in for the QuickBlox sample-core helpers (not served by any registry): keeps the
// video-call user in the application's SharedPreferences. The preferences are looked up anew on
// each call, since the running application may change (as it does between tests).
package com.quickblox.sample.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quickblox.sample.core.CoreApp;
import com.quickblox.users.model.QBUser;

public class SharedPrefsHelper {

    private static final String PREFS_NAME = "qb_prefs";
    private static final String KEY_ID = "qb_user_id";
    private static final String KEY_LOGIN = "qb_user_login";
    private static final String KEY_PASSWORD = "qb_user_password";

    private static final SharedPrefsHelper INSTANCE = new SharedPrefsHelper();

    private SharedPrefsHelper() {
    }

    public static SharedPrefsHelper getInstance() {
        return INSTANCE;
    }

    public void saveQbUser(QBUser user) {
        SharedPreferences.Editor editor = prefs().edit();
        if (user.getId() != null) {
            editor.putInt(KEY_ID, user.getId());
        } else {
            editor.remove(KEY_ID);
        }
        editor.putString(KEY_LOGIN, user.getLogin());
        editor.putString(KEY_PASSWORD, user.getPassword());
        editor.apply();
    }

    /** The saved user, or null when none is saved. */
    public QBUser getQbUser() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(KEY_LOGIN)) {
            return null;
        }
        QBUser user = new QBUser(prefs.getString(KEY_LOGIN, null), prefs.getString(KEY_PASSWORD, null));
        if (prefs.contains(KEY_ID)) {
            user.setId(prefs.getInt(KEY_ID, 0));
        }
        return user;
    }

    public boolean hasQbUser() {
        return prefs().contains(KEY_LOGIN);
    }

    public void removeQbUser() {
        prefs().edit().remove(KEY_ID).remove(KEY_LOGIN).remove(KEY_PASSWORD).apply();
    }

    private static SharedPreferences prefs() {
        return CoreApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
