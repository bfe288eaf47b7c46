// Stand-in for the QuickBlox sample-core helpers (not served by any registry): the base
// Application class that the helpers reach the app through.
package com.quickblox.sample.core;

import android.app.Application;

public class CoreApp extends Application {

    private static volatile CoreApp instance;

    /** The running application, set in onCreate. */
    public static CoreApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
