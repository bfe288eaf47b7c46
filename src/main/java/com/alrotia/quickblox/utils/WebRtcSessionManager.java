/*
 * Keeps one process-wide holder, created lazily under the class lock in getInstance, through which
 * screens set and read the current call session.
 */
package com.alrotia.quickblox.utils;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Holds the call session that the call screen shows.
 */
public class WebRtcSessionManager {

    private static WebRtcSessionManager instance;

    /**
     * Null until setCurrentSession is first called; each set replaces the held session.
     */
    private QBRTCSession currentSession;

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager();
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession session) {
        currentSession = session;
    }
}
