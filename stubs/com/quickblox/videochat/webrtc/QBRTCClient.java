// Stand-in for the QuickBlox WebRTC SDK (not served by any registry): creates call sessions for
// the user logged in to QBChatService. No media is sent.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import java.util.List;

public class QBRTCClient {

    private static final QBRTCClient INSTANCE = new QBRTCClient();

    private QBRTCClient() {
    }

    public static QBRTCClient getInstance(Context context) {
        return INSTANCE;
    }

    /** A new session called by the logged-in chat user; IllegalStateException when none is. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents,
                                                      QBRTCTypes.QBConferenceType type) {
        QBUser caller = QBChatService.getInstance().getUser();
        if (caller == null) {
            throw new IllegalStateException("Chat is not logged in");
        }
        return new QBRTCSession(caller.getId(), opponents, type);
    }
}
