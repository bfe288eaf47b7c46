/*
 * Push instance-ID service that reuses the core base class and only supplies a fixed GCM sender
 * id.
 */
package com.alrotia.quickblox.services.gcm;

import com.quickblox.sample.core.gcm.CoreGcmPushInstanceIDService;

public class GcmPushInstanceIDService extends CoreGcmPushInstanceIDService {
    @Override
    protected String getSenderId() {
        return "YOUR_GCM_SENDER_ID";
    }
}
