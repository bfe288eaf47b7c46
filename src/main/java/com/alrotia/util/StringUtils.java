/*
 * Checks an email against Android's address pattern, counting null as invalid, and formats a
 * millisecond count as a clock-style duration.
 */
package com.alrotia.util;

import android.util.Patterns;

import java.util.Locale;

public class StringUtils {

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 65000 gives "1:05"; an hour or more gives "1:02:05".
     */
    public static String makeDurationFromMilisecond(long milliseconds) {
        // Integer division drops leftover milliseconds: 59999 gives 59 seconds and "0:59", with no
        // hour field.
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
