/*
 * Shows one meeting loaded from Parse by its object ID and lets the current user join or leave it,
 * or open a text or video conversation with the other members. onViewCreated binds the views and
 * calls refresh, which runs requestMeeting one second later; its callback stores the result in
 * mMeeting and calls updateUI to fill the screen. updateMeetingDetails reloads mMembers from the
 * meeting, shows the member count and sets isJoined, the join icon and the chat row; it runs after
 * loading and after every join or leave save. The chat and call buttons do nothing until mMeeting
 * is set, and the join button gets its listener only in updateUI.
 */
package com.alrotia.fragment.meeting;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.adapter.LikersAdapter;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeUtils;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class MeetingDetailsFragment extends BaseFragment {
    ImageView ivBack;
    ImageView ivUserPhoto, ivLocationPicker, ivJoin, ivChatting, ivVideoCall;

    TextView tvUserName;
    TextView tvMeetingTitle;
    TextView tvTime;
    TextView tvMeetingPlace;
    TextView tvMeetingDescription;
    TextView tvConnected, tvMembers;
    View layoutChat;

    GridView gvMembers;
    LikersAdapter mAdapter;

    Meeting mMeeting;
    String mMeetingID;
    User me;
    /**
     * Working member list: empty until loaded, then replaced in updateMeetingDetails by the list
     * the meeting returns, or by a new empty list when the meeting has none.
     */
    ArrayList<User> mMembers;
    /**
     * Whether me was found in mMembers at the last updateMeetingDetails; doJoinOutMeeting reads it
     * both before saving and in the save callback to choose what to undo.
     */
    boolean isJoined = false;

    /**
     * The ID goes into the arguments bundle under PARAM_MEETING_ID, where onViewCreated reads it
     * back.
     */
    public static MeetingDetailsFragment createMeetingDetailsFragment(String meeting_id) {
        Bundle data = new Bundle();
        data.putString(PARAM_MEETING_ID, meeting_id);

        MeetingDetailsFragment frag = new MeetingDetailsFragment();
        frag.setArguments(data);

        return frag;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_meeting_details, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The current Parse user, cast to User; it is the value matched against and added to or
        // removed from the member list.
        me = (User) ParseUser.getCurrentUser();

        if (getArguments() != null) {
            mMeetingID = getArguments().getString(PARAM_MEETING_ID);
        }

        ivBack = (ImageView) mRootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        ivUserPhoto = (ImageView) mRootView.findViewById(R.id.ivUserPhoto);
        ivLocationPicker = (ImageView) mRootView.findViewById(R.id.ivLocationPicker);
        tvUserName = (TextView) mRootView.findViewById(R.id.tvUserName);
        tvMeetingTitle = (TextView) mRootView.findViewById(R.id.tvMeetingTitle);
        tvTime = (TextView) mRootView.findViewById(R.id.tvTime);
        tvMeetingPlace = (TextView) mRootView.findViewById(R.id.tvMeetingPlace);
        tvMeetingDescription = (TextView) mRootView.findViewById(R.id.tvMeetingDescription);
        tvConnected = (TextView) mRootView.findViewById(R.id.tvConnected);
        tvMembers = (TextView) mRootView.findViewById(R.id.tvMembers);
        ivJoin = (ImageView) mRootView.findViewById(R.id.ivJoin);

        layoutChat = mRootView.findViewById(R.id.layoutChat);
        ivChatting = (ImageView) mRootView.findViewById(R.id.ivChatting);
        ivChatting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMeeting != null) {
                    // The other members: the row shows only while I am one of them.
                    ArrayList<User> members = new ArrayList<>(mMembers);
                    // Removes only the first member equal to me, and only from the copy, so
                    // mMembers itself is unchanged.
                    members.remove(me);
                    if (members != null && members.size() != 0) {
                        createConversation(members);
                    } else {
                        showToastMessage(R.string.no_members);
                    }
                }
            }
        });

        ivVideoCall = (ImageView) mRootView.findViewById(R.id.ivVideoCall);
        ivVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMeeting != null) {
                    // The other members: the row shows only while I am one of them.
                    ArrayList<User> members = new ArrayList<>(mMembers);
                    members.remove(me);
                    if (members != null && members.size() != 0) {
                        createVideoConversation(members);
                    } else {
                        showToastMessage(R.string.no_members);
                    }
                }
            }
        });

        //Members
        mAdapter = new LikersAdapter(getContext());
        gvMembers = (GridView) mRootView.findViewById(R.id.gvMembers);
        gvMembers.setAdapter(mAdapter);

        mMembers = new ArrayList<>();

        // Must come after mMembers is created, because refresh clears it.
        refresh();
    }

    @Override
    public void refresh() {
        showLoadingLayout();
        mMembers.clear();

        // The Handler is tied to the calling thread, and requestMeeting starts one second after
        // refresh returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestMeeting();
            }
        }, 1000);
    }

    //Query
    void requestMeeting() {
        ParseQuery <Meeting> MeetingQuery = ParseQuery.getQuery("Meeting");
        // At most one meeting is returned, with its creator and member pointers included. On any
        // error, such as no match, the callback does nothing and the loading layout stays shown.
        MeetingQuery.whereEqualTo("objectId", mMeetingID);
        MeetingQuery.include("user");
        MeetingQuery.include("member");
        MeetingQuery.getFirstInBackground(new GetCallback<Meeting>() {
            @Override
            public void done(Meeting object, ParseException e) {
                if (e == null) {
                    mMeeting = object;
                    updateUI();
                }
            }
        });
    }

    private void updateUI() {
        hideLoadingLayout();

        //Creator
        User user = mMeeting.getUser();
        if (user != null) {
            try {
                // Blocks until the creator's data is loaded if the include did not bring it. A
                // failure only skips the photo and name; the rest of the screen is still filled.
                user.fetchIfNeeded();
                String url = user.getProfileSmallPictureUrl();
                ImageUtil.displayUserImage(ivUserPhoto, url, null);
                tvUserName.setText(user.getDisplayName());
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        //Title
        tvMeetingTitle.setText(mMeeting.getTitle());

        //Time
        String time = String.format("%s - %s",
                DateTimeUtils.convertDateTime(mMeeting.getStartTime()),
                DateTimeUtils.convertDateTime(mMeeting.getEndTime()));
        // For example, a start and an end formatted by convertDateTime show as "start - end".
        tvTime.setText(time);

        //Description
        tvMeetingDescription.setText(mMeeting.getDescription());

        //Place
        tvMeetingPlace.setText(mMeeting.getPlace());

        //Members
        tvMembers.setText(String.valueOf(mMeeting.getLimit()));

        updateMeetingDetails();

        // Attached only after a load succeeded, so doJoinOutMeeting can rely on mMeeting being
        // set.
        ivJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doJoinOutMeeting();
            }
        });
    }

    /**
     * Join Out to Meeting
     */
    private void doJoinOutMeeting() {
        // Leaving removes me; joining adds me only below the limit. With a limit of 5 and 5
        // members, a join shows "Already Full!" and adds nothing.
        if (isJoined) {
            mMembers.remove(me);
        } else {
            if (mMembers.size() >= mMeeting.getLimit()) {
                showToastMessage("Already Full!");
            } else {
                mMembers.add(me);
            }
        }

        mWaitDialog.show();
        // Writes the edited list into the meeting before the background save.
        mMeeting.setMember(mMembers);
        // On failure the join or leave is undone in the list before the screen is redrawn from
        // mMeeting's member list.
        mMeeting.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                mWaitDialog.dismiss();
                if (e != null) {
                    showToastMessage("Save Error");
                    if (isJoined) {
                        mMembers.add(me);
                    } else {
                        mMembers.remove(me);
                    }
                }
                updateMeetingDetails();
            }
        });
    }

    private void updateMeetingDetails() {
        // The cast expects the meeting to return an ArrayList. The adapter receives this list
        // before a null one is swapped for an empty list.
        mMembers = (ArrayList<User>) mMeeting.getMember();
        mAdapter.setData(mMembers);
        if (mMembers == null) {
            mMembers = new ArrayList<>();
        }
        // When the meeting has no member list, the previous count text is left as it was.
        List<User> members = mMeeting.getMember();
        if (members != null) {
            tvConnected.setText(String.valueOf(members.size()));
        }

        // The chat and call row is visible only while joined, matching the leave icon.
        isJoined = isJoinedMe();
        ivJoin.setVisibility(View.VISIBLE);
        if (isJoined) {
            ivJoin.setImageResource(R.drawable.ic_out_meeting);
            layoutChat.setVisibility(View.VISIBLE);
        } else {
            ivJoin.setImageResource(R.drawable.ic_enter_meeting);
            layoutChat.setVisibility(View.GONE);
        }
    }

    private boolean isJoinedMe() {
        boolean joined = false;
        // Linear scan using User.equals; an empty list gives false.
        for (User member : mMembers) {
            if (member.equals(me)) {
                joined = true;
                break;
            }
        }

        return joined;
    }
}
