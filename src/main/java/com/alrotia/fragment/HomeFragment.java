/*
 * Builds the home feed. After a one-second delay, three Parse queries run strictly one after
 * another: the current user's FOLLOW rows, then up to 1000 newest photos (keeping those by
 * followed users or by the user), then likes, dislikes and comments on the kept photos and on the
 * originals they repost. Each query's callback starts the next one, and the last hands posts and
 * activities to PostsAdapter. The order matters because the callbacks share state: requestPosts
 * filters with mFollowingActivity, and requestAllActivities reads mPosts. refresh clears the posts
 * and reruns the chain, and the menu icon toggles MainActivity's menu.
 */
package com.alrotia.fragment;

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
import com.alrotia.adapter.PostsAdapter;
import com.alrotia.fragment.menu.FindFriendsFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

    ImageView ivMenu;
    View layoutWarning;

    ListView lvPosts;
    PostsAdapter mAdapter;

    User me;

    /**
     * Posts kept for the feed; each refresh clears them and requestPosts fills them.
     */
    ArrayList<Photo> mPosts;
    /**
     * Likes, dislikes and comments on the kept posts; requestAllActivities replaces them on each
     * load.
     */
    ArrayList<Activity> mActivities;
    /**
     * FOLLOW rows started by the current user. isFollowingUser reads them, so
     * requestFollowingUsers must finish before requestPosts.
     */
    ArrayList<Activity> mFollowingActivity;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_home, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = ((User) ParseUser.getCurrentUser());

        mPosts = new ArrayList<>();

        ivMenu = (ImageView) mRootView.findViewById(R.id.ivMenu);
        // The menu icon calls MainActivity, so the host must be a MainActivity.
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).doMenuToggle();
            }
        });

        layoutWarning = mRootView.findViewById(R.id.layoutWarning);

        // The adapter receives this fragment as well as the activity.
        mAdapter = new PostsAdapter<>(getActivity(), this);
        lvPosts = (ListView) mRootView.findViewById(R.id.lvPosts);
        lvPosts.setAdapter(mAdapter);

        // The first load goes through refresh, the same path as later reloads.
        refresh();
    }

    @Override
    public void refresh() {

        // The loading view stays up and the warning stays hidden until updateUI runs at the end of
        // the query chain.
        showLoadingLayout();
        layoutWarning.setVisibility(View.GONE);

        mPosts.clear();

        // Queries start one second later on the main looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFollowingUsers();
            }
        }, 1000);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Data
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void updateUI() {

        hideLoadingLayout();

        // With no posts, the warning opens friend search. The adapter is given the new data in
        // both cases, so a deleted last post goes too.
        if (mPosts.size() == 0) {
            layoutWarning.setVisibility(View.VISIBLE);
            layoutWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFragment(new FindFriendsFragment());
                }
            });
        }
        mAdapter.setData(mPosts, mActivities);
    }

    void requestFollowingUsers() {

        ParseQuery<Activity> FollowingQuery;

        FollowingQuery = new ParseQuery<>("Activity");
        FollowingQuery.whereEqualTo(Activity.FIELD_FROM_USER, me);
        FollowingQuery.whereEqualTo(Activity.FIELD_TYPE, Activity.FOLLOW);
        // The followed user is included so isFollowingUser can read its objectId.
        FollowingQuery.include(Activity.FIELD_TO_USER);
        FollowingQuery.include(Activity.FIELD_PHOTO);

        // NETWORK_ELSE_CACHE falls back to the last cached result when the network request fails.
        FollowingQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        FollowingQuery.findInBackground(new FindCallback<Activity>() {
            public void done(List<Activity> activityList, ParseException e) {

                // A failed query with no cache gives null: its error is shown, and it counts as
                // following no one.
                if (e != null) {
                    showToastMessage(e.getMessage());
                }
                mFollowingActivity = activityList != null ? (ArrayList<Activity>) activityList : new ArrayList<Activity>();
                requestPosts();
            }
        });
    }

    void requestPosts() {

        ParseQuery<Photo> PhotoQuery;

        PhotoQuery = new ParseQuery<>("Photo");

        // Only the 1000 newest photos of all users are read, so posts by followed users that are
        // older than those never appear.
        PhotoQuery.setLimit(1000);
        PhotoQuery.include(Photo.FIELD_USER);
        PhotoQuery.include(Photo.FIELD_REPOST);
        PhotoQuery.orderByDescending(Photo.FIELD_CREATED_AT);
        PhotoQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        PhotoQuery.findInBackground(new FindCallback<Photo>() {
            public void done(List<Photo> photoList, ParseException e) {

                // A null or empty result skips filtering but still moves on, and the activity
                // query then runs with an empty photo list.
                if (photoList != null && photoList.size()>0) {

                    for (Photo post: photoList) {

                        try {
                            // A post that cannot be fetched is skipped and its stack trace
                            // printed; the remaining posts are still processed.
                            post.fetchIfNeeded();

                            User postUser = post.getUser();

                            // A post stays if its author is followed or is the current user:
                            // someone who follows u1 and u2 keeps posts by u1 and by themselves,
                            // and a post by u3 is dropped.
                            if (postUser != null && (isFollowingUser(postUser) || postUser.equals(me))) {
                                mPosts.add(post);
                            }

                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                requestAllActivities();
            }
        });

    }

    void requestAllActivities() {

        ParseQuery<Activity> queryLikes = new ParseQuery<>("Activity");
        // Likes and comments match any type that starts with their constant, while dislikes must
        // match exactly; the three queries are combined with or.
        queryLikes.whereStartsWith(Activity.FIELD_TYPE, Activity.LIKE);

        ParseQuery<Activity> queryDislikes = new ParseQuery<>("Activity");
        queryDislikes.whereEqualTo(Activity.FIELD_TYPE, Activity.DISLIKE);

        ParseQuery<Activity> queryComments = new ParseQuery<>("Activity");
        queryComments.whereStartsWith(Activity.FIELD_TYPE, Activity.COMMENT);

        List<ParseQuery<Activity>> queries = new ArrayList<>();
        queries.add(queryLikes);
        queries.add(queryDislikes);
        queries.add(queryComments);

        ParseQuery<Activity> mainQuery = ParseQuery.or(queries);

        // NETWORK_ONLY skips the cache, so a failed request has no cached fallback.
        mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        // Only activities on the posts shown, or on the originals of the reposts among them, count
        // towards the 1000 limit.
        ArrayList<Photo> shownPhotos = new ArrayList<>(mPosts);
        for (Photo post : mPosts) {
            if (post.getRepost() != null) {
                shownPhotos.add(post.getRepost());
            }
        }
        mainQuery.whereContainedIn(Activity.FIELD_PHOTO, shownPhotos);
        mainQuery.setLimit(1000);
        // The activity's author and photo are included so the adapter can read them.
        mainQuery.include(Activity.FIELD_FROM_USER);
        mainQuery.include(Activity.FIELD_PHOTO);

        mainQuery.findInBackground(new FindCallback<Activity>() {
            public void done(List<Activity> activityList, ParseException e) {

                // Activities are stored before updateUI, so the adapter gets posts and activities
                // in one setData call.
                mActivities = (ArrayList<Activity>) activityList;
                updateUI();
            }
        });
    }

    /**
     * Scans mFollowingActivity in order and compares objectIds, stopping at the first match. Rows
     * with no target are skipped, and a null postUser gives false. mFollowingActivity must already
     * be set; requestFollowingUsers sets it before calling requestPosts.
     */
    boolean isFollowingUser(User postUser) {

        boolean isFollowing = false;

        if (postUser != null) {

            for (Activity activity : mFollowingActivity) {

                User user = activity.getToUser();

                if (user != null) {

                    if (user.getObjectId().equals(postUser.getObjectId())) {
                        isFollowing = true;
                        break;
                    }
                }

            }
        }

        return isFollowing;
    }
}
