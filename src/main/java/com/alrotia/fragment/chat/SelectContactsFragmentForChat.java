/*
 * Lets the user pick chat partners from the people they follow and the people following them,
 * optionally filtered by a display-name keyword. requestData waits 500 ms, dropping any reload
 * still pending, then clears the list and selection. It then runs requestFollowing, whose callback
 * starts requestFollowers, whose callback calls updateUI. updateUI sorts mUsers by display name
 * and hands it to the adapter together with mUserSelected, the checked state keyed by row
 * position. Row taps toggle that state. Done collects the checked users and passes them to
 * createConversation.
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

public class SelectContactsFragmentForChat extends BaseFragment {

    TextView tvCancel;
    TextView tvDone;
    EditText etKeyword;
    ImageView ivClearKeyword;

    ListView lvUsers;
    ContactsAdapter mAdapter;

    /**
     * Filled across two chained callbacks: followed users first, then followers not already
     * present.
     */
    ArrayList<User> mUsers;
    /**
     * Keys are row positions in mUsers, and true means checked. Each reload clears it, so a key
     * refers to the user at that index after the latest sort.
     */
    Map<Integer, Boolean> mUserSelected;

    User me;
    Handler mHandler = new Handler();

    public SelectContactsFragmentForChat() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_select_contacts, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = (User) ParseUser.getCurrentUser();

        tvTitle.setText(R.string.select_contacts);
        tvCancel = (TextView) mRootView.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });
        tvDone = (TextView) mRootView.findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChat();
            }
        });
        etKeyword = (EditText) mRootView.findViewById(R.id.etKeyword);
        etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Other editor actions return false and get
                // their default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    requestData(etKeyword.getText().toString());
                    hideSoftKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
        ivClearKeyword = (ImageView) mRootView.findViewById(R.id.ivClearKeyword);
        ivClearKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field reloads the unfiltered list with an empty keyword.
                etKeyword.setText("");
                requestData("");
                hideSoftKeyboard();
            }
        });
        mAdapter = new ContactsAdapter(getActivity(), mOnItemSelectedListener);
        lvUsers = (ListView) mRootView.findViewById(R.id.lvUsers);
        lvUsers.setAdapter(mAdapter);
        mUserSelected = new HashMap<>();
        mUsers = new ArrayList<>();

        // With an empty keyword neither query adds a name filter, so the first load shows every
        // follow relation.
        requestData("");
    }

    private void requestData(final String keyword) {
        showLoadingLayout();
        // A reload still waiting is dropped, so two quick ones do not both fill the list.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared inside the delayed task, just before the queries, so each request
                // rebuilds the list and its selection from nothing.
                mUsers.clear();
                mUserSelected.clear();
                requestFollowing(keyword);
            }
        }, 500);
    }

    private void updateUI() {
        hideLoadingLayout();
        // Sorting before setData makes positions in mUserSelected match adapter rows. Re-sorting
        // an already sorted list keeps it unchanged, because ties are taken in their current
        // order, so toggles keep their meaning.
        orderUsersArray(mUsers);
        mAdapter.setData(mUsers, mUserSelected);
    }

    // request users the current user follows
    void requestFollowing(final String keyword) {
        ParseQuery<Activity> followingQuery = ParseQuery.getQuery("Activity");
        // Finds follow activities created by the current user. Including the to-user gives
        // getToUser a fetched User.
        followingQuery.whereEqualTo(Activity.FIELD_FROM_USER, me);
        followingQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
        followingQuery.include(Activity.FIELD_TO_USER);
        // The keyword is lowercased and matched as a substring of the followed user's
        // displayName_lower through a subquery.
        if (keyword != null && !keyword.isEmpty()) {
            followingQuery.whereMatchesQuery(Activity.FIELD_TO_USER,
                    User.getQuery().whereContains("displayName_lower", keyword.toLowerCase()));
        }
        followingQuery.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(List<Activity> followings, ParseException e) {
                // A null result, as on failure, adds nothing, but the followers query still runs.
                if (followings != null) {
                    for (Activity activity: followings) {
                        mUsers.add(activity.getToUser());
                    }
                }
                // Chaining the followers query inside this callback means the two queries never
                // write to mUsers at once, and updateUI runs once, with both sets.
                requestFollowers(keyword);
            }
        });
    }

    void requestFollowers(final String keyword) {
        ParseQuery<Activity> followerQuery = ParseQuery.getQuery("Activity");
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
                if (followers != null) {
                    for (Activity activity : followers) {
                        User user = activity.getFromUser();
                        // Someone who both follows and is followed is added only once, using
                        // User.equals against the users already in the list.
                        if (!isContainedInList(user)) {
                            mUsers.add(user);
                        }
                    }
                }
                // Runs even when the followers query failed, so the loading layout is always
                // hidden.
                updateUI();
            }
        });
    }

    void requestUserData(String keyword) {
        ParseQuery UserQuery = User.getQuery();
        if (keyword != null && !keyword.isEmpty()) {
            UserQuery.whereContains("displayName_lower", keyword);	//search by display name
        }
        UserQuery.orderByAscending("createdAt");
        UserQuery.whereNotEqualTo("objectId", me.getObjectId()); //exclude current user
        UserQuery.findInBackground(new FindCallback<User>() {
            @Override
            public void done(List<User> users, ParseException e) {
                if (users != null) {
                    for (User user: users) {
                        if (!isContainedInList(user)) {
                            mUsers.add(user);
                        }
                    }
                }
                updateUI();
            }
        });
    }

    /**
     * Linear scan with User.equals, so deduplication costs one pass per added follower.
     */
    private boolean isContainedInList(User user) {
        boolean isContained = false;
        for (User _user: mUsers) {
            if (_user.equals(user)) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(Object object) {
            // The adapter passes the row position as a boxed int. A missing or false entry becomes
            // true, and true becomes false.
            int position = (int) object;
            boolean isSelected = false;
            if (mUserSelected.containsKey(position) && mUserSelected.get(position))
                isSelected = true;
            mUserSelected.put(position, !isSelected);
            // Rebinding through updateUI redraws the checkmarks. It also re-sorts, which leaves
            // the order unchanged here.
            updateUI();
        }
    };

    public void startChat(){
        ArrayList<User> users = new ArrayList<>();
        Set<Integer> keySet = mUserSelected.keySet();
        // Unchecked rows keep a false entry rather than being removed, so only true entries are
        // taken. Each key indexes the sorted mUsers.
        for (Integer key: keySet) {
            if (mUserSelected.get(key))
                users.add(mUsers.get(key));
        }

        createConversation(users);
    }

    /**
     * Uses etKeyword's window token, so it hides the keyboard opened for the search field.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etKeyword.getWindowToken(), 0);
    }

    /**
     * Sorts names with String natural order, which is case-sensitive. For example, "b", "A", "a"
     * becomes "A", "a", "b". The list is then rebuilt by taking, for each name, the first
     * remaining user with it, at a cost that grows with the square of the list size.
     */
    private void orderUsersArray(ArrayList<User> arrayList) {
        // 1. make clone array of user names
        ArrayList<String> userNameArray = new ArrayList<>();
        userNameArray.clear();
        for (int i = 0; i < arrayList.size(); i++) {
            userNameArray.add(arrayList.get(i).getDisplayName());
        }

        // 2. Order user name array
        Collections.sort(userNameArray);

        // 3. Order original user array
        ArrayList<User> tempArray = new ArrayList<>(arrayList);
        arrayList.clear();
        for (int i = 0; i < userNameArray.size(); i++) {
            User user = getUserFromArrayByName(tempArray, userNameArray.get(i));
            if(user != null) {
                arrayList.add(user);
                // remove so users sharing a display name are not picked twice
                tempArray.remove(user);
            }
        }
    }

    /**
     * Returns the earliest user in srcArray whose display name equals name, or null if none
     * matches.
     */
    private User getUserFromArrayByName(ArrayList<User> srcArray, String name) {
        for (int i = 0; i < srcArray.size(); i++) {
            if (srcArray.get(i).getDisplayName().equals(name))
                return srcArray.get(i);
        }
        return null;
    }
}
