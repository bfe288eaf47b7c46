/*
 * getInstance creates one instance on the application context and calls startListener whenever
 * that instance is not yet listening. startListener checks the fine-location permission, then
 * registers this object for updates from the GPS and network providers the device has. It also
 * feeds each provider's last known fix into onLocationChanged, which keeps the newest fix for
 * getLocation. Without permission nothing is registered and isListening stays false, so a later
 * getInstance call, made after the user grants it, tries again.
 */
package com.alrotia.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Keeps the device's latest location from the GPS and network providers. getInstance starts
 * listening (asking an Activity for the location permission when it is missing) and
 * stopListener ends it.
 */
public class MyLocation implements LocationListener {

    /**
     * Request code handed to requestPermissions; the Activity receives the answer under it.
     */
    private static final int PERMISSION_REQUEST = 200;
    /**
     * Minimum time and distance between updates given to requestLocationUpdates: one minute and 50
     * metres.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;

    private static MyLocation instance;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private Location mLocation;
    private boolean isListening = false;

    private MyLocation(Context context) {
        // Keeping the application context holds no Activity, and that context is the identity
        // getInstance compares.
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A null context, as from a fragment no longer attached, answers the instance already set up.
     */
    public static synchronized MyLocation getInstance(Context context) {
        if (context == null) {
            return instance;
        }
        // A different application context gets a new instance in place of the old one.
        if (instance == null || instance.mContext != context.getApplicationContext()) {
            instance = new MyLocation(context);
        }
        if (!instance.isListening) {
            instance.startListener(context);
        }
        return instance;
    }

    private void startListener(Context context) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
            }
            return;
        }

        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider the device lacks is skipped; with neither present, isListening stays
            // false.
            if (mLocationManager.getProvider(provider) == null) {
                continue;
            }
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            // getLastKnownLocation may return null, which onLocationChanged ignores.
            onLocationChanged(mLocationManager.getLastKnownLocation(provider));
            isListening = true;
        }
    }

    /**
     * Null until a provider has given a location.
     */
    public Location getLocation() {
        return mLocation;
    }

    public void stopListener() {
        mLocationManager.removeUpdates(this);
        isListening = false;
    }

    /**
     * With equal timestamps, the later report replaces the held fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The newer fix wins, whichever provider gave it.
        if (location != null && (mLocation == null || location.getTime() >= mLocation.getTime())) {
            mLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
