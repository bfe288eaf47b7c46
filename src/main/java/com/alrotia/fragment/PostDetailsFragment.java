/*
 * Shows one post, fetched by its object id, with its author, text or media, age, likers and
 * comments, and lets the viewer comment, reply, share, repost, or edit and delete their own post.
 * After a 200 ms delay, requestPostData fetches the post with its author, then
 * requestCommentsAndLikers loads comment and like activities in one query and sorts them into
 * mComments and a de-duplicated mLikers. updateUI then binds every view from those three fields.
 * isMyPost is set in updateUI and read later by the share button and addComment, so both rely on
 * updateUI having run with a loaded post. New comments are saved and then appended to the
 * on-screen list without reloading.
 */
package com.alrotia.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.activity.ContentsViewActivity;
import com.alrotia.activity.MainActivity;
import com.alrotia.activity.PostEditActivity;
import com.alrotia.adapter.LikersAdapter;
import com.alrotia.callback.SaveCallbackWithObject;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeFormatter;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class PostDetailsFragment extends BaseFragment {

    /**
     * The signed-in user, cast to the app's User type; compared against the post author and each
     * comment author.
     */
    User me;
    Photo mPost;
    /**
     * Set only when the fragment was built by createPostDetailsFragment; used by the post query
     * and passed to the edit screen.
     */
    String mPostId;
    /**
     * Filled by requestCommentsAndLikers in creation order; rendered by addAllComments.
     */
    ArrayList<Activity> mComments;
    /**
     * Holds each liking user once, in the order of their first like; its size is the like count
     * shown.
     */
    ArrayList<User> mLikers;

    View layoutHeader;
    TextView tvUserName;
    ImageView ivUserPhoto;
    TextView tvComment;
    View layoutContent;
    ImageView ivImage;
    ImageView ivPlay;
    TextView tvWhen;
    TextView etComment;
    GridView gvLikers;
    ViewGroup layoutComments;
    LikersAdapter mAdapter;
    ImageView ivShare;
    ImageView ivLike;
    TextView tvLikeNumber;
    /**
     * True when the loaded post's author equals me; picks the share popup and the type of a new
     * comment.
     */
    boolean isMyPost;

    /**
     * Keeping the id in the argument bundle under PARAM_POST_ID, not in a field, lets
     * onViewCreated read it back when the system recreates the fragment.
     */
    public static PostDetailsFragment createPostDetailsFragment(String postId) {
        Bundle args = new Bundle();
        args.putString(PARAM_POST_ID, postId);
        PostDetailsFragment instance = new PostDetailsFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_post_detail, container, false);
        // Setting even a null listener makes the root clickable, so taps on empty areas are
        // consumed here instead of passing through to views underneath.
        mRootView.setOnClickListener(null);
        return mRootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = (User) ParseUser.getCurrentUser();

        tvTitle.setText(getString(R.string.app_name));

        if (getArguments() != null) {
            mPostId = getArguments().getString(PARAM_POST_ID);
        }

        // Both lists exist before the delayed load starts, because the query callbacks add to them
        // directly.
        mComments = new ArrayList<>();
        mLikers = new ArrayList<>();

        //Load the post after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler is created on the thread running onViewCreated, so this call and the
                // callbacks it starts begin from the main thread.
                requestPostData();
            }
        }, 200);
    }

    /**
     * Matches the post by objectId and includes the author pointer, so the author comes back as a
     * full object in the same response. Whatever the callback gets, even null, is stored in mPost
     * before the activity query runs.
     */
    void requestPostData() {

        ParseQuery<Photo> PhotoQuery = new ParseQuery<>("Photo");
        PhotoQuery.whereEqualTo("objectId", mPostId);
        PhotoQuery.include(Photo.FIELD_USER);

        PhotoQuery.getFirstInBackground(new GetCallback<Photo>() {
            @Override
            public void done(Photo object, ParseException e) {
                mPost = object;
                requestCommentsAndLikers();
            }
        });
    }

    void requestCommentsAndLikers() {

        mComments.clear();

        ParseQuery<Activity> queryComments = new ParseQuery<>("Activity");
        queryComments.whereEqualTo(Activity.FIELD_PHOTO, mPost);
        // whereStartsWith is a prefix match, so any type value beginning with Activity.COMMENT is
        // fetched, not just an exact match; the like query works the same way.
        queryComments.whereStartsWith(Activity.FIELD_TYPE, Activity.COMMENT);

        ParseQuery<Activity> queryLike = new ParseQuery<>("Activity");
        queryLike.whereEqualTo(Activity.FIELD_PHOTO, mPost);
        queryLike.whereStartsWith(Activity.FIELD_TYPE, Activity.LIKE);

        List<ParseQuery<Activity>> queries = new ArrayList<>();
        queries.add(queryComments);
        queries.add(queryLike);

        // The two queries are combined with OR, so one round trip returns both kinds. Ascending
        // creation time puts comments in posting order and fixes the order of likers.
        ParseQuery<Activity> mainQuery = ParseQuery.or(queries);
        mainQuery.include(Activity.FIELD_FROM_USER);
        mainQuery.orderByAscending(Activity.FIELD_CREATED_AT);

        mainQuery.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(List<Activity> activities, ParseException e) {
                // On a failed query activities is null, both lists stay as they were, and updateUI
                // still runs.
                if (activities != null) {
                    for (Activity activity : activities) {
                        // The same prefix tests used in the queries decide which list each
                        // activity joins.
                        if (activity.getType().startsWith(Activity.COMMENT))
                            mComments.add(activity);
                        else if (activity.getType().startsWith(Activity.LIKE)) {

                            //Check if exist
                            boolean exist = false;
                            // Linear scan for a user already in mLikers; for likes from A, B and
                            // then A again, mLikers ends as [A, B] and the count shown is 2.
                            User fromUser = activity.getFromUser();
                            if (fromUser != null) {
                                for (User user:mLikers) {
                                    if (fromUser.equals(user)) {
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                            if (!exist)
                                mLikers.add(activity.getFromUser());
                        }
                    }
                }

                // Called on success and failure alike, so the loading layout is always hidden.
                updateUI();
            }
        });
    }

    /**
     * Looks up and binds every view from mPost, mLikers and mComments. The loading layout is
     * hidden before the null check, so a post that failed to load leaves an empty screen instead
     * of a spinner.
     */
    private void updateUI() {

        hideLoadingLayout();

        if (mPost == null)
            return;

        // This decides which popup menu opens and which type a new comment gets. A post whose user
        // is missing is not mine.
        isMyPost = mPost.getUser() != null && mPost.getUser().equals(me);

        layoutHeader = mRootView.findViewById(R.id.layoutHeader);
        // Tapping the header opens the author's profile; posts without an author do nothing.
        layoutHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPost.getUser() != null)
                    addFragment(ProfileFragment.createProfileFragment(mPost.getUser().getObjectId()));
            }
        });

        tvUserName = (TextView) mRootView.findViewById(R.id.tvUserName);
        ivUserPhoto = (ImageView) mRootView.findViewById(R.id.ivUserPhoto);

        User postUser = mPost.getUser();
        if (postUser != null) {
            try {
                // Because requestPostData included the author, this usually returns without a
                // network call. If it throws, name and photo are left unset and the rest of the
                // screen still binds.
                postUser.fetchIfNeeded();
                tvUserName.setText(postUser.getDisplayName());
                String url = postUser.getProfileSmallPictureUrl();
                ImageUtil.displayUserImage(ivUserPhoto, url, null);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        tvComment = (TextView) mRootView.findViewById(R.id.tvComment);
        tvComment.setText(mPost.getText());

        layoutContent = mRootView.findViewById(R.id.layoutContent);
        ivPlay = (ImageView) mRootView.findViewById(R.id.ivPlay);

        final String type = mPost.getType();
        // Only TEXT posts hide the media area; a null or unknown type keeps it visible.
        layoutContent.setVisibility(type != null && type.equals(Photo.TEXT) ? View.GONE : View.VISIBLE);

        ivImage = (ImageView) mRootView.findViewById(R.id.ivImage);
        // Three branches: TEXT hides the image; VIDEO shows the thumbnail and a play icon and
        // opens the file URL as media on tap; a null or empty type is treated as an image that
        // opens full size on tap. Any other non-empty type gets no image and no tap action.
        if (type != null && !type.isEmpty()) {
            if (type.equals(Photo.TEXT)) {

                ivImage.setVisibility(View.GONE);

            } else if (type.equals(Photo.VIDEO)) {
                String imgUrl = mPost.getVideoThumbnailUrl();
                ImageUtil.displayImage(ivImage, imgUrl, null);

                ivPlay.setVisibility(View.VISIBLE);
                layoutContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContentsViewActivity.createContentsViewActivity(getContext(), ContentsViewActivity.TYPE_MEDIA,
                                mPost.getFileUrl());
                    }
                });
            }
        } else {
            //default is image
            ivImage.setVisibility(View.VISIBLE);
            final String imgUrl = mPost.getImageUrl();
            ImageUtil.displayImage(ivImage, imgUrl, null);

            layoutContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentsViewActivity.createContentsViewActivity(getContext(), ContentsViewActivity.TYPE_IMAGE,
                            imgUrl);
                }
            });
        }

        tvWhen = (TextView) mRootView.findViewById(R.id.tvWhen);
        String when = DateTimeFormatter.getTimeAgo(getContext(), mPost.getCreatedAt());
        tvWhen.setText(when);

        etComment = (EditText) mRootView.findViewById(R.id.etComment);
        // Only the Done action submits. Other actions return false, so the system handles them as
        // usual.
        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addComment(etComment.getText().toString());

                    hideSoftKeyboard();

                    handled = true;
                }
                return handled;
            }
        });

        // The adapter gets the mLikers list itself, filled before updateUI runs.
        mAdapter = new LikersAdapter<>(getContext());
        gvLikers = (GridView) mRootView.findViewById(R.id.gvLikers);
        gvLikers.setAdapter(mAdapter);
        mAdapter.setData(mLikers);

        layoutComments = (ViewGroup) mRootView.findViewById(R.id.layoutComments);
        // Comments are rendered in the order they sit in mComments.
        addAllComments();

        ivShare = (ImageView) mRootView.findViewById(R.id.ivShare);
        // Owners get the delete, share and edit menu; everyone else gets share and repost.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMyPost)
                    showPopupMine();
                else showPopupShare();
            }
        });

        ivLike = (ImageView) mRootView.findViewById(R.id.ivLike);
        tvLikeNumber = (TextView) mRootView.findViewById(R.id.tvLikeNumber);
        // Counts distinct likers, not like activities, because of the de-duplication above.
        tvLikeNumber.setText(String.valueOf(mLikers.size()));
    }

    /**
     * Edit opens PostEditActivity with mPostId rather than the loaded object, so that screen works
     * from the id.
     */
    private void showPopupMine() {
        PopupMenu popup = new PopupMenu(getActivity(), ivShare);
        popup.getMenuInflater().inflate(R.menu.popup_share_item_for_mine, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        removePost();
                        break;
                    case R.id.share:
                        doShare();
                        break;
                    case R.id.edit:
                        PostEditActivity.createPostEditActivity(getContext(), mPostId);
                        break;
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Order: activities pointing at the post go first, then reposts of it, then the post itself.
     * A failed activity query shows its error and deletes nothing. Errors at later steps do not
     * stop the next one, and the screen closes without waiting for the repost and post deletions
     * to finish.
     */
    private void removePost() {

        mWaitDialog.show();

        ParseQuery<Activity> queryActivity = new ParseQuery<>("Activity");
        queryActivity.whereEqualTo(Activity.FIELD_PHOTO, mPost);
        queryActivity.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(List<Activity> objects, ParseException e) {
                if (e != null) {
                    mWaitDialog.dismiss();
                    showToastMessage(e.getMessage());
                    return;
                }
                // Receives the activity list fetched just above; the repost lookup starts only
                // after this delete call reports back.
                ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {

                        ParseQuery<Photo> queryRepost = new ParseQuery<>("Photo");
                        queryRepost.whereEqualTo(Photo.FIELD_REPOST, mPost);
                        queryRepost.findInBackground(new FindCallback<Photo>() {
                            @Override
                            public void done(List<Photo> posts, ParseException e) {
                                if (posts != null) {
                                    for (Photo post : posts) {
                                        post.deleteInBackground();
                                    }
                                }

                                // Fire-and-forget delete. The wait dialog closes right after it is
                                // issued, not when it finishes.
                                mPost.deleteInBackground();

                                // The host activity is cast to MainActivity to leave the screen,
                                // so this fragment must be shown inside MainActivity.
                                mWaitDialog.dismiss();

                                ((MainActivity) getActivity()).onBackPressed();
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Shown when the post belongs to someone else.
     */
    private void showPopupShare() {
        PopupMenu popup = new PopupMenu(getActivity(), ivShare);
        popup.getMenuInflater().inflate(R.menu.popup_share_item, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.share:
                        doShare();
                        break;
                    case R.id.repost:

                        // A new dialog is built on every repost tap. The transparent decor
                        // background lets the dialog_repost layout draw its own backdrop.
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_repost);
                        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

                        TextView ok = (TextView) dialog.findViewById(R.id.btn_ok);

                        final EditText comment = (EditText) dialog.findViewById(R.id.txt_repost_comment);

                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mWaitDialog.show();
                                // Reposts mPost as the current user with the typed text. The
                                // callback closes the wait dialog and leaves the screen whether or
                                // not e is set.
                                Photo.doRepost(mPost, me, comment.getText().toString(), new SaveCallbackWithObject() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        mWaitDialog.dismiss();
                                        ((MainActivity)getActivity()).onBackPressed();
                                    }
                                });
                                // The input dialog closes as soon as the save starts, while the
                                // wait dialog covers the save.
                                dialog.dismiss();
                            }
                        });

                        TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                        break;
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Clears the container first, so repeated calls do not duplicate rows. An empty list leaves it
     * empty.
     */
    private void addAllComments() {
        layoutComments.removeAllViews();

        if (mComments.size() == 0)
            return;

        for (final Activity comment : mComments) {
            layoutComments.addView(createCommentItemView(comment));
        }
    }

    /**
     * Inflated with a null parent, so the row is not attached here and addView gives it the
     * container's default layout params. The same builder is used for loaded comments and for ones
     * just posted.
     */
    private View createCommentItemView(final Activity comment) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list_item_comment, null);

        TextView tvUserName = (TextView) v.findViewById(R.id.tvUserName);
        ImageView ivUserPhoto = (ImageView) v.findViewById(R.id.ivUserPhoto);

        final User commentUser = comment.getFromUser();
        if (commentUser != null) {
            try {
                commentUser.fetchIfNeeded();
                tvUserName.setText(commentUser.getDisplayName());
                String url = commentUser.getProfileSmallPictureUrl();
                ImageUtil.displayUserImage(ivUserPhoto, url, null);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        TextView tvComment = (TextView) v.findViewById(R.id.tvComment);
        tvComment.setText(comment.getContent());

        //Display time-ago
        String when = DateTimeFormatter.getTimeAgo(getContext(), comment.getCreatedAt());
        TextView tvWhen = (TextView) v.findViewById(R.id.tvWhen);
        tvWhen.setText(when);

        // Replies are hidden on the current user's own comments and on comments whose author could
        // not be loaded. INVISIBLE keeps the row's spacing.
        boolean myComment = commentUser == null || commentUser.getObjectId().equals(me.getObjectId());
        View layoutReply = v.findViewById(R.id.layoutReply);
        layoutReply.setVisibility(myComment? View.INVISIBLE : View.VISIBLE);
        // Reachable only while the reply area is visible, which requires a non-null commentUser.
        // Appends that user's mention and a space to the comment box, then focuses it so typing
        // continues after the mention.
        layoutReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etComment.append(commentUser.getMention() + " ");
                etComment.requestFocusFromTouch();
            }
        });

        return v;
    }

    /**
     * A comment on one's own post gets COMMENT_POST, any other gets COMMENT; toUser is set only
     * when the post has an author. On success the new row is appended at the bottom and the field
     * cleared. mComments itself is not updated, and on failure the typed text stays in the box.
     */
    private void addComment(String text) {
        final Activity activity = new Activity();
        activity.setFromUser(me);
        if (mPost.getUser() != null)
            activity.setToUser(mPost.getUser());
        activity.setType(isMyPost ? Activity.COMMENT_POST : Activity.COMMENT);
        activity.setPhoto(mPost);
        activity.setContent(text);

        mWaitDialog.show();
        activity.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                mWaitDialog.dismiss();
                if (e == null) {
                    layoutComments.addView(createCommentItemView(activity));
                    etComment.setText("");
                }
            }
        });
    }

    /**
     * Sends the post text through the system chooser; only the MIME type depends on the post type.
     */
    private void doShare() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, mPost.getText());
        String type = mPost.getType();
        if (type == null || type.equals(Photo.VIDEO))
            shareIntent.setType("image/*");
        else shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Share Post"));
    }

    /**
     * Uses the comment field's window token, so the field must already be bound by updateUI before
     * this is called.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
    }
}
