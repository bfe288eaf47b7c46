/*
 * Shows a user's profile and lets the signed-in user follow or unfollow that user, all through
 * Parse queries. After the view is created, a delayed start runs a chain of background queries,
 * each started from the previous one's callback: resolve the profile user, load like and comment
 * activities, load that user's photos, and, for someone else's profile, look up the signed-in
 * user's follow row. updateUI ends the chain, fills the header, text fields and post list, and
 * starts two count queries for followers and following. The follow button saves or deletes a
 * follow Activity and adjusts a locally kept follower count.
 */
package com.alrotia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.activity.ContentsViewActivity;
import com.alrotia.activity.MyProfileActivity;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileFragment extends BaseFragment {
    /**
     * Signed-in user, set in onViewCreated; compared with mUser to tell the own profile from
     * another user's.
     */
    User me;
    /**
     * Profile being shown: the same object as me on the own profile, or the user-query result;
     * stays null when that lookup fails.
     */
    User mUser;
    /**
     * Id read from the arguments; null or empty selects the own profile.
     */
    String mUserId;
    ArrayList<Photo> mPosts;
    ArrayList<Activity> mActivities;
    /**
     * The FOLLOW row from me to mUser, or null when none is known; setFollowButton picks the
     * button text from it.
     */
    Activity myFollowingActivity = null;
    /**
     * Follower count from the server, then moved up or down by one on each successful follow or
     * unfollow, without a recount.
     */
    int mFollowersCount;

    /**
     * Stores the id under PARAM_USER_ID, where onViewCreated reads it back; a null id gives the
     * own profile.
     */
    public static ProfileFragment createProfileFragment(String userObjectId) {
        Bundle args = new Bundle();
        args.putString(PARAM_USER_ID, userObjectId);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);
        mRootView.setOnClickListener(null); // register null for block clicking in fragment

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvTitle.setText(getString(R.string.app_name));

        // With no arguments mUserId stays null, so requestUserData shows the own profile.
        if (this.getArguments() != null) {
            mUserId = getArguments().getString(PARAM_USER_ID);
        }
        me = (User) ParseUser.getCurrentUser();
        // Starts empty; requestAllActivities replaces it with its query result.
        mActivities = new ArrayList<>();

        // The Handler binds to the calling thread's looper, so requestUserData runs 200 ms later
        // on that thread, after onViewCreated has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestUserData();
            }
        }, 200);
    }

    void requestUserData() {
        // No id means the own profile, which needs no user query.
        if (mUserId == null || mUserId.isEmpty()) {
            mUser = me;
            requestAllActivities();
        } else {
            // Looks the user up by objectId in the built-in _User class; only the first match is
            // used.
            ParseQuery<User> query = ParseQuery.getQuery("_User");
            query.whereEqualTo("objectId", mUserId);
            query.findInBackground(new FindCallback<User>() {
                @Override
                public void done(List<User> users, ParseException e) {
                    // On a query error or an empty result mUser keeps its previous value, null on
                    // a fresh fragment, and updateUI then only hides the loading layout.
                    if (e == null) {
                        if (users.size() > 0) {
                            mUser = users.get(0);
                        }
                    }
                    if (mUser != null) {
                        requestAllActivities();
                    } else {
                        // not found user
                        updateUI();
                    }
                }
            });
        }
    }

    /**
     * Fetches Activity rows whose type starts with LIKE or starts with COMMENT, for all users. The
     * two conditions are combined with ParseQuery.or, and the included fromUser and photo pointers
     * come back filled in the same response. The error is not checked; requestPosts runs next in
     * every case.
     */
    void requestAllActivities() {
        ParseQuery<Activity> queryLikes = new ParseQuery<>("Activity");
        queryLikes.whereStartsWith(Activity.FIELD_TYPE, Activity.LIKE);

        ParseQuery<Activity> queryComments = new ParseQuery<>("Activity");
        queryComments.whereStartsWith(Activity.FIELD_TYPE, Activity.COMMENT);

        List<ParseQuery<Activity>> queries = new ArrayList<>();
        queries.add(queryLikes);
        queries.add(queryComments);
        ParseQuery<Activity> mainQuery = ParseQuery.or(queries);
        mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        mainQuery.include(Activity.FIELD_FROM_USER);
        mainQuery.include(Activity.FIELD_PHOTO);
        // At most 1000 rows come back; any beyond that are left out of mActivities.
        mainQuery.setLimit(1000);
        mainQuery.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(List<Activity> aActivity, ParseException e) {
                mActivities = (ArrayList) aActivity;
                requestPosts();
            }
        });
    }

    void requestPosts() {
        // Selects the photos whose user pointer equals mUser, the posts listed in updateUI.
        ParseQuery<Photo> PhotoQuery = new ParseQuery<>("Photo");
        PhotoQuery.whereEqualTo(Photo.FIELD_USER, mUser);

        PhotoQuery.findInBackground(new FindCallback<Photo>() {
            @Override
            public void done(List<Photo> aPosts, ParseException e) {
                mPosts = (ArrayList) aPosts;
                // The own profile has no follow button, so the follow lookup is skipped and the UI
                // is drawn right away.
                if (mUser.equals(me)) {
                    updateUI();
                } else {
                    requestMyFollow();
                }
            }
        });
    }

    /**
     * Finds the first FOLLOW row from me to mUser. Whatever object the callback receives,
     * including null when no row matched, becomes myFollowingActivity, so no match leaves the
     * button on Follow.
     */
    void requestMyFollow() {
        ParseQuery<Activity> followQuery = new ParseQuery<Activity>("Activity");
        followQuery.whereEqualTo(Activity.FIELD_FROM_USER, me);
        followQuery.whereEqualTo(Activity.FIELD_TO_USER, mUser);
        followQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
        followQuery.getFirstInBackground(new GetCallback<Activity>() {
            @Override
            public void done(Activity object, ParseException e) {
                myFollowingActivity = object;
                updateUI();
            }
        });
    }

    /**
     * View fields are bound with findViewById inside updateUI, not in onCreateView.
     */
    ImageView ivUserPhoto;
    TextView tvFollowers;
    TextView tvFollowing;
    TextView tvBio;
    TextView tvWebSite;
    TextView tvMention;
    TextView tvUserName;
    TextView tvCity;
    TextView tvPosts;
    TextView tvProfileAction;
    ImageView ivHeaderImage;
    ViewGroup layoutPosts;

    private void updateUI() {
        hideLoadingLayout();

        if (null != mUser) {
            // setup handler for follow / edit button
            tvProfileAction = (TextView) mRootView.findViewById(R.id.tvProfileAction);
            // On the own profile the button opens MyProfileActivity; its text is not set here, so
            // the layout's text stays.
            if (mUser.equals(me)) {
                tvProfileAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), MyProfileActivity.class));
                    }
                });
            } else {
                setFollowButton();
            }

            ivUserPhoto = (ImageView) mRootView.findViewById(R.id.ivUserPhoto);
            // The placeholder is set before the remote image loads, so the view is never empty
            // while loading.
            ivUserPhoto.setImageResource(R.drawable.ic_user_photo_empty);
            String url = mUser.getProfileMediumPictureUrl();
            ImageUtil.displayUserImageWithBorder(ivUserPhoto, url, null);
            ivUserPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read when clicked, not when the listener is set.
                    ContentsViewActivity.createContentsViewActivity(getContext(), ContentsViewActivity.TYPE_IMAGE, mUser.getProfileMediumPictureUrl());
                }
            });

            ivHeaderImage = (ImageView) mRootView.findViewById(R.id.ivHeaderImage);
            // Cleared first; with no header URL the header stays transparent.
            ivHeaderImage.setImageResource(android.R.color.transparent);

            url = mUser.getHeaderPictureUrl();
            if (null != url) {
                ImageUtil.displayImage(ivHeaderImage, url, null);
            }
            ivHeaderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentsViewActivity.createContentsViewActivity(getContext(), ContentsViewActivity.TYPE_IMAGE, mUser.getHeaderPictureUrl());
                }
            });

            tvUserName = (TextView) mRootView.findViewById(R.id.tvUserName);
            tvUserName.setText(mUser.getDisplayName());

            tvMention = (TextView) mRootView.findViewById(R.id.tvMention);
            tvMention.setText(mUser.getMention());

            tvBio = (TextView) mRootView.findViewById(R.id.tvBio);
            tvBio.setText(mUser.getBio());

            tvCity = (TextView) mRootView.findViewById(R.id.tvCity);
            tvCity.setText(mUser.getCity());

            tvWebSite = (TextView) mRootView.findViewById(R.id.tvWebSite);
            tvWebSite.setText(mUser.getWebSite());

            tvFollowers = (TextView) mRootView.findViewById(R.id.tvFollowers);
            // Counts FOLLOW rows pointing to mUser; NETWORK_ONLY skips the local cache, so the
            // count comes from the server.
            ParseQuery<Activity> followQuery = ParseQuery.getQuery("Activity");
            followQuery.whereEqualTo(Activity.FIELD_TO_USER, mUser);
            followQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
            followQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            followQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    // A negative count is shown as 0, so the label never reads below zero.
                    if (count < 0) {
                        count = 0;
                    }

                    mFollowersCount = count;
                    setFollowersCount();
                }
            });
            tvFollowers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true opens the followers list and false (below) the following list; mUserId
                    // is passed as is, null on the own profile.
                    addFragment(FollowFragment.createFollowersFragment(mUserId, true));
                }
            });

            tvFollowing = (TextView) mRootView.findViewById(R.id.tvFollowing);
            // Counts FOLLOW rows that mUser created, the accounts mUser follows.
            ParseQuery<Activity> followingQuery = ParseQuery.getQuery("Activity");
            followingQuery.whereEqualTo(Activity.FIELD_FROM_USER, mUser);
            followingQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
            followingQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            followingQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    if (count < 0) {
                        count = 0;
                    }
                    tvFollowing.setText(String.format("%d %s", count, getString(R.string.following)));
                }
            });
            tvFollowing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFragment(FollowFragment.createFollowersFragment(mUserId, false));
                }
            });

            tvPosts = (TextView) mRootView.findViewById(R.id.tvPosts);
            // A null mPosts counts as zero posts, and then no post views are built.
            int count = 0;
            if (mPosts != null) {
                count = mPosts.size();
            }
            tvPosts.setText(String.format("%d %s", count, getString(R.string.posts)));

            if (count > 0) {
                layoutPosts = (ViewGroup) mRootView.findViewById(R.id.layoutPosts);
                // Each post is shown as a PostItemView given the whole mActivities list, appended
                // to layoutPosts below a 30-pixel top margin; layoutPosts is not cleared here.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setMargins(0, 30, 0, 0);
                for (Photo post : mPosts) {
                    PostItemView iv = new PostItemView(this, null, post, mActivities);
                    layoutPosts.addView(iv.getView(), layout);
                }
            }
        }
    }

    /**
     * Re-run after each successful save or delete, so the label, background and click action
     * always match myFollowingActivity at that moment.
     */
    private void setFollowButton() {
        boolean isFollowing = myFollowingActivity != null;
        if (isFollowing) {
            tvProfileAction.setText(R.string.Following);
            tvProfileAction.setBackgroundResource(R.drawable.unfollow_button_state);
        } else {
            tvProfileAction.setText(R.string.Follow);
            tvProfileAction.setBackgroundResource(R.drawable.follow_button_state);
        }

        // The state is fixed in a final copy for the listener; a click asks for the opposite, so a
        // click on Following unfollows and a click on Follow follows.
        final boolean isFollow = isFollowing;
        tvProfileAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFollowing(!isFollow);
            }
        });
    }

    /**
     * Writes the current mFollowersCount, then the followers string, into tvFollowers.
     */
    private void setFollowersCount() {
        tvFollowers.setText(String.format("%d %s", mFollowersCount, getString(R.string.followers)));
    }

    /**
     * true builds and saves a new FOLLOW Activity from me to mUser; false deletes the current
     * myFollowingActivity. The wait dialog stays up until the server answers.
     */
    private void setFollowing(boolean follow) {
        if (follow) {
            myFollowingActivity = new Activity();
            myFollowingActivity.setFromUser(me);
            myFollowingActivity.setToUser(mUser);
            myFollowingActivity.setType(Activity.FOLLOW);
            // Anyone may read the follow row, which lets other users' follower queries count it.
            // Only me may change or delete it, and so may mUser, whose deleting the account deletes it.
            ParseACL acl = new ParseACL(me);
            acl.setPublicReadAccess(true);
            acl.setWriteAccess(me, true);
            acl.setWriteAccess(mUser, true);
            acl.setReadAccess(me, true);
            myFollowingActivity.setACL(acl);

            mWaitDialog.show();
            myFollowingActivity.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    mWaitDialog.dismiss();
                    if (e == null) {
                        setFollowButton();
                        // Counted locally, e.g. 12 followers shows 13 after a successful follow,
                        // with no new count query.
                        mFollowersCount ++;
                        setFollowersCount();
                    }
                }
            });
        } else {
            mWaitDialog.show();
            // Deleted as a batch of one: this SDK's deleteInBackground reports no failed delete.
            ParseObject.deleteAllInBackground(Collections.singletonList(myFollowingActivity), new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    mWaitDialog.dismiss();
                    // Clearing the field makes setFollowButton show "Follow" again. On failure the
                    // row stays, and so do the button and count.
                    if (e == null) {
                        myFollowingActivity = null;
                        setFollowButton();
                        // The reverse of the follow case, e.g. 13 drops back to 12.
                        mFollowersCount --;
                        setFollowersCount();
                    }
                }
            });
        }
    }
}
