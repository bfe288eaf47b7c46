/*
 * Static helpers for the Firebase and Parse code: the root reference of the Firebase Realtime
 * Database, and a call to a Cloud Code function that notifies users of a video chat.
 */
package com.alrotia.fbmodel;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.parsemodel.User;

import java.util.ArrayList;
import java.util.HashMap;

public class FBCommon {

    public static DatabaseReference getDBReference() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Tells the users that the current user starts a video chat with them. Clients cannot push, so
     * the backend's Cloud Code function sends it.
     */
    public static void sendPushForVideoChat(Context context, ArrayList<User> users) {
        // Assumes a user is signed in, since that user's display name goes into the notification
        // text.
        User me = (User) ParseUser.getCurrentUser();

        ArrayList<String> userIds = new ArrayList<>();
        for (User user : users) {
            userIds.add(user.getObjectId());
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("userIds", userIds);
        params.put("message", context.getString(R.string.push_video_chat, me.getDisplayName()));
        params.put("type", "videoChat");
        // Fire-and-forget: the callback ignores both result and error, so the caller learns
        // nothing of the outcome.
        ParseCloud.callFunctionInBackground("SendPush", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
            }
        });
    }
}
