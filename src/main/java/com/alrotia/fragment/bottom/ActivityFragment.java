/*
 * Lists the "follow" activities whose target is the signed-in user, newest update first, and lets
 * a tap on a row open that follower's profile. onViewCreated reads the current user, wires the
 * menu button and adapter, then calls refresh. refresh shows the loading layout and, after a
 * one-second delay, runs a background Parse query. Its callback stores the result in mActivities,
 * and updateUI hides the loading layout, shows a warning that opens FindFriendsFragment when
 * nothing came back, and hands the list to the adapter.
 */
package com.alrotia.fragment.bottom;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.adapter.ActivityAdapter;
import com.alrotia.callback.OnItemSelectedListener;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.fragment.ProfileFragment;
import com.alrotia.fragment.menu.FindFriendsFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.User;

import java.util.ArrayList;
import java.util.List;

public class ActivityFragment extends BaseFragment {

    ListView lvActivity;
    ActivityAdapter mAdapter;
    /**
     * Replaced by each query callback and passed straight to the adapter, so it always holds the
     * latest result only.
     */
    ArrayList<Activity> mActivities;

    User me;

    View layoutWarning;

    ImageView ivMenu;

    public ActivityFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_activity, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before refresh, because requestActivities filters on it as the target user.
        me = (User) ParseUser.getCurrentUser();

        ivMenu = (ImageView) mRootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).doMenuToggle();
            }
        });

        layoutWarning = mRootView.findViewById(R.id.layoutWarning);

        mAdapter = new ActivityAdapter(getActivity(), mOnItemSelectedListener);
        lvActivity = (ListView) mRootView.findViewById(R.id.lvActivity);
        lvActivity.setAdapter(mAdapter);

        refresh();
    }

    @Override
    public void refresh() {
        showLoadingLayout();
        // The warning is hidden at the start of every refresh and shown again by updateUI only if
        // the new result is empty.
        layoutWarning.setVisibility(View.GONE);
        // Each refresh posts its own task, so two refreshes within a second run two queries, and
        // both callbacks rewrite the list.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestActivities();
            }
        }, 1000);
    }

    private void updateUI() {
        hideLoadingLayout();

        // mActivities is null when the query failed and empty when nothing matched; both show the
        // warning. The adapter is given the new result in every case, so no earlier rows stay.
        if (mActivities == null || mActivities.size() == 0) {
            layoutWarning.setVisibility(View.VISIBLE);
            layoutWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFragment(new FindFriendsFragment());
                }
            });
        }
        mAdapter.setData(mActivities);
    }

    // request follow activities addressed to the current user
    void requestActivities() {
        ParseQuery<Activity> FollowingQuery = new ParseQuery<Activity>("Activity");
        // Matches activities addressed to the current user with type "follow", which are the ones
        // where someone followed them.
        FollowingQuery.whereEqualTo(Activity.FIELD_TO_USER, me);
        FollowingQuery.whereEqualTo(Activity.FIELD_TYPE, "follow");
        // Fetching the from-user in the same query lets the adapter show the follower's fields
        // without extra requests.
        FollowingQuery.include(Activity.FIELD_FROM_USER);
        FollowingQuery.orderByDescending(Activity.FIELD_UPDATED_AT);
        FollowingQuery.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(List<Activity> activities, ParseException e) {
                // The cast assumes the returned list is an ArrayList.
                mActivities = (ArrayList<Activity>) activities;
                updateUI();
            }
        });
    }

    /**
     * The adapter reports the tapped follower as an Object. It is cast to User, a null is ignored,
     * and otherwise the profile is opened by objectId.
     */
    OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(Object object) {
            User user = (User)object;
            if (user != null) {
                addFragment(ProfileFragment.createProfileFragment(user.getObjectId()));
            }
        }
    };
}
