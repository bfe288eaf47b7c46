/*
 * Searches other users by display name and shows each one with its follow state and photos,
 * letting the current user follow, unfollow or open a profile. Typing goes through requestData,
 * which stores mKeyword and reposts one shared Runnable on mHandler, so a search starts 500 ms
 * after the last change. The search is a chain of three background queries, requestUserData,
 * requestFollowingUsers and requestPhotos, each started from the previous one's callback. The last
 * query calls updateUI, which passes mUsers, mFollowings and mPhotos to the adapter together.
 * Follow and unfollow taps save or delete an Activity row and patch mFollowings in place instead
 * of reloading.
 */
package com.alrotia.fragment.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.adapter.UsersAdapter;
import com.alrotia.callback.OnUserSelectedListener;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.fragment.ProfileFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FindFriendsFragment extends BaseFragment {

    ImageView ivClearKeyword;
    EditText etKeyword;
    ListView lvUsers;

    UsersAdapter mAdapter;

    /**
     * Results of the query chain; each search replaces them, and updateUI reads all three
     * together.
     */
    ArrayList<User> mUsers;
    ArrayList<Activity> mFollowings;
    ArrayList<Photo> mPhotos;

    User me;

    /**
     * The latest keyword; the delayed task searches for it, and requestUserData checks each answer
     * against it.
     */
    String mKeyword;

    Handler mHandler;
    /**
     * One shared instance, so removeCallbacks in requestData can cancel a pending search before
     * the next one is posted.
     */
    Runnable mGetUserDataTask = new Runnable() {
        @Override
        public void run() {
            requestUserData(mKeyword);
        }
    };

    OnUserSelectedListener mOnUserSelectedListener = new OnUserSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            // position is looked up in mUsers, the list last handed to the adapter, so both must
            // hold the users in the same order.
            User selectedUser = mUsers.get(position);

            addFragment(ProfileFragment.createProfileFragment(selectedUser.getObjectId()));
        }

        @Override
        public void onItemFollowed(final int position) {
            // A follow is stored as an Activity row of type "follow" from the current user to the
            // chosen one. requestFollowingUsers finds follows by from-user and Activity.FOLLOW, so
            // this literal has to match that constant.
            final Activity followActivity = new Activity();
            followActivity.setFromUser(me);
            followActivity.setToUser(mUsers.get(position));
            followActivity.setType("follow");

            // Anyone can read the follow row, but only the current user and the chosen user, whose
            // deleting the account deletes it, can change or delete it.
            ParseACL acl = new ParseACL(me);
            acl.setPublicReadAccess(true);
            acl.setWriteAccess(me, true);
            acl.setWriteAccess(mUsers.get(position), true);
            acl.setReadAccess(me, true);
            followActivity.setACL(acl);

            // The wait dialog covers the save. On failure it just closes, mFollowings is left as
            // it was, and no message is shown.
            mWaitDialog.show();
            followActivity.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    mWaitDialog.dismiss();

                    if(e == null){
                        // Adding the saved row lets the adapter show the user as followed without
                        // querying again.
                        mFollowings.add(followActivity);

                        updateUI();
                    }
                }
            });
        }

        @Override
        public void onItemUnFollowed(final Activity unFollowingActivity) {
            mWaitDialog.show();
            // Deleted as a batch of one: this SDK's deleteInBackground reports no failed delete.
            ParseObject.deleteAllInBackground(Collections.singletonList(unFollowingActivity), new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    mWaitDialog.dismiss();

                    if(e == null) {
                        // ArrayList.remove matches with equals, so the Activity the adapter passed
                        // in is dropped from mFollowings without a reload.
                        mFollowings.remove(unFollowingActivity);

                        updateUI();
                    }
                }
            });
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_find_friends, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = (User) ParseUser.getCurrentUser();
        tvTitle.setText(R.string.find_friends);

        mHandler = new Handler();

        etKeyword = (EditText)mRootView.findViewById(R.id.etKeyword);
        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every text change, including the setText("") from the clear button, so
                // each keystroke restarts the 500 ms wait.
                requestData(etKeyword.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ivClearKeyword = (ImageView) mRootView.findViewById(R.id.ivClearKeyword);
        ivClearKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etKeyword.setText("");

                // Together with the watcher's call from setText, this only restarts the same 500
                // ms wait, so one unfiltered search runs.
                requestData("");

                hideSoftKeyboard();
            }
        });

        mAdapter = new UsersAdapter<>(getActivity(), mOnUserSelectedListener);
        lvUsers = (ListView)mRootView.findViewById(R.id.lvUsers);
        lvUsers.setAdapter(mAdapter);

        // An empty keyword adds no name filter, so every other user is listed, newest account
        // first.
        requestData("");
    }

    private void requestData(String keyword){
        // The loading layout stays up until updateUI runs at the end of a query chain.
        showLoadingLayout();
        mKeyword = keyword;

        // debounce typing: only the last keyword within 500 ms is searched
        if(mHandler != null){
            mHandler.removeCallbacks(mGetUserDataTask);
        }
        mHandler.postDelayed(mGetUserDataTask, 500);
    }

    private void updateUI() {
        hideLoadingLayout();
        mAdapter.setData(mUsers, mFollowings, mPhotos);
    }

    void requestUserData(final String keyword){
        ParseQuery<User> UserQuery = new ParseQuery<>("_User");
        // The keyword is lowercased and matched as a substring of displayName_lower, so "Ann" is
        // sent as "ann" and matches any stored value that contains "ann".
        if(keyword != null && !keyword.isEmpty()){
            String lowerCaseKey = keyword.toLowerCase();
            UserQuery.whereContains("displayName_lower", lowerCaseKey);
        }
        UserQuery.orderByDescending("createdAt");
        // The current user is left out of every search.
        UserQuery.whereNotEqualTo("objectId", me.getObjectId());
        UserQuery.findInBackground(new FindCallback<User>() {
            public void done(List<User> users, ParseException e) {
                // An answer for a keyword that has since changed is dropped; the newer search shows.
                if(!keyword.equals(mKeyword)){
                    return;
                }
                // On error, the toast is shown and the adapter is refreshed with whatever the
                // query returned, and the follow and photo queries are skipped.
                mUsers = (ArrayList) users;
                if(e != null){
                    showToastMessage(e.getMessage());
                    updateUI();
                    return;
                }
                requestFollowingUsers();
            }
        });
    }

    void requestFollowingUsers(){
        ParseQuery<Activity> followQuery = ParseQuery.getQuery("Activity");
        // Only follow rows sent by the current user are loaded; these are the rows that
        // onItemFollowed adds to and onItemUnFollowed removes from.
        followQuery.whereEqualTo(Activity.FIELD_FROM_USER, me);
        followQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
        followQuery.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(List<Activity> followings, ParseException e) {
                // Without the follow rows no follow button could be right, so no users are listed.
                if(e != null){
                    showToastMessage(e.getMessage());
                    mUsers = null;
                    updateUI();
                    return;
                }
                mFollowings = (ArrayList) followings;
                requestPhotos();
            }
        });
    }

    void requestPhotos(){
        ParseQuery<Photo> photoQuery = ParseQuery.getQuery("Photo");
        // The newest 1000 photos of all users are loaded, not only those of the listed users.
        // NETWORK_ELSE_CACHE falls back to the local cache when the network call fails.
        photoQuery.setLimit(1000);
        photoQuery.orderByDescending(Photo.FIELD_CREATED_AT);
        photoQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        photoQuery.findInBackground(new FindCallback<Photo>() {
            @Override
            public void done(List<Photo> photos, ParseException e) {
                // There is no error check here: whatever arrives, the chain ends with updateUI.
                mPhotos = (ArrayList) photos;

                updateUI();
            }
        });
    }

    public void hideSoftKeyboard() {
        // Uses the search field's window token, which closes the keyboard opened for that field.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etKeyword.getWindowToken(), 0);
    }

}
