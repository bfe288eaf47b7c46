/*
 * Shared base for the app's screens: it wires the title, the back arrow and the loading/content
 * toggle found in a subclass's layout, and it stacks new screens over the current one. It also
 * starts text or video conversations. Subclasses must assign mRootView in onCreateView, because
 * onViewCreated here reads it at once. Screens are added rather than replaced, so earlier ones
 * stay underneath until the back stack pops them. For a conversation, createConversation builds
 * one shared group id and description, then calls createConversationItemWithUser once per member;
 * that call reuses or writes the member's Firebase row and, for the final member, opens the chat.
 */
package com.alrotia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.activity.ChatActivity;
import com.alrotia.activity.MainActivity;
import com.alrotia.control.WaitDialog;
import com.alrotia.fbmodel.Conversation;
import com.alrotia.fbmodel.FBCommon;
import com.alrotia.parsemodel.User;
import com.alrotia.quickblox.activity.OpponentsActivity;
import com.alrotia.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BaseFragment extends Fragment {

    /**
     * Argument keys shared by subclasses; FollowFragment stores and reads its user id and follower
     * flag under two of them.
     */
    protected static final String PARAM_USER_ID = "userId";
    protected static final String PARAM_MEETING_ID = "meetingId";
    protected static final String PARAM_POST_ID = "postId";
    protected static final String PARAM_IS_FOLLOWER = "isFollower";

    /**
     * Set by each subclass's onCreateView; every view lookup in this class goes through it, so it
     * must be non-null before onViewCreated runs.
     */
    protected View mRootView;

    protected TextView tvTitle;

    protected ImageView ivBack;

    protected WaitDialog mWaitDialog;

    public BaseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing null still marks the root clickable, so touches stop at this screen and do not
        // reach the screens that addFragment stacked beneath it.
        mRootView.setOnClickListener(null);

        // Only ivBack is null-checked, so a subclass that sets a title needs a tvTitle view in its
        // layout.
        tvTitle = (TextView) mRootView.findViewById(R.id.tvTitle);

        ivBack = (ImageView) mRootView.findViewById(R.id.ivBack);
        // The back arrow goes through MainActivity's own back handling, so the host activity must
        // be a MainActivity.
        if (ivBack != null) {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).onBackPressed();
                }
            });
        }

        // A new dialog is created each time the view is created, using the fragment's current
        // context.
        mWaitDialog = new WaitDialog(getContext());
    }

    /**
     * No-op hook; subclasses override it to reload their data, as HomeFragment does.
     */
    public void refresh() {

    }

    /**
     * Adds fragment on top of this one inside R.id.container and records the change on the back
     * stack, so Back removes it. MainActivity is then told about the new top screen.
     */
    public void addFragment(BaseFragment fragment) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        transaction.add(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        ((MainActivity) getActivity()).onFragmentAdded(fragment);

    }

    /**
     * Removes fragment with mirrored slide animations and records nothing on the back stack, so
     * popping the stack does not bring it back.
     */
    public void removeLastFragment(BaseFragment fragment) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.remove(fragment);
        transaction.commit();

    }

    /**
     * Hides the content behind the loading view. If either view is missing from the layout, that
     * half is skipped. hideLoadingLayout reverses it.
     */
    protected void showLoadingLayout() {

        View layoutLoading = mRootView.findViewById(R.id.layoutLoading);
        if (layoutLoading != null) {
            layoutLoading.setVisibility(View.VISIBLE);
        }
        View layoutContent = mRootView.findViewById(R.id.layoutContent);
        if (layoutContent != null) {
            layoutContent.setVisibility(View.GONE);
        }
    }

    protected void hideLoadingLayout() {

        View layoutLoading = mRootView.findViewById(R.id.layoutLoading);
        if (layoutLoading != null) {
            layoutLoading.setVisibility(View.GONE);
        }
        View layoutContent = mRootView.findViewById(R.id.layoutContent);
        if (layoutContent != null) {
            layoutContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any exception while making or showing the toast is swallowed, so callers in async callbacks
     * never get one from here.
     */
    protected  void showToastMessage(int res_id) {
        try {
            Toast.makeText(getActivity(), res_id, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    protected  void showToastMessage(String msg) {
        try {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Message
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void createVideoConversation(ArrayList<User> friends) {

        // The push goes to every friend passed in, including those left out of the call below.
        FBCommon.sendPushForVideoChat(getContext(), friends);

        ArrayList<Integer> selectedUsers = new ArrayList<>();
        for (User user: friends) {
            // Users whose QuickBlox id is 0 are not added to the call.
            Integer qbId = user.getQBUserID();
            if (qbId != 0) {
                selectedUsers.add(qbId);
            }
        }

        OpponentsActivity.start(getActivity(), false, selectedUsers);
    }

    public void createConversation(ArrayList<User> selectedUsers) {

        // The current user is appended to the caller's own list, which grows by one; with one
        // friend passed in, the size becomes 2 and the pair branch runs.
        selectedUsers.add((User) ParseUser.getCurrentUser());

        // 0. create members

        String groupId = "";
        String description = "";
        ArrayList<String> members = new ArrayList<>();
        for(User user:selectedUsers){
            members.add(user.getObjectId());
        }

        // 1. create groupid & description

        if (selectedUsers.size() == 2) {

            User userFrom = selectedUsers.get(0);
            User userTo = selectedUsers.get(1);

            String fromId = userFrom.getObjectId();
            String toId = userTo.getObjectId();
            // Ordering the two ids gives the same id whichever user starts: ids "b7" and "a3" give
            // "a3b7" both ways, so an existing pair conversation is found again.
            if (fromId.compareTo(toId) < 0)
                groupId = String.format("%s%s", fromId, toId);
            else
                groupId = String.format("%s%s", toId, fromId);

            // Each side's row is titled with the other user's name. Only the second call, for the
            // current user who was appended last, may open the chat.
            createConversationItemWithUser(userFrom, groupId, members, userTo.getDisplayName(), false);
            createConversationItemWithUser(userTo, groupId, members, userFrom.getDisplayName(), true);
        } else {

            // 1. create the group id

            Collections.sort(members, new StringComparator());
            for (String s : members) {
                groupId += s;
            }

            // 2. create description

            for (User user: selectedUsers) {
                // Names are joined with " & " in list order, with the current user last; Ann, Bob
                // and Cy give "Ann & Bob & Cy".
                if (!description.isEmpty()) {
                    description += " & ";
                }
                description += user.getDisplayName();
            }

            // 3. create the conversation

            int index = 0;

            for (User user: selectedUsers) {

                // Every member gets a row with the same description; lastAction is true only for
                // the last list entry, the current user.
                createConversationItemWithUser(user, groupId, members, description, index == selectedUsers.size()-1);
                index++;
            }
        }
    }

    /**
     * Reads all rows for groupId once, then either reuses user's row or writes a new one. The chat
     * opens only after that read or write, and only when lastAction is set and the fragment still
     * has an activity.
     */
    public void createConversationItemWithUser(final User user, final String groupId, final ArrayList<String> members, final String description, final boolean lastAction) {

        final DatabaseReference ref = FBCommon.getDBReference();

        Query query = ref.child("Conversations").orderByChild("groupId");
        query = query.equalTo(groupId);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                boolean create = true;
                Conversation conversationExist = null;

                // getValue() is null when no row has this groupId. Otherwise any row owned by user
                // marks the conversation as existing, and the last such row is the one kept.
                if(dataSnapshot.getValue() != null) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        Conversation conv = ds.getValue(Conversation.class);
                        if (conv.getUserId().equals(user.getObjectId())) {
                            create = false;
                            conversationExist = conv;
                        }
                    }
                }

                if (create) {

                    // push() makes a fresh key, which the row also stores as recentId.
                    final DatabaseReference cvRef = ref.child("Conversations").push();

                    final Conversation conversation = new Conversation();
                    conversation.recentId = cvRef.getKey();
                    conversation.userId = user.getObjectId();
                    conversation.groupId = groupId;
                    conversation.members = members;
                    conversation.description = description;
                    conversation.lastUser = user.getObjectId();
                    conversation.lastMessage = "";
                    // A new row starts with an empty message, a zero counter, the current time and
                    // this user as the last sender.
                    conversation.counter = 0;
                    conversation.date = DateTimeUtils.convertDateToString(new Date());

                    cvRef.setValue(conversation, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // Runs when the write completes. A failed write opens no chat, and
                            // neither does a write that ends after the user left this screen.
                            if (databaseError != null) {
                                showToastMessage(databaseError.getMessage());
                            } else if (lastAction && getActivity() != null) {
                                ((MainActivity) getActivity()).onBackPressed();
                                ChatActivity.startChatActivity(getActivity(), conversation);
                            }
                        }
                    });
                }

                else {
                    // An existing row opens the chat at once, with no write.
                    if (conversationExist != null && lastAction && getActivity() != null) {
                        ((MainActivity) getActivity()).onBackPressed();
                        ChatActivity.startChatActivity(getActivity(), conversationExist);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read only shows the error; no row is written and no chat opens.
                showToastMessage(databaseError.getMessage());
            }
        });
    }

    public class StringComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            // Plain String.compareTo order, which is case-sensitive and compares UTF-16 code
            // units.
            return lhs.compareTo(rhs);
        }
    }
}
