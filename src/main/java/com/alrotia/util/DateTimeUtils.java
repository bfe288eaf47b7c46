package com.alrotia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * Format of the dates stored as text in the Firebase rows. It is in UTC with milliseconds, so
     * a date read back equals the one written, whatever the device's time zone.
     */
    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String SHOWN_FORMAT = "MMM d, yyyy h:mm a";

    private static SimpleDateFormat storedFormat() {
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String convertDateToString(Date date) {
        return storedFormat().format(date);
    }

    /**
     * Returns null when the text is missing or not in the stored format.
     */
    public static Date convertStringToDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return storedFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date as shown to the user, in the device's time zone; empty for no date.
     */
    public static String convertDateTime(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(SHOWN_FORMAT, Locale.getDefault()).format(date);
    }

    /**
     * Now moved by the given number of days; -7 gives this time a week ago.
     */
    public static Date getCalculatedDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }
}
