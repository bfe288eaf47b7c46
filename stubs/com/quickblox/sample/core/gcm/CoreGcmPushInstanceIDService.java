// Stand-in for the QuickBlox sample-core helpers (not served by any registry): the service that
// refreshes the push token when it changes. Here it asks GooglePlayServicesHelper to register
// again (which has nothing to register with) and stops.
package com.quickblox.sample.core.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class CoreGcmPushInstanceIDService extends Service {

    protected abstract String getSenderId();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new GooglePlayServicesHelper().registerForGcm(getSenderId());
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
