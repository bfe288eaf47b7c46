// Stand-in for the QuickBlox WebRTC SDK (not served by any registry): a call session that only
// keeps its participants and state. No media; the userInfo maps are not sent anywhere.
package com.quickblox.videochat.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QBRTCSession {

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW,
        QB_RTC_SESSION_ACTIVE,
        QB_RTC_SESSION_CLOSED
    }

    private final String sessionId = UUID.randomUUID().toString();
    private final Integer callerId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;

    QBRTCSession(Integer callerId, List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        this.callerId = callerId;
        this.opponents = new ArrayList<>(opponents);
        this.conferenceType = conferenceType;
    }

    public String getSessionID() {
        return sessionId;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return new ArrayList<>(opponents);
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    /** A new session becomes active; a closed one stays closed. */
    public synchronized void startCall(Map<String, String> userInfo) {
        if (state == QBRTCSessionState.QB_RTC_SESSION_NEW) {
            state = QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
        }
    }

    public synchronized void hangUp(Map<String, String> userInfo) {
        state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
    }

    public synchronized QBRTCSessionState getState() {
        return state;
    }
}
