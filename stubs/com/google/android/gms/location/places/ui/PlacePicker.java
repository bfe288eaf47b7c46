// Stand-in for the place picker of Google Play services (not served by any registry; the picker
// screen is a Google service that cannot be had here). The intent it builds may be answered by
// any activity that returns the EXTRA_* values below, and getPlace reads them back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static final String EXTRA_ADDRESS = "com.google.android.gms.location.places.ui.EXTRA_ADDRESS";
    public static final String EXTRA_NAME = "com.google.android.gms.location.places.ui.EXTRA_NAME";
    public static final String EXTRA_LATITUDE = "com.google.android.gms.location.places.ui.EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = "com.google.android.gms.location.places.ui.EXTRA_LONGITUDE";

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    /**
     * The place in a picker's result, or null when there is no result or it lacks coordinates.
     * A missing address or name reads as an empty string.
     */
    public static Place getPlace(Intent data, Context context) {
        if (data == null || !data.hasExtra(EXTRA_LATITUDE) || !data.hasExtra(EXTRA_LONGITUDE)) {
            return null;
        }
        LatLng latLng = new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0d),
                data.getDoubleExtra(EXTRA_LONGITUDE, 0d));
        return new PickedPlace(text(data, EXTRA_ADDRESS), text(data, EXTRA_NAME), latLng);
    }

    private static CharSequence text(Intent data, String key) {
        CharSequence value = data.getCharSequenceExtra(key);
        return value == null ? "" : value;
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }

    private static final class PickedPlace implements Place {
        private final CharSequence address;
        private final CharSequence name;
        private final LatLng latLng;

        PickedPlace(CharSequence address, CharSequence name, LatLng latLng) {
            this.address = address;
            this.name = name;
            this.latLng = latLng;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public CharSequence getName() {
            return name;
        }
    }
}
