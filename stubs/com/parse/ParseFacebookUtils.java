// Stand-in for the Parse Facebook utilities (not served by any registry; it sits beside the
// real Parse SDK in package com.parse). No Facebook sign-in is available here, so every sign-in
// ends with an error and none is ever pending.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    /** Nothing to set up: there is no Facebook SDK behind this stand-in. */
    public static void initialize(Context context) {
    }

    /** Calls back on the main looper with no user and an OTHER_CAUSE error. */
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
                                                            final LogInCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(null, new ParseException(ParseException.OTHER_CAUSE,
                            "Facebook sign-in is not available"));
                }
            }
        });
    }

    /** False: no sign-in is ever pending, so no result belongs to it. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
