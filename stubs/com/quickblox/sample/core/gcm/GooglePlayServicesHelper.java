// Stand-in for the QuickBlox sample-core helpers (not served by any registry): Google Play
// services are not on this machine, so they are never available and there is no push service
// (GCM) to register with.
package com.quickblox.sample.core.gcm;

import android.app.Activity;

public class GooglePlayServicesHelper {

    public GooglePlayServicesHelper() {
    }

    /** False: Google Play services are not on this machine. */
    public boolean checkPlayServicesAvailable(Activity activity) {
        return false;
    }

    /** Does nothing: there is no push service to register with here. */
    public void registerForGcm(String senderId) {
    }

    /** Does nothing: nothing was ever registered. */
    public void unregisterFromGcm(String senderId) {
    }
}
