// Stand-in for the Places API of Google Play services (not served by any registry): a place
// the user picked.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getAddress();

    LatLng getLatLng();

    CharSequence getName();
}
