// Stand-in for Google Play services (not served by any registry): thrown when Google Play
// services cannot be used at all.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services are not available (error " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
