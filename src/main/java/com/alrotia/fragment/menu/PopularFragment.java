/*
 * Shows the most popular recent photos together with the like, dislike and comment activity on
 * them. A one second delay starts requestAllActivities, which loads those activity rows and only
 * then calls requestPosts. That order means the posts reach updateUI with mActivities already set.
 * Both queries apply the same three photo bounds, and the adapter receives posts and activities
 * together.
 */
package com.alrotia.fragment.menu;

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
import com.alrotia.adapter.PostsAdapter;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PopularFragment extends BaseFragment {

    /**
     * Inclusive lower bound on a photo's popular points: a photo with 10 is shown, and one with 9
     * is not.
     */
    public static int POPULAR_POINTS_MIN = 10;

    ListView lvPopular;

    User me;

    PostsAdapter mAdapter;
    ArrayList<Photo> mPosts;
    ArrayList<Activity> mActivities;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_popular, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = (User) ParseUser.getCurrentUser();
        tvTitle.setText(R.string.popular_posts);

        mAdapter = new PostsAdapter <>(getActivity(), this);
        lvPopular = (ListView) mRootView.findViewById(R.id.lvPopular);
        lvPopular.setAdapter(mAdapter);

        // The data load starts one second after the view is created, posted on a Handler made on
        // this thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAllActivities();
            }
        }, 1000);
    }

    private void updateUI() {
        hideLoadingLayout();
        mAdapter.setData(mPosts, mActivities);
    }

    void requestPosts(){
        Date sevenDaysAgo = DateTimeUtils.getCalculatedDate(-7);
        Date oneDaysAgo = DateTimeUtils.getCalculatedDate(-1);

        ParseQuery<Photo> PhotoQuery = new ParseQuery<Photo>("Photo");
        // A photo must pass all three bounds at once: created no earlier than sevenDaysAgo,
        // updated no earlier than oneDaysAgo, and holding at least POPULAR_POINTS_MIN points. The
        // highest points come first.
        PhotoQuery.whereGreaterThanOrEqualTo(Photo.FIELD_CREATED_AT, sevenDaysAgo);
        PhotoQuery.whereGreaterThanOrEqualTo(Photo.FIELD_UPDATED_AT, oneDaysAgo);
        PhotoQuery.whereGreaterThanOrEqualTo(Photo.FIELD_POPULAR_POINTS, POPULAR_POINTS_MIN);
        PhotoQuery.orderByDescending(Photo.FIELD_POPULAR_POINTS);
        PhotoQuery.findInBackground(new FindCallback<Photo>() {
            public void done(List<Photo> posts, ParseException e) {
                mPosts = (ArrayList) posts;
                // A failed query leaves the list empty, with its error shown.
                if(e != null){
                    showToastMessage(e.getMessage());
                }
                updateUI();
            }
        });
    }

    void requestAllActivities() {
        ParseQuery<Activity> queryLikes = new ParseQuery<Activity>("Activity");
        // Likes and comments match any type that begins with Activity.LIKE or Activity.COMMENT,
        // while dislikes must equal Activity.DISLIKE exactly.
        queryLikes.whereStartsWith(Activity.FIELD_TYPE, Activity.LIKE);

        ParseQuery<Activity> queryDislikes = new ParseQuery<Activity>("Activity");
        queryDislikes.whereEqualTo(Activity.FIELD_TYPE, Activity.DISLIKE);

        ParseQuery<Activity> queryComments = new ParseQuery<Activity>("Activity");
        queryComments.whereStartsWith(Activity.FIELD_TYPE, Activity.COMMENT);

        List<ParseQuery<Activity>> queries = new ArrayList<ParseQuery<Activity>>();
        queries.add(queryLikes);
        queries.add(queryDislikes);
        queries.add(queryComments);

        // Only the photos that requestPosts can show, so other photos' rows do not fill the 1000.
        ParseQuery<Photo> popularQuery = new ParseQuery<Photo>("Photo");
        popularQuery.whereGreaterThanOrEqualTo(Photo.FIELD_CREATED_AT, DateTimeUtils.getCalculatedDate(-7));
        popularQuery.whereGreaterThanOrEqualTo(Photo.FIELD_UPDATED_AT, DateTimeUtils.getCalculatedDate(-1));
        popularQuery.whereGreaterThanOrEqualTo(Photo.FIELD_POPULAR_POINTS, POPULAR_POINTS_MIN);

        // One OR query over the three types on those photos, always from the network, with at most
        // 1000 rows.
        ParseQuery<Activity> mainQuery = ParseQuery.or(queries);
        mainQuery.whereMatchesQuery(Activity.FIELD_PHOTO, popularQuery);
        mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        // Including the from-user and photo pointers brings those objects back in the same answer.
        mainQuery.include(Activity.FIELD_FROM_USER);
        mainQuery.include(Activity.FIELD_PHOTO);
        mainQuery.setLimit(1000);
        mainQuery.findInBackground(new FindCallback<Activity>() {
            public void done(List<Activity> activities, ParseException e) {
                // Without the activities the posts' counts would be wrong, so they are not shown.
                if(e != null){
                    showToastMessage(e.getMessage());
                    hideLoadingLayout();
                    return;
                }
                // requestPosts is started only from here, after this query succeeds, so
                // mActivities is set whenever posts reach updateUI.
                mActivities = (ArrayList<Activity>) activities;

                requestPosts();
            }
        });
    }
}
