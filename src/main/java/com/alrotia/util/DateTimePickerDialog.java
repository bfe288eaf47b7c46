/*
 * Chains two platform dialogs around one Calendar. The date dialog's callback writes the chosen
 * day into it and only then opens the time dialog, whose callback writes hour and minute and
 * passes calendar.getTime() to the listener. Because both callbacks share that Calendar, the time
 * dialog opens on the initial time and keeps the date chosen first.
 */
package com.alrotia.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.alrotia.callback.OnDateTimeSelectedListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Asks for a date, then for a time of day, and hands the listener both as one Date. Cancelling
 * either dialog hands nothing.
 */
public class DateTimePickerDialog {

    public static void showDateTimeDialog(final Context context, Date initial, final OnDateTimeSelectedListener listener) {
        // With a null initial date, both dialogs start from the current moment.
        final Calendar calendar = Calendar.getInstance();
        if (initial != null) {
            calendar.setTime(initial);
        }
        // The result is always a whole minute: an initial 10:30:45.123 with the same time chosen
        // yields 10:30:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The dialog's month is zero-based, as Calendar.set expects, so it goes in
                // unchanged.
                calendar.set(year, month, dayOfMonth);

                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        listener.onDateTimeSelected(calendar.getTime());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(context)).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
