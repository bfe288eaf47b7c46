/*
 * Lists the users who follow one user, or whom that user follows, as chosen by the arguments from
 * createFollowersFragment. One second after the view appears, requestUserData works out that user:
 * the current user when no id was given, otherwise the result of an objectId query.
 * requestFollowers or requestFollowings then reads FOLLOW rows from the Activity class and
 * collects the user on the other side of each row into mUsers. updateUI hides the loading view and
 * hands mUsers to the adapter, whose positions match mUsers, so tapping a row opens that user's
 * profile.
 */
package com.alrotia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.adapter.FollowUsersAdapter;
import com.alrotia.callback.OnUserSelectedListener;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.User;

import java.util.ArrayList;
import java.util.List;

public class FollowFragment extends BaseFragment {

    String mUserId;
    boolean isFollower;

    User me;
    User mUser;
    ListView lvFollowers;

    FollowUsersAdapter mAdapter;
    ArrayList<User> mUsers;

    /**
     * isFollower true lists followers and false lists the accounts the user follows; a null or
     * empty id means the current user.
     */
    public static FollowFragment createFollowersFragment(String userObjectId, boolean isFollower) {

        Bundle args = new Bundle();
        args.putString(PARAM_USER_ID, userObjectId);
        args.putBoolean(PARAM_IS_FOLLOWER, isFollower);

        FollowFragment fragment = new FollowFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public FollowFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_followers, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = ((User) ParseUser.getCurrentUser());

        // Without arguments both fields keep their defaults, null and false, so the screen lists
        // the current user's followings.
        if (getArguments() != null) {
            mUserId = getArguments().getString(PARAM_USER_ID);
            isFollower = getArguments().getBoolean(PARAM_IS_FOLLOWER);
        }

        tvTitle.setText(isFollower ? R.string.Followers : R.string.Following);

        // The adapter is told which of the two lists it shows.
        mAdapter = new FollowUsersAdapter<>(this.getActivity(), mOnUserSelectedListener, isFollower);
        lvFollowers = (ListView) mRootView.findViewById(R.id.lvFollowers);
        lvFollowers.setAdapter(mAdapter);

        mUsers = new ArrayList<>();

        // new Handler() binds to the main looper here, so requestUserData runs on the UI thread
        // one second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestUserData();
            }
        }, 1000);
    }

    /////////////////////////
    // Listener
    /////////////////////////

    OnUserSelectedListener mOnUserSelectedListener = new OnUserSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            // Positions index mUsers directly; this holds because updateUI gives the adapter this
            // same list.
            User user = mUsers.get(position);
            addFragment(ProfileFragment.createProfileFragment(user.getObjectId()));
        }

        // Follow and unfollow events from rows cause no change on this screen.
        @Override
        public void onItemUnFollowed(Activity unFollowingActivity) {

        }

        @Override
        public void onItemFollowed(int position) {

        }
    };

    ///////////////////////////////////////////////

    private void updateUI() {

        hideLoadingLayout();

        mAdapter.setData(mUsers);
    }

    void requestUserData() {

        // A missing or empty id skips the lookup and uses the signed-in user.
        if (mUserId == null || mUserId.isEmpty()) {
            mUser = (User) ParseUser.getCurrentUser();

            if (isFollower) {
                requestFollowers();
            } else {
                requestFollowings();
            }

            return;
        }

        ParseQuery<User> query = ParseQuery.getQuery("_User");
        query.whereEqualTo("objectId", mUserId);

        query.findInBackground(new FindCallback<User>() {
            public void done(List<User> users, ParseException e) {

                // A failed or empty lookup leaves mUser null, so the list is shown empty with no
                // message.
                if (e == null && users.size()>0) {
                    mUser = users.get(0);
                }

                if ( mUser != null ) {
                    if (isFollower) {
                        requestFollowers();
                    } else {
                        requestFollowings();
                    }
                } else {
                    updateUI();
                }
            }
        });
    }

    void requestFollowers() {

        ParseQuery<Activity> followQuery;
        followQuery = ParseQuery.getQuery("Activity");
        // Followers are the rows whose target is mUser. The source user is included so getFromUser
        // returns a loaded object, and rows come oldest first.
        followQuery.whereEqualTo(Activity.FIELD_TO_USER, mUser);
        followQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
        followQuery.orderByAscending("createdAt");
        followQuery.include(Activity.FIELD_FROM_USER);

        followQuery.findInBackground(new FindCallback<Activity>() {
            public void done(List<Activity> activityList, ParseException e) {

                // A failed query yields null: its error is shown over an empty list. mUsers is
                // only appended to, so a second run repeats entries.
                if (e != null) {
                    showToastMessage(e.getMessage());
                }
                if (activityList != null) {

                    for (Activity activity: activityList) {
                        mUsers.add(activity.getFromUser());
                    }
                }

                updateUI();
            }
        });
    }

    void requestFollowings() {

        ParseQuery<Activity> followQuery;
        followQuery = ParseQuery.getQuery("Activity");
        // Mirror of requestFollowers: reads the rows mUser started and collects their target
        // users.
        followQuery.whereEqualTo(Activity.FIELD_FROM_USER, mUser);
        followQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
        followQuery.orderByAscending("createdAt");
        followQuery.include(Activity.FIELD_TO_USER);

        followQuery.findInBackground(new FindCallback<Activity>() {
            public void done(List<Activity> activityList, ParseException e) {

                if (e != null) {
                    showToastMessage(e.getMessage());
                }
                if (activityList != null) {

                    for (Activity activity: activityList) {
                        mUsers.add(activity.getToUser());
                    }
                }

                updateUI();
            }
        });
    }
}
