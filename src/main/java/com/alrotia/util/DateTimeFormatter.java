/*
 * Turns a past Date into a localized relative-time phrase, such as a count of minutes or days ago.
 * Both methods follow the same steps: they convert the given time and the current time to whole
 * seconds and take the difference. Then they pick the largest unit the difference reaches,
 * floor-divide by it and pass the count to a plural resource. The two methods differ only in which
 * set of plural resources they read, and the units are fixed approximations built from the second
 * constants below.
 */
package com.alrotia.util;

import android.content.Context;
import android.content.res.Resources;

import com.alrotia.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimeFormatter {

    /**
     * Unit sizes are in seconds; a month is fixed at 4 weeks (2,419,200 s) and a year at 12 such
     * months (336 days), not calendar lengths.
     */
    private static final int SECONDS = 1;
    private static final int MINUTES = 60 * SECONDS;
    private static final int HOURS = 60 * MINUTES;
    private static final int DAYS = 24 * HOURS;
    private static final int WEEKS = 7 * DAYS;
    private static final int MONTHS = 4 * WEEKS;
    private static final int YEARS = 12 * MONTHS;

    public static String getTimeAgo(Context ctx, Date then) {
        // Millisecond epoch time is divided down to whole seconds, dropping the fraction.
        int thenTimeStamp = (int) (then.getTime() / 1000);

        Calendar cal = Calendar.getInstance();
        long currentMili = cal.getTimeInMillis();

        int now = (int) (currentMili / 1000);

        int diff = now - thenTimeStamp;
        // A date later than now gives a negative difference and returns the literal "Unknown"
        // instead of a resource string.
        if (diff < 0) {
            return "Unknown";
        }

        String r;
        Resources res = ctx.getResources();

        // Anything under 15 seconds, including identical times, shows the single "now" string
        // rather than a count.
        if (diff < 15 * SECONDS) {
            r = res.getString(R.string.df_now);

        } else if (diff < MINUTES) {
            // The count serves both as the plural quantity selector and as the format argument, so
            // 30 seconds picks the form for 30 and inserts 30.
            r = res.getQuantityString(R.plurals.df_seconds_ago,
                    diff,
                    diff);

        } else if (diff < HOURS) {
            // Integer division floors the result, so a diff of 119 s gives 1 minute and 5400 s in
            // the next branch gives 1 hour.
            int minutes = diff / MINUTES;
            r = res.getQuantityString(R.plurals.df_minutes_ago,
                    minutes,
                    minutes);

        } else if (diff < DAYS) {
            int hours = diff / HOURS;
            r = res.getQuantityString(R.plurals.df_hours_ago,
                    hours,
                    hours);

        } else if (diff < WEEKS) {
            int days = diff / DAYS;
            r = res.getQuantityString(R.plurals.df_days_ago,
                    days,
                    days);

        } else if (diff < MONTHS) {
            int weeks = diff / WEEKS;
            r = res.getQuantityString(R.plurals.df_weeks_ago,
                    weeks,
                    weeks);

        } else if (diff < YEARS) {
            int months = diff / MONTHS;
            r = res.getQuantityString(R.plurals.df_months_ago,
                    months,
                    months);

        } else {
            // There is no larger unit, so big gaps keep counting in 336-day years; for example,
            // 58,060,800 s gives 2.
            int years = diff / YEARS;
            r = res.getQuantityString(R.plurals.df_years_ago,
                    years,
                    years);
        }

        return r;
    }

    /**
     * Same as {@link #getTimeAgo(Context, Date)}, but uses the alternative ("_2") plural resources.
     */
    public static String getTimeAgo2(Context ctx, Date then) {
        // This computes the same second-based difference as getTimeAgo; only the resource ids
        // below differ.
        int thenTimeStamp = (int) (then.getTime() / 1000);

        Calendar cal = Calendar.getInstance();
        long currentMili = cal.getTimeInMillis();

        int now = (int) (currentMili / 1000);

        int diff = now - thenTimeStamp;
        if (diff < 0) {
            return "Unknown";
        }

        String r;
        Resources res = ctx.getResources();

        if (diff < 15 * SECONDS) {
            r = res.getString(R.string.df_now);

        } else if (diff < MINUTES) {
            r = res.getQuantityString(R.plurals.df_seconds_ago_2,
                    diff,
                    diff);

        } else if (diff < HOURS) {
            int minutes = diff / MINUTES;
            r = res.getQuantityString(R.plurals.df_minutes_ago_2,
                    minutes,
                    minutes);

        } else if (diff < DAYS) {
            int hours = diff / HOURS;
            r = res.getQuantityString(R.plurals.df_hours_ago_2,
                    hours,
                    hours);

        } else if (diff < WEEKS) {
            int days = diff / DAYS;
            r = res.getQuantityString(R.plurals.df_days_ago_2,
                    days,
                    days);

        } else if (diff < MONTHS) {
            int weeks = diff / WEEKS;
            r = res.getQuantityString(R.plurals.df_weeks_ago_2,
                    weeks,
                    weeks);

        } else if (diff < YEARS) {
            int months = diff / MONTHS;
            r = res.getQuantityString(R.plurals.df_months_ago_2,
                    months,
                    months);

        } else {
            int years = diff / YEARS;
            r = res.getQuantityString(R.plurals.df_years_ago_2,
                    years,
                    years);
        }

        return r;
    }
}
