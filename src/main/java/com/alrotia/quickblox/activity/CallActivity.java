package com.alrotia.quickblox.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.alrotia.R;
import com.alrotia.parsemodel.User;
import com.alrotia.quickblox.utils.WebRtcSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The call screen of WebRtcSessionManager's current session: who is in the call and a hang-up
 * button. A new outgoing call is started here; an existing session is only shown again.
 */
public class CallActivity extends BaseActivity {

    private static final String PARAM_IS_INCOMING_CALL = "isIncomingCall";

    private QBRTCSession mSession;
    private TextView tvOpponents;

    public static void start(Context context, boolean isIncomingCall) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(PARAM_IS_INCOMING_CALL, isIncomingCall);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSession = WebRtcSessionManager.getInstance(this).getCurrentSession();
        if (mSession == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_call);

        TextView tvCallType = (TextView) findViewById(R.id.tvCallType);
        tvCallType.setText(mSession.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                ? R.string.video_call : R.string.audio_call);

        tvOpponents = (TextView) findViewById(R.id.tvOpponents);
        tvOpponents.setText(TextUtils.join(", ", mSession.getOpponents()));
        showOpponentNames(mSession.getOpponents());

        findViewById(R.id.ivHangUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });

        if (!getIntent().getBooleanExtra(PARAM_IS_INCOMING_CALL, false)) {
            mSession.startCall(new HashMap<String, String>());
        }
    }

    /**
     * The QuickBlox ids stay on screen until the users behind them are found; with no opponents
     * no names show.
     */
    private void showOpponentNames(List<Integer> opponents) {
        // With no opponents there is nobody to look up; the query would answer unrelated users.
        if (opponents.isEmpty()) {
            return;
        }
        ParseQuery<User> query = ParseQuery.getQuery("_User");
        query.whereContainedIn(User.FIELD_QB_USERID, opponents);
        query.findInBackground(new FindCallback<User>() {
            @Override
            public void done(List<User> users, ParseException e) {
                if (users != null && !users.isEmpty()) {
                    ArrayList<String> names = new ArrayList<>();
                    for (User user : users) {
                        names.add(user.getDisplayName());
                    }
                    tvOpponents.setText(TextUtils.join(", ", names));
                }
            }
        });
    }

    private void hangUp() {
        mSession.hangUp(new HashMap<String, String>());
        WebRtcSessionManager.getInstance(this).setCurrentSession(null);
        finish();
    }
}
