package com.alrotia;

import android.Manifest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android starts it (Robolectric picks TestApp for App): the permissions granted at
 * install time hold before onCreate, where the Parse SDK sets up its saveEventually queue.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
