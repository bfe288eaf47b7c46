/*
 * Callback contract receiving the Uri of a scanned media item and returning a boolean.
 */
package com.alrotia.phototaker;

import android.net.Uri;

public interface MediaScanListener {
    public boolean OnScanned(Uri uri);
}
