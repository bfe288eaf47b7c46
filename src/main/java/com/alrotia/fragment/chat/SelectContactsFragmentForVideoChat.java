/*
 * Lets the current user pick video-chat contacts from the people they follow and the people who
 * follow them, optionally filtered by a display-name keyword. A search or clear action schedules a
 * delayed reload that empties the list and selections, queries outgoing follows and then incoming
 * follows, merges the users without duplicates, sorts them by name, and hands the list and the
 * selection map to the adapter. Selections are stored as positions in that sorted list and are
 * toggled by the adapter's callback. On Done, the selected positions are mapped back to users to
 * create the conversation before the screen is left.
 */
package com.alrotia.fragment.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.adapter.ContactsAdapter;
import com.alrotia.callback.OnItemSelectedListener;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectContactsFragmentForVideoChat extends BaseFragment {

    User me;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and the delayed reload runs there.
     */
    Handler mHandler = new Handler();
    ArrayList<User> mUsers;
    /**
     * Keyed by position in mUsers after sorting. A missing key and false both mean unselected.
     * requestData clears it together with mUsers, so old positions are never applied to a new
     * list.
     */
    Map<Integer, Boolean> mUserSelected;
    ContactsAdapter mAdapter;

    EditText etKeyword;
    ImageView ivClearKeyword;
    TextView tvCancel, tvDone;
    ListView lvUsers;

    OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(Object object) {
            // The cast assumes the adapter reports the tapped row position as an Integer.
            int index = (int)object;
            boolean selected = false;
            if (mUserSelected.containsKey(index)) {
                selected = mUserSelected.get(index);
            }
            // Toggles the flag: the first tap on position 3 stores true and the second stores
            // false. Deselected entries stay in the map as false rather than being removed.
            mUserSelected.put(index, !selected);

            // Re-sorts mUsers and pushes both collections back to the adapter so the row shows its
            // new state.
            updateUI();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_contacts, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = (User)ParseUser.getCurrentUser();

        tvTitle.setText(R.string.select_contacts);

        tvCancel = (TextView)mRootView.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });

        tvDone = (TextView)mRootView.findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat();
            }
        });

        etKeyword = (EditText)mRootView.findViewById(R.id.etKeyword);
        etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action triggers a reload. Other actions return false
                // so the system handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    requestData(etKeyword.getText().toString());
                    hideSoftKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        ivClearKeyword = (ImageView)mRootView.findViewById(R.id.ivClearKeyword);
        ivClearKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etKeyword.setText("");
                // Clearing the field reloads the full, unfiltered list.
                requestData("");
                hideSoftKeyboard();
            }
        });

        mAdapter = new ContactsAdapter(getActivity(), mOnItemSelectedListener);
        lvUsers = (ListView)mRootView.findViewById(R.id.lvUsers);
        lvUsers.setAdapter(mAdapter);

        mUserSelected = new HashMap<>();
        mUsers = new ArrayList<>();
        // The initial load uses an empty keyword, which adds no name constraint to either query.
        requestData("");

    }

    private void requestData(final String keyword) {
        showLoadingLayout();
        // A reload still waiting is dropped, so two quick ones do not both fill the list.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after the 500 ms delay. Selections are cleared with the users because their
                // keys are positions in the list being replaced.
                mUsers.clear();
                mUserSelected.clear();
                // Starts the chain: followings, then followers, then updateUI.
                requestFollowing(keyword);
            }
        }, 500);
    }

    private void updateUI() {
        hideLoadingLayout();

        // Sorting before setData keeps the adapter's row positions equal to mUsers indices, which
        // the selection keys and startChat rely on.
        orderUsersArray(mUsers);
        mAdapter.setData(mUsers, mUserSelected);
    }


    void requestFollowing(String keyword) {
        ParseQuery followingQuery = ParseQuery.getQuery("Activity");
        followingQuery.whereEqualTo(Activity.FIELD_FROM_USER, me);
        followingQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
        followingQuery.include(Activity.FIELD_TO_USER);
        // A null or empty keyword leaves the query unfiltered. Otherwise the keyword is lowercased
        // and matched as a substring of the followed user's displayName_lower field.
        if (keyword != null && !keyword.isEmpty()) {
            followingQuery.whereMatchesQuery(Activity.FIELD_TO_USER,
                    User.getQuery().whereContains("displayName_lower", keyword.toLowerCase()));
        }
        followingQuery.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(List<Activity> followings, ParseException e) {
                // An error is only shown. The chain still continues, so followers are requested
                // and the UI refreshes even when this query fails.
                if (e != null) {
                    showToastMessage(e.getMessage());
                }

                if (followings != null) {
                    for (Activity activity : followings) {
                        mUsers.add(activity.getToUser());
                    }
                }

                // Followers are queried only after the followings are in mUsers, so the duplicate
                // check there can see them. A mutual follow therefore appears once.
                requestFollowers(keyword);
            }
        });
    }

    void requestFollowers(String keyword) {
        ParseQuery followerQuery = ParseQuery.getQuery("Activity");
        followerQuery.whereEqualTo(Activity.FIELD_TO_USER, me);
        followerQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
        followerQuery.include(Activity.FIELD_FROM_USER);
        if (keyword != null && !keyword.isEmpty()) {
            followerQuery.whereMatchesQuery(Activity.FIELD_FROM_USER,
                    User.getQuery().whereContains("displayName_lower", keyword.toLowerCase()));
        }
        followerQuery.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(List<Activity> followers, ParseException e) {
                if (e != null) {
                    showToastMessage(e.getMessage());
                }

                if (followers != null) {
                    for (Activity activity : followers) {
                        User user = activity.getFromUser();
                        // The check is a linear scan using User.equals over the whole current
                        // list, run once per follower.
                        if (!isContainedInList(user)) {
                            mUsers.add(user);
                        }
                    }
                }

                // Reached whether or not either query failed, so the loading layout is always
                // hidden at the end of the chain.
                updateUI();
            }
        });
    }


    void requestUserData(String keyword) {
        ParseQuery UserQuery = User.getQuery();
        if (keyword != null && !keyword.isEmpty()) {
            UserQuery.whereContains("displayName_lower", keyword);
        }
        UserQuery.orderByAscending("createdAt");
        UserQuery.whereNotEqualTo("objectId", me.getObjectId());
        UserQuery.findInBackground(new FindCallback<User>() {
            @Override
            public void done(List<User> users, ParseException e) {

                if (users != null) {
                    for (User user : users) {
                        if (!isContainedInList(user)) {
                            mUsers.add(user);
                        }
                    }
                }

                updateUI();
            }
        });
    }

    private boolean isContainedInList(User user) {
        boolean isContained = false;
        for(User _user : mUsers) {
            if (_user.equals(user)) {
                isContained = true;
                break;
            }
        }

        return isContained;
    }

    public void startChat() {
        // Uses containsValue(true) because deselected positions remain in the map as false. With
        // nothing selected, Done does nothing.
        if (mUserSelected.containsValue(true)) {
            ArrayList<User> users = new ArrayList<>();
            Set<Integer> keySet = mUserSelected.keySet();
            for (Integer key : keySet) {
                if (mUserSelected.get(key)) {
                    // The key is a position in mUsers as sorted by the last updateUI, matching the
                    // row the user tapped.
                    users.add(mUsers.get(key));
                }
            }

            createVideoConversation(users);
            ((MainActivity)getActivity()).onBackPressed();
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etKeyword.getWindowToken(), 0);
    }

    // Sorts the given list in place by display name.
    private void orderUsersArray(ArrayList<User> arrayList) {
        // Example: [Cara, Ann, Bob] gives names [Ann, Bob, Cara] after the sort, and the list is
        // rebuilt in that order by looking each name up in the copied tempArray.
        ArrayList<String> userNameArray = new ArrayList<>();
        userNameArray.clear();
        for(int i = 0; i < arrayList.size(); i++) {
            userNameArray.add(arrayList.get(i).getDisplayName());
        }
        Collections.sort(userNameArray);
        ArrayList<User> tempArray = new ArrayList<>(arrayList);
        arrayList.clear();
        for(int i = 0; i < userNameArray.size(); i++) {
            User user = getUserFromArrayByName(tempArray, userNameArray.get(i));
            if (user != null) {
                arrayList.add(user);
                // Removing the matched user lets a repeated name resolve to the next user. For
                // [Ann#1, Ann#2], the first lookup returns Ann#1, which is then removed, so the
                // second returns Ann#2.
                tempArray.remove(user);
            }
        }
    }

    /**
     * Returns the first user in srcArray whose display name equals name exactly, or null if none
     * does.
     */
    private User getUserFromArrayByName(ArrayList<User> srcArray, String name) {
        for(int i = 0; i < srcArray.size(); i++) {
            if (srcArray.get(i).getDisplayName().equals(name)) {
                return srcArray.get(i);
            }
        }
        return null;
    }

}
