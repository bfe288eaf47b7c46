package com.alrotia.callback;

/**
 * The object is whatever the adapter reports: a row position, a User or a Meeting.
 */
public interface OnItemSelectedListener {
    void onItemSelected(Object object);
}
