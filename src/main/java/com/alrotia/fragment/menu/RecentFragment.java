/*
 * Shows photos posted in the last seven days, newest first and ten per page, with their like,
 * dislike and comment activity alongside. After a one second delay, requestAllActivities loads up
 * to 1000 activity rows and then calls requestPosts for the first page. Later pages come from the
 * list's load-more callback. Each page is appended to mPosts, and lastPage counts the pages
 * received so the next request skips past them.
 */
package com.alrotia.fragment.menu;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.adapter.PostsAdapter;
import com.alrotia.control.LoadMoreListView;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentFragment extends BaseFragment {

    LoadMoreListView lvRecent;

    User me;

    PostsAdapter mAdapter;
    ArrayList<Photo> mPosts;
    ArrayList<Activity> mActivities;

    /**
     * Page size: requestPosts asks for this many rows and skips lastPage times this many.
     */
    private final int COUNT_PER_PAGE = 10;
    /**
     * Number of pages loaded so far, which is also the index of the next page to ask for.
     */
    int lastPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_recent, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = (User) ParseUser.getCurrentUser();
        tvTitle.setText(R.string.recent_posts);

        mAdapter = new PostsAdapter<>(getActivity(), this);
        lvRecent = (LoadMoreListView) mRootView.findViewById(R.id.lvRecent);
        lvRecent.setAdapter(mAdapter);
        // Load-more calls requestPosts directly, reusing the mActivities from the first load.
        lvRecent.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestPosts();
            }
        });

        // Starts empty so each page can be appended with addAll.
        mPosts = new ArrayList<>();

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

        ParseQuery<Photo> PhotoQuery = new ParseQuery<>("Photo");
        PhotoQuery.whereGreaterThanOrEqualTo(Photo.FIELD_CREATED_AT, sevenDaysAgo);
        PhotoQuery.include(Photo.FIELD_USER);
        // Besides the author, the reposted photo and its author are included, so a repost arrives
        // together with the post it points to.
        PhotoQuery.include(Photo.FIELD_REPOST);
        PhotoQuery.include(Photo.FIELD_REPOST + "." + Photo.FIELD_USER);
        PhotoQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        PhotoQuery.orderByDescending(Photo.FIELD_CREATED_AT);
        // After two pages lastPage is 2, so this skips 20 rows and asks for rows 21 to 30 of the
        // newest-first order.
        PhotoQuery.setSkip(lastPage * COUNT_PER_PAGE);
        PhotoQuery.setLimit(COUNT_PER_PAGE);
        PhotoQuery.findInBackground(new FindCallback<Photo>() {
            public void done(List<Photo> posts, ParseException e) {
                // Called for every answer, whether the query failed or not, before the result is
                // checked.
                lvRecent.onLoadMoreComplete();
                // A null result leaves mPosts and lastPage unchanged, so the next load-more asks
                // for the same page again.
                if(posts != null) {
                    mPosts.addAll(posts);
                    lastPage ++;
                    updateUI();
                }

            }
        });
    }

    void requestAllActivities() {
        ParseQuery<Activity> queryLikes = new ParseQuery<>("Activity");
        queryLikes.whereStartsWith(Activity.FIELD_TYPE, Activity.LIKE);

        ParseQuery<Activity> queryDislikes = new ParseQuery<>("Activity");
        queryDislikes.whereEqualTo(Activity.FIELD_TYPE, Activity.DISLIKE);

        ParseQuery<Activity> queryComments = new ParseQuery<>("Activity");
        queryComments.whereStartsWith(Activity.FIELD_TYPE, Activity.COMMENT);

        List<ParseQuery<Activity>> queries = new ArrayList<>();
        queries.add(queryLikes);
        queries.add(queryDislikes);
        queries.add(queryComments);

        // There is no photo filter here, so the 1000 rows are drawn from every photo's activities,
        // and they are served only from the network.
        ParseQuery<Activity> mainQuery = ParseQuery.or(queries);
        mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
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
                mActivities = (ArrayList) activities;

                requestPosts();
            }
        });
    }
}
