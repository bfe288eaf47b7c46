/*
 * Shows the signed-in user's conversation history from the Firebase Realtime Database, latest
 * first, and opens ChatActivity for a tapped row. onViewCreated wires the new-chat, video-chat and
 * menu buttons and the list, then calls refresh. After a one-second delay, refresh attaches a
 * value listener on the conversations whose userId matches the current user. Each time that
 * listener fires, it rebuilds mConversations, sorts it by parsed date and rebinds the adapter.
 * onDestroyView cancels the pending delayed task and detaches the listener. The click handler
 * indexes the same list the adapter shows.
 */
package com.alrotia.fragment.chat;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.activity.ChatActivity;
import com.alrotia.activity.MainActivity;
import com.alrotia.adapter.ChatHistoryAdapter;
import com.alrotia.fbmodel.Conversation;
import com.alrotia.fbmodel.FBCommon;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ChatFragment extends BaseFragment {

    ImageView ivMenu;
    ImageView ivChatting;
    ImageView ivVideoChatting;

    DatabaseReference mDBReference;
    Query mQuery;
    ValueEventListener mListener;
    /**
     * Kept as a field so onDestroyView can cancel a query start that is still pending.
     */
    Handler mHandler = new Handler();
    ListView lvChatHistory;
    ChatHistoryAdapter mCHAdapter;

    /**
     * One list instance is reused: the listener clears and refills it, the adapter receives it,
     * and the click handler reads it by row position.
     */
    ArrayList<Conversation> mConversations;

    User me;

    public ChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_chat, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity)getActivity()).isLoggedInChat();

        me = (User) ParseUser.getCurrentUser();

        ivChatting = (ImageView) mRootView.findViewById(R.id.ivChatting);
        ivChatting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new SelectContactsFragmentForChat());
            }
        });
        ivVideoChatting = (ImageView) mRootView.findViewById(R.id.ivVideoChatting);
        ivVideoChatting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video chat opens only when MainActivity reports that the chat login is active.
                // Otherwise the tap does nothing here.
                if (((MainActivity)getActivity()).isLoggedInChat())
                    addFragment(new SelectContactsFragmentForVideoChat());
            }
        });
        ivMenu = (ImageView) mRootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).doMenuToggle();
            }
        });
        mDBReference = FBCommon.getDBReference();
        mConversations = new ArrayList<>();

        mCHAdapter = new ChatHistoryAdapter(getContext());
        lvChatHistory = (ListView) mRootView.findViewById(R.id.lvChatHistory);
        lvChatHistory.setAdapter(mCHAdapter);
        lvChatHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position equals list index, because setData received mConversations after
                // sorting.
                ChatActivity.startChatActivity(getActivity(), mConversations.get(position));
            }
        });

        refresh();
    }

    @Override
    public void refresh() {
        showLoadingLayout();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestRecentConversations();
            }
        }, 1000);
    }

    void requestRecentConversations() {
        // Detaching the previous listener first means repeated refreshes never leave several
        // listeners updating the same list.
        if (mQuery != null) {
            mQuery.removeEventListener(mListener);
        }
        // Selects children of "Conversations" whose userId child equals the current user's
        // objectId. orderByChild names the child that equalTo compares.
        mQuery = FBCommon.getDBReference()
                .child("Conversations")
                .orderByChild("userId")
                .equalTo(me.getObjectId());
        // The listener stays registered, replacing the previous refresh's one, until the view is
        // destroyed, and fires again whenever data under this query changes, each time with the
        // full matching set.
        mListener = mQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot carries the whole matching set, so the list is rebuilt instead of
                // appended to.
                mConversations.clear();
                // A null value means no conversation matched. The list stays empty and the adapter
                // is given an empty list.
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot ds: dataSnapshot.getChildren()) {
                        Conversation conversation = ds.getValue(Conversation.class);
                        mConversations.add(conversation);
                    }
                    Collections.sort(mConversations, new ConversationComparator());
                }
                updateUI();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancellation the loading layout is hidden and the error text is shown, while
                // the list keeps its previous contents.
                hideLoadingLayout();
                showToastMessage(databaseError.getMessage());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending task, so a refresh posted less than a second earlier
        // cannot attach a listener after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mQuery != null) {
            mQuery.removeEventListener(mListener);
        }
    }

    private void updateUI() {

        hideLoadingLayout();

        mCHAdapter.setData(mConversations);
    }

    /**
     * Orders conversations newest first by parsing each date string with DateTimeUtils.
     */
    public class ConversationComparator implements Comparator<Conversation>
    {
        @Override
        public int compare(Conversation left, Conversation right) {
            String dateString1 = left.getDate();
            String dateString2 = right.getDate();
            Date date1 = DateTimeUtils.convertStringToDate(dateString1);
            Date date2 = DateTimeUtils.convertStringToDate(dateString2);

            // Arguments are reversed relative to natural order. If left is earlier than right,
            // date2.compareTo(date1) is positive, so left sorts after right.
            return date2.compareTo(date1);
        }
    }
}
