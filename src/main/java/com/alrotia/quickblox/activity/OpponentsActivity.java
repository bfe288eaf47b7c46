/*
 * Starts an outgoing QuickBlox WebRTC video call to the user ids passed in the intent, or reopens
 * the call screen when a session already exists. onCreate reads the extras through initFields,
 * then either hands over to CallActivity or, once the chat login is confirmed, builds a session,
 * stores it in the shared WebRtcSessionManager, pushes a notification to the opponents and opens
 * CallActivity. The activity finishes itself after handing over, but stays open when the chat
 * login check fails.
 */
package com.alrotia.quickblox.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quickblox.chat.QBChatService;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.alrotia.R;
import com.alrotia.control.WaitDialog;
import com.alrotia.quickblox.services.CallService;
import com.alrotia.quickblox.utils.PushNotificationSender;
import com.alrotia.quickblox.utils.WebRtcSessionManager;

import java.util.ArrayList;

public class OpponentsActivity extends BaseActivity {

    private static final String TAG = OpponentsActivity.class.getSimpleName();

    private WebRtcSessionManager webRtcSessionManager;
    private boolean isRunForCall;
    private QBUser currentUser;

    private ArrayList<Integer> mOpponentsIds;
    WaitDialog mWaitDialog;

    /**
     * Puts the opponent ids and the isRunForCall flag as extras; REORDER_TO_FRONT brings a running
     * instance forward, in which case onNewIntent receives the new extras instead of onCreate.
     */
    public static void start(Context context, boolean isRunForCall,ArrayList<Integer> opponentsIds) {
        Intent intent = new Intent(context, OpponentsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("opponents_list",opponentsIds);
        intent.putExtra("isRunForCall", isRunForCall);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWaitDialog = new WaitDialog(this);

        // Must run before the check below, since it sets isRunForCall and the session manager that
        // the check reads.
        initFields();

        if (isRunForCall && webRtcSessionManager.getCurrentSession() != null) {
            CallActivity.start(this, true);
            finish();
        } else {
            // When not logged in, isLoggedInChat has already shown an error and started a
            // re-login, and no call is placed here.
            if (isLoggedInChat()) {
                mOpponentsIds = getIntent().getIntegerArrayListExtra("opponents_list");
                startCall(mOpponentsIds, true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the flag is re-read here; opponent ids in a later intent are not used to start a
        // new call.
        if (intent.getExtras() != null) {
            isRunForCall = intent.getExtras().getBoolean("isRunForCall");
            if (isRunForCall && webRtcSessionManager.getCurrentSession() != null) {
                CallActivity.start(this, true);
            }
        }
    }


    private void initFields() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isRunForCall = bundle.getBoolean("isRunForCall");
        }

        currentUser = sharedPrefsHelper.getQbUser();

        webRtcSessionManager = WebRtcSessionManager.getInstance(getApplicationContext());
    }

    private void startLoadUsers() {
        final ArrayList<Integer> idsUsers = new ArrayList<>();
        idsUsers.add(20137894);
        idsUsers.add(20137821);
        idsUsers.add(20182143);

        startCall(idsUsers, true);
    }




    /**
     * Returns false after showing an error toast and starting a re-login attempt when the chat
     * service is not logged in.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toaster.shortToast(R.string.dlg_signal_error);
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    /**
     * Re-login only happens when a QuickBlox user is stored in shared preferences; otherwise
     * nothing is started.
     */
    private void tryReLoginToChat() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            CallService.start(this, qbUser);
        }
    }

    /**
     * More than six opponents is refused with a toast and the activity stays open; six or fewer
     * proceed. The isVideoCall flag picks the video or audio conference type.
     */
    private void startCall(ArrayList<Integer> opponentsList, boolean isVideoCall) {
        if(opponentsList.size()>6){
            Toast.makeText(this,"Opponents is over max!",Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "startCall()");
        QBRTCTypes.QBConferenceType qbConferenceType = null;

        if (isVideoCall) {
            qbConferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        } else {
            qbConferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        }
        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());

        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, qbConferenceType);

        // The session is stored in the shared manager before CallActivity starts, the same manager
        // onCreate consults to detect an existing call.
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        // Notifies each opponent, passing the current user's login as the sender.
        PushNotificationSender.sendPushMessage(opponentsList, currentUser.getLogin());

        CallActivity.start(this, false);

        finish();
    }

    private void logOut() {
        unsubscribeFromPushes();

        startLogoutCommand();
    }

    private void startLogoutCommand() {
        CallService.logout(this);
    }

    /**
     * Unregisters from GCM only when Google Play Services is available on the device.
     */
    private void unsubscribeFromPushes() {
        if (googlePlayServicesHelper.checkPlayServicesAvailable(OpponentsActivity.this)) {
            Log.d(TAG, "unsubscribeFromPushes()");
            googlePlayServicesHelper.unregisterFromGcm("YOUR_GCM_SENDER_ID");
        }
    }

}
