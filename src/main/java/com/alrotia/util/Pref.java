/*
 * Stores and reads one flag recording that the user agreed to the license, kept in the app's
 * default shared preferences.
 */
package com.alrotia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Pref {

    public static final String PARAM_AGREED_LICENSE = "isAgreedLicense";

    public static boolean getAgreed(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns false until setAgreed has run at least once.
        return pref.getBoolean(PARAM_AGREED_LICENSE, false);
    }

    public static void setAgreed(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(PARAM_AGREED_LICENSE, true);
        // commit writes synchronously; this class can only set the flag to true and offers no way
        // to reset it.
        editor.commit();
    }
}
