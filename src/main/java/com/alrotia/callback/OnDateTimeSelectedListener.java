/*
 * Callback that hands back the date and time the user picked.
 */
package com.alrotia.callback;

import java.util.Date;

public interface OnDateTimeSelectedListener {
    void onDateTimeSelected(Date dateTime);
}
