/*
 * Asks the backend's SendPush cloud function, in the background, to notify the given QuickBlox
 * user ids of a call, with a message built from push_call and the caller's name.
 */
package com.alrotia.quickblox.utils;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.alrotia.App;
import com.alrotia.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tells the opponents of a new call about it, through the backend's Cloud Code push.
 */
public class PushNotificationSender {

    public static void sendPushMessage(ArrayList<Integer> recipients, String senderName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("qbUserIds", recipients);
        params.put("message", App.getInstance().getString(R.string.push_call, senderName));
        params.put("type", "call");
        // Nothing is done with the function's result or its error.
        ParseCloud.callFunctionInBackground("SendPush", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
            }
        });
    }
}
