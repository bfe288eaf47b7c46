/*
 * Robolectric tests that drive the app's post screens against the Parse backend the tests log
 * into. They cover the home feed, likes, reposts, sharing, the content viewer, post details and
 * comments, editing and deleting, the popular and recent lists, time-ago labels, and creating
 * text, photo and video posts. Static helpers seed data first: post and act each log in as the
 * acting user, save one Photo or Activity, and log out, so each seeded object is written under its
 * owner's session. Each test then logs in through the launcher, reaches rows and details through
 * list, row and details, and checks the screen and then the stored objects with Parse queries such
 * as acts and reposts.
 */
package com.alrotia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.alrotia.activity.ContentsViewActivity;
import com.alrotia.activity.MainActivity;
import com.alrotia.activity.PostActivity;
import com.alrotia.activity.PostEditActivity;
import com.alrotia.activity.PostSelectionActivity;
import com.alrotia.fragment.HomeFragment;
import com.alrotia.fragment.PostDetailsFragment;
import com.alrotia.fragment.menu.FindFriendsFragment;
import com.alrotia.fragment.menu.RecentFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeFormatter;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses members inherited from TestSupport (newUser, PASSWORD, waitFor, top, find,
 * logInThroughLauncher, click, startedBy, type, text, latestToast, master, revoke). Every test
 * starts from users made by newUser, so queries keyed on those users see only that test's objects.
 */
public class PostsTest extends TestSupport {

    /**
     * Saves the post while logged in as its owner, then reads the varargs as alternating key and
     * value pairs put onto the Photo. For example, post(me, TEXT, "p9", FIELD_POPULAR_POINTS, 9)
     * stores 9 under that key. An odd-length list makes more[i + 1] run past the end and throws
     * before the save. Logging out at the end leaves no session for the next helper or for the
     * launcher login.
     */
    static Photo post(User owner, String type, String text, Object... more) throws Exception {
        ParseUser.logIn(owner.getEmail(), PASSWORD);
        Photo p = new Photo();
        p.setUser(owner);
        p.setType(type);
        p.setText(text);
        for (int i = 0; i < more.length; i += 2) {
            p.put((String) more[i], more[i + 1]);
        }
        p.save();
        ParseUser.logOut();
        return p;
    }

    /**
     * Saves one Activity of the given type from one user to another, logged in as the sender. The
     * content is "hi " plus the type, so later assertions can read it back, e.g. "hi comment" or
     * "hi comment-post". A null photo leaves the photo field unset, which the FOLLOW activities
     * use.
     */
    static void act(User from, User to, Photo photo, String type) throws Exception {
        ParseUser.logIn(from.getEmail(), PASSWORD);
        Activity a = new Activity();
        a.setFromUser(from);
        a.setToUser(to);
        a.setType(type);
        a.setContent("hi " + type);
        if (photo != null) {
            a.setPhoto(photo);
        }
        a.save();
        ParseUser.logOut();
    }

    static ListView list(MainActivity main, int id) throws Exception {
        // The condition needs both a view on the top fragment and at least one item in the list,
        // so an empty list never satisfies it; callers use this helper only where rows are
        // expected.
        waitFor("list", () -> top(main).getView() != null && ((ListView) find(top(main), id)).getCount() > 0);
        return (ListView) find(top(main), id);
    }

    /**
     * Scrolls the position into the laid-out range and then advances the main looper by 100 ms so
     * the adapter binds the rows. It converts the adapter position into a child index, e.g.
     * position 12 with first visible position 10 gives child 2.
     */
    static View row(ListView lv, int position) {
        lv.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /**
     * Joins the text of each listed TextView with single spaces, e.g. name "Feed Me" and comment
     * "mine" give "Feed Me mine". Each id must name a TextView under parent, or the cast or the
     * null lookup fails.
     */
    static String t(View parent, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(texts.length() > 0 ? " " : "").append(((TextView) parent.findViewById(id)).getText());
        }
        return texts.toString();
    }

    /**
     * Returns the like count plus the resource entry name the like icon was created from, e.g. "2
     * ic_like", so one string comparison checks both the number and which icon the row shows.
     */
    static String likes(View row) {
        ImageView like = (ImageView) row.findViewById(R.id.ivLike);
        return t(row, R.id.tvLikeNumber) + " " + like.getResources()
                .getResourceEntryName(shadowOf(like.getDrawable()).getCreatedFromResId());
    }

    static PostDetailsFragment details(MainActivity main, View row) throws Exception {
        // Opening details is done by clicking the row's main info area. The wait also requires a
        // non-empty user name, so the post is bound before the fragment is returned.
        row.findViewById(R.id.layoutMainInfo).performClick();
        waitFor("details", () -> top(main) instanceof PostDetailsFragment && top(main).getView() != null
                && !t(top(main).getView(), R.id.tvUserName).isEmpty());
        return (PostDetailsFragment) top(main);
    }

    static void menu(MainActivity main, int item) {
        // Opens the popup from the share icon of the top fragment and calls its click listener
        // directly with the chosen item, instead of clicking through the shown menu.
        find(top(main), R.id.ivShare).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static void toast(int res) throws Exception {
        // Resolves the string resource and waits until the most recent toast shows exactly that
        // text, so asynchronous saves have time to report.
        String text = RuntimeEnvironment.getApplication().getString(res);
        waitFor(text, () -> text.equals(latestToast()));
    }

    static ParseQuery<Activity> acts(Photo photo) {
        return new ParseQuery<Activity>("Activity").whereEqualTo(Activity.FIELD_PHOTO, photo);
    }

    static ParseQuery<Photo> reposts(Photo photo) {
        return new ParseQuery<Photo>("Photo").whereEqualTo(Photo.FIELD_REPOST, photo);
    }

    /**
     * Seeds one follow and three posts. The expected "1 2" counts for my post come from LIKE_POST
     * giving one like while DISLIKE adds none, and from COMMENT plus COMMENT_POST giving two
     * comments. The stranger's post is not followed, so only two rows appear, with my newest post
     * first.
     */
    @Test
    public void homeFeedShowsFollowedAndOwnPostsNewestFirst() throws Exception {
        User me = newUser("Feed Me"), friend = newUser("Feed Friend"), stranger = newUser("Feed Stranger");
        act(me, friend, null, Activity.FOLLOW);
        post(friend, Photo.TEXT, "friend's");
        post(stranger, Photo.TEXT, "stranger's");
        Photo mine = post(me, Photo.TEXT, "mine");
        act(friend, me, mine, Activity.LIKE_POST);
        act(friend, me, mine, Activity.DISLIKE);
        act(friend, me, mine, Activity.COMMENT);
        act(me, me, mine, Activity.COMMENT_POST);
        ListView lv = list(logInThroughLauncher(me), R.id.lvPosts);
        assertEquals(2, lv.getCount());
        View row = row(lv, 0);
        int[] ids = {R.id.tvUserName, R.id.tvComment, R.id.tvLikeNumber, R.id.tvCommentNumber};
        assertEquals("Feed Me mine 1 2", t(row, ids));
        // Accepts each label a post saved moments ago could get, since the time between saving and
        // binding the row varies from run to run.
        assertTrue(t(row, R.id.tvWhen).matches("just now|\\d+ seconds ago|1 minute ago"));
        assertEquals("Feed Friend friend's 0 0", t(row(lv, 1), ids));
    }

    /**
     * A fresh user follows no one and has no posts, so the feed shows the warning; clicking it
     * must put FindFriendsFragment on top.
     */
    @Test
    public void emptyFeedWarningOpensFindFriends() throws Exception {
        MainActivity main = logInThroughLauncher(newUser("Feed Empty"));
        View warning = find(top(main), R.id.layoutWarning);
        waitFor("warning", () -> warning.getVisibility() == View.VISIBLE);
        warning.performClick();
        assertTrue(top(main) instanceof FindFriendsFragment);
    }

    /**
     * The friend's own like makes the count 1 while my icon starts neutral. Each click then moves
     * me one step through the cycle: like gives count 2 and one like-post activity; the next click
     * gives a dislike, count 1 and a dislike activity; the third returns to neutral, count 1 and
     * no activity of mine.
     */
    @Test
    public void likeCycleOnFeedRow() throws Exception {
        User me = newUser("Like Me"), friend = newUser("Like Friend");
        act(me, friend, null, Activity.FOLLOW);
        Photo post = post(friend, Photo.TEXT, "like it");
        act(friend, friend, post, Activity.LIKE_POST);
        View row = row(list(logInThroughLauncher(me), R.id.lvPosts), 0);
        assertEquals("1 ic_non_like", likes(row));
        String[][] steps = {{"2 ic_like", "[like-post]"}, {"1 ic_dislike", "[dislike]"}, {"1 ic_non_like", "[]"}};
        for (String[] step : steps) {
            row.findViewById(R.id.ivLike).performClick();
            // Waiting for the latest dialog to be hidden as well as the new icon makes the server
            // query below read my activities after the save has finished.
            waitFor(step[0], () -> likes(row).equals(step[0]) && !ShadowDialog.getLatestDialog().isShowing());
            List<String> types = new ArrayList<>();
            for (Activity a : acts(post).whereEqualTo(Activity.FIELD_FROM_USER, me).find()) {
                types.add(a.getType());
            }
            assertEquals(step[1], types.toString());
        }
    }

    /**
     * Rows start newest first, so row 1 is "first". After my repost the feed holds three rows with
     * the copy on top, then "second", then "first". Reposting my own copy and reposting the
     * original again must each be refused with their own toast, leaving one repost.
     */
    @Test
    public void repostFromFeedRowAndFromDetailsMenu() throws Exception {
        User me = newUser("Rep Me"), friend = newUser("Rep Friend");
        act(me, friend, null, Activity.FOLLOW);
        Photo first = post(friend, Photo.TEXT, "first");
        Photo second = post(friend, Photo.TEXT, "second");
        MainActivity main = logInThroughLauncher(me);
        ListView lv = list(main, R.id.lvPosts);
        repost(row(lv, 1));
        waitFor("feed refresh", () -> lv.getCount() == 3);
        Photo copy = reposts(first).getFirst();
        assertEquals(me, copy.getUser());
        assertEquals("first", copy.getText());
        View copyRow = row(lv, 0);
        // A repost row shows the original text followed by the original author's handle, here
        // "@repfriend" for "Rep Friend".
        assertEquals("first @repfriend", t(copyRow, R.id.tvComment, R.id.tvOrgPostedUserName));
        repost(copyRow);
        toast(R.string.error_cannot_repost_own_post);
        repost(row(lv, 2));
        toast(R.string.error_already_reposted);
        assertEquals(1, reposts(first).count());

        // A like on the repost goes to the original and its owner.
        copyRow.findViewById(R.id.ivLike).performClick();
        waitFor("like", () -> likes(copyRow).equals("1 ic_like"));
        Activity like = acts(first).getFirst();
        assertEquals(friend, like.getToUser());
        assertEquals(me, like.getFromUser());

        // After the refresh, row 1 is "second". The details menu's repost opens a dialog whose
        // comment text becomes the new repost's text once OK is pressed, and the app returns to
        // HomeFragment.
        details(main, row(lv, 1));
        menu(main, R.id.repost);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txt_repost_comment)).setText("mine now");
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor("back home", () -> top(main) instanceof HomeFragment);
        assertEquals(me, reposts(second).getFirst().getUser());
        assertEquals("mine now", reposts(second).getFirst().getText());
    }

    /**
     * Clicks the row's repost icon and confirms with the positive button of the most recent alert
     * dialog.
     */
    static void repost(View row) {
        row.findViewById(R.id.ivRepost).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void shareSendsPostTextWithTypeRule() throws Exception {
        User me = newUser("Share Me");
        post(me, Photo.VIDEO, "watch");
        post(me, Photo.TEXT, "read");
        MainActivity main = logInThroughLauncher(me);
        ListView lv = list(main, R.id.lvPosts);
        String[] expected = {"read text/plain", "watch image/*"};
        for (int i = 0; i < 2; i++) {
            row(lv, i).findViewById(R.id.ivShare).performClick();
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(expected[i], send.getStringExtra(Intent.EXTRA_TEXT) + " " + send.getType());
        }
    }

    /**
     * The image post, type "", is newer, so it is row 0 and the video is row 1. Only the video
     * row's play icon is expected visible. Tapping it opens ContentsViewActivity playing the file
     * URL in a VideoView, while tapping the image post's content in details shows the image view
     * and passes the image URL as the "url" extra.
     */
    @Test
    public void viewContentShowsImageAndPlaysVideo() throws Exception {
        User me = newUser("View Me");
        ParseFile file = new ParseFile("clip.mp4", new byte[]{1, 2, 3});
        post(me, Photo.VIDEO, "clip", Photo.FIELD_FILE, file);
        Photo image = post(me, "", "picture", Photo.FIELD_IMAGE, new ParseFile("pic.jpg", new byte[]{4, 5}));
        MainActivity main = logInThroughLauncher(me);
        ListView lv = list(main, R.id.lvPosts);
        View play = row(lv, 1).findViewById(R.id.ivPlay);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        ContentsViewActivity viewer = startedBy(main, ContentsViewActivity.class);
        VideoView video = (VideoView) viewer.findViewById(R.id.vvContent);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(file.getUrl(), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        details(main, row(lv, 0));
        find(top(main), R.id.layoutContent).performClick();
        viewer = startedBy(main, ContentsViewActivity.class);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ivContent).getVisibility());
        assertEquals(image.getImageUrl(), viewer.getIntent().getStringExtra("url"));
    }

    /**
     * My post gets one comment and one like from the friend. Details must show both, the likers
     * grid holding one user and the comment list holding the single comment with the friend's name
     * and "hi comment".
     */
    @Test
    public void postDetailsAndAddingAComment() throws Exception {
        User me = newUser("Det Me"), friend = newUser("Det Friend");
        Photo post = post(me, Photo.TEXT, "look");
        act(friend, me, post, Activity.COMMENT);
        act(friend, me, post, Activity.LIKE_POST);
        MainActivity main = logInThroughLauncher(me);
        View view = details(main, row(list(main, R.id.lvPosts), 0)).getView();
        assertEquals("Det Me look 1", t(view, R.id.tvUserName, R.id.tvComment, R.id.tvLikeNumber));
        assertTrue(t(view, R.id.tvWhen).matches("just now|\\d+ seconds ago|1 minute ago"));
        assertEquals(1, ((GridView) view.findViewById(R.id.gvLikers)).getCount());
        ViewGroup comments = (ViewGroup) view.findViewById(R.id.layoutComments);
        assertEquals(1, comments.getChildCount());
        assertEquals("Det Friend hi comment", t(comments.getChildAt(0), R.id.tvUserName, R.id.tvComment));

        // Replying prefills the field with the commenter's handle and a trailing space. Sending
        // with the done action appends a second comment row, clears the field, and stores a
        // COMMENT_POST whose content keeps the handle.
        comments.getChildAt(0).findViewById(R.id.layoutReply).performClick();
        TextView field = (TextView) view.findViewById(R.id.etComment);
        assertEquals("@detfriend ", field.getText().toString());
        field.append("thanks");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("comment", () -> comments.getChildCount() == 2);
        assertEquals("Det Me @detfriend thanks", t(comments.getChildAt(1), R.id.tvUserName, R.id.tvComment));
        assertEquals("", field.getText().toString());
        assertEquals("@detfriend thanks", acts(post).whereEqualTo(Activity.FIELD_TYPE, Activity.COMMENT_POST)
                .getFirst().getContent());
    }

    @Test
    public void postAndCommentOfADeletedUserStillShow() throws Exception {
        User me = newUser("Gone Me"), friend = newUser("Gone Friend"), gone = newUser("Gone User");
        act(me, friend, null, Activity.FOLLOW);
        Photo orphan = post(gone, Photo.TEXT, "orphan");
        act(gone, gone, orphan, Activity.COMMENT_POST);
        ParseUser.logIn(friend.getEmail(), PASSWORD);
        // Calls doRepost directly with null for its last two arguments, then waits on the server
        // count because the repost may be saved after the call returns.
        Photo.doRepost(orphan, friend, null, null);
        waitFor("repost", () -> reposts(orphan).count() == 1);
        ParseUser.logOut();
        master("DELETE", "users/" + gone.getObjectId(), null);
        MainActivity main = logInThroughLauncher(me);
        row(list(main, R.id.lvPosts), 0).findViewById(R.id.layoutMainInfo).performClick();
        waitFor("details", () -> top(main) instanceof PostDetailsFragment && top(main).getView() != null
                && ((ViewGroup) find(top(main), R.id.layoutComments)).getChildCount() == 1);
        View comment = ((ViewGroup) find(top(main), R.id.layoutComments)).getChildAt(0);
        assertEquals("orphan hi comment-post", t(top(main).getView(), R.id.tvComment) + " " + t(comment, R.id.tvComment));
        assertEquals(View.INVISIBLE, comment.findViewById(R.id.layoutReply).getVisibility());

        click(main, R.id.itemRecent);
        ListView lv = list(main, R.id.lvRecent);
        int i = 0;
        // Searches the recent list for the orphan post by object id. When the index reaches the
        // loaded count, it scrolls to the last row and waits for the next page, e.g. after 10
        // items it shows row 9 and waits for more than 10.
        while (!orphan.getObjectId().equals(((Photo) lv.getItemAtPosition(i)).getObjectId())) {
            if (++i == lv.getCount()) {
                int n = i;
                row(lv, n - 1);
                waitFor("next page", () -> lv.getCount() > n);
            }
        }
        // Tapping the deleted user's name must leave RecentFragment on top, so no other screen
        // opens for that user.
        row(lv, i).findViewById(R.id.tvUserName).performClick();
        assertTrue(top(main) instanceof RecentFragment);
    }

    /**
     * The edit screen opens from the details menu prefilled with the current text. Done with an
     * empty field shows the input warning and keeps the screen, while "final" saves, finishes the
     * activity, and is read back from the server with fetch.
     */
    @Test
    public void editOwnPostFromDetailsMenu() throws Exception {
        User me = newUser("Edit Me");
        Photo post = post(me, Photo.TEXT, "draft");
        MainActivity main = logInThroughLauncher(me);
        details(main, row(list(main, R.id.lvPosts), 0));
        menu(main, R.id.edit);
        PostEditActivity edit = startedBy(main, PostEditActivity.class);
        waitFor("text", () -> text(edit, R.id.etComment).equals("draft"));
        type(edit, R.id.etComment, "");
        tap(edit, R.string.done);
        toast(R.string.warning_input_comment);
        assertFalse(edit.isFinishing());
        type(edit, R.id.etComment, "final");
        tap(edit, R.string.done);
        waitFor("saved", edit::isFinishing);
        assertEquals("final", post.<Photo>fetch().getText());
    }

    /**
     * Seeds a like, a comment and the friend's repost on my only post. Deleting from the details
     * menu must return home and eventually remove every activity on the post, every repost of it,
     * and the post itself; the wait sums the three counts and expects 0.
     */
    @Test
    public void deleteOwnPostWithActivitiesAndReposts() throws Exception {
        User me = newUser("Del Me"), friend = newUser("Del Friend");
        Photo post = post(me, Photo.TEXT, "bye");
        act(friend, me, post, Activity.LIKE_POST);
        act(friend, me, post, Activity.COMMENT);
        ParseUser.logIn(friend.getEmail(), PASSWORD);
        Photo.doRepost(post, friend, null, null);
        waitFor("repost", () -> reposts(post).count() == 1);
        ParseUser.logOut();
        MainActivity main = logInThroughLauncher(me);
        details(main, row(list(main, R.id.lvPosts), 0));
        menu(main, R.id.delete);
        waitFor("back home", () -> top(main) instanceof HomeFragment);
        waitFor("deleted", () -> acts(post).count() + reposts(post).count()
                + new ParseQuery<Photo>("Photo").whereEqualTo("objectId", post.getObjectId()).count() == 0);
        // It was my only post, so the feed warns and shows no row.
        View warning = find(top(main), R.id.layoutWarning);
        waitFor("warning", () -> warning.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) find(top(main), R.id.lvPosts)).getCount());
    }

    /**
     * revoke runs after details open, so the delete's server calls run with it in effect. Toasts
     * are reset first so an earlier toast cannot end the wait. The wait stops at any toast or at a
     * return home, and details must still be on top. After logout the post is still counted once.
     */
    @Test
    public void deleteWhoseActivityQueryFailsKeepsThePostAndSaysSo() throws Exception {
        User me = newUser("Keep Me");
        Photo post = post(me, Photo.TEXT, "stay");
        MainActivity main = logInThroughLauncher(me);
        details(main, row(list(main, R.id.lvPosts), 0));
        revoke();
        ShadowToast.reset();
        menu(main, R.id.delete);
        waitFor("answer", () -> latestToast() != null || top(main) instanceof HomeFragment);
        assertTrue(top(main) instanceof PostDetailsFragment);
        ParseUser.logOut();
        assertEquals(1, new ParseQuery<Photo>("Photo").whereEqualTo("objectId", post.getObjectId()).count());
    }

    /**
     * Points 9, 10, 30 and 20 must yield p30, p20 and p10: only posts with 10 or more, highest
     * first. The 1200 likes on p9 are saved in one batch with an ACL for me. The single like on
     * p30 must show as 1 on its row.
     */
    @Test
    public void popularPostsTenPointsOrMoreMostFirst() throws Exception {
        User me = newUser("Pop Me");
        List<ParseObject> mine = new ArrayList<>();
        for (int points : new int[]{9, 10, 30, 20}) {
            mine.add(post(me, Photo.TEXT, "p" + points, Photo.FIELD_POPULAR_POINTS, points));
        }
        // Over 1000 likes of p9 (readable by me alone) must not crowd out the like of p30.
        ParseUser.logIn(me.getEmail(), PASSWORD);
        List<ParseObject> likes = new ArrayList<>();
        for (int i = 0; i < 1200; i++) {
            Activity like = new Activity();
            like.setType(Activity.LIKE);
            like.setPhoto((Photo) mine.get(0));
            like.setACL(new com.parse.ParseACL(me));
            likes.add(like);
        }
        ParseObject.saveAll(likes);
        act(me, me, (Photo) mine.get(2), Activity.LIKE);
        MainActivity main = logInThroughLauncher(me);
        click(main, R.id.itemPopular);
        ListView lv = list(main, R.id.lvPopular);
        assertEquals("[p30, p20, p10]", texts(lv, me).toString());
        int p30 = 0;
        // Finds p30's row by object id, since other users' popular posts can share the list.
        while (!mine.get(2).getObjectId().equals(((Photo) lv.getItemAtPosition(p30)).getObjectId())) {
            p30++;
        }
        assertEquals("1", t(row(lv, p30), R.id.tvLikeNumber));
        // Adds p30's activities to the like list, then deletes those activities, the 1200 likes
        // and all four posts, so none of them remain after the test.
        likes.addAll(acts((Photo) mine.get(2)).find());
        ParseObject.deleteAll(likes);
        ParseObject.deleteAll(mine);
    }

    /**
     * Collects the texts of the owner's items in list order, skipping other users' posts. The
     * LinkedHashSet drops a repeated text and keeps its first position.
     */
    static LinkedHashSet<String> texts(ListView lv, User owner) {
        LinkedHashSet<String> texts = new LinkedHashSet<>();
        for (int i = 0; i < lv.getCount(); i++) {
            Photo p = (Photo) lv.getItemAtPosition(i);
            if (owner.equals(p.getUser())) {
                texts.add(p.getText());
            }
        }
        return texts;
    }

    /**
     * Twelve posts r0 to r11; inserting each label at the front makes expected read r11 down to
     * r0. The first page must hold 10 items. Each scroll to the last row must add a page of at
     * most 10, and the loop ends once r0 is loaded.
     */
    @Test
    public void recentPostsNewestFirstTenAtATime() throws Exception {
        User me = newUser("Recent Me");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            post(me, Photo.TEXT, "r" + i);
            expected.add(0, "r" + i);
        }
        MainActivity main = logInThroughLauncher(me);
        click(main, R.id.itemRecent);
        ListView lv = list(main, R.id.lvRecent);
        assertEquals(10, lv.getCount());
        while (!texts(lv, me).contains("r0")) {
            int before = lv.getCount();
            row(lv, before - 1);
            waitFor("next page", () -> lv.getCount() > before);
            assertTrue(lv.getCount() - before <= 10);
        }
        assertEquals(expected.toString(), texts(lv, me).toString());
    }

    /**
     * Each seconds value sits on one side of a label boundary: under 15 gives "just now", then
     * seconds, minutes from 60, hours from 3600, days from 86400 and weeks from 604800. Months
     * start at 2419200 (28 × 86400) and years at 29030400 (12 × 2419200). A negative age, -60,
     * gives "Unknown".
     */
    @Test
    public void timeAgoThresholds() {
        long[] seconds = {14, 15, 59, 60, 3599, 3600, 86399, 86400, 604799, 604800, 2419199, 2419200,
                29030399, 29030400, -60};
        String[] expected = {"just now", "15 seconds ago", "59 seconds ago", "1 minute ago", "59 minutes ago",
                "1 hour ago", "23 hours ago", "1 day ago", "6 days ago", "1 week ago", "3 weeks ago",
                "1 month ago", "11 months ago", "1 year ago", "Unknown"};
        for (int i = 0; i < seconds.length; i++) {
            long now = System.currentTimeMillis();
            // Spins until the millisecond part of now is at most 800, leaving at least 200 ms
            // before the next whole second. That way, time passing before the formatter reads the
            // clock cannot add a second to the tabled age, for example turning 14 into 15.
            while (now % 1000 > 800) {
                now = System.currentTimeMillis();
            }
            assertEquals(expected[i], DateTimeFormatter.getTimeAgo(RuntimeEnvironment.getApplication(),
                    new Date(now - seconds[i] * 1000)));
        }
    }

    /** Taps the view showing the string, for views the layouts give no id. */
    static void tap(android.app.Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their displayed text and clicks the first match; if no view shows the
        // text, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Clicks the post tab, takes the PostSelectionActivity it starts, and taps the option whose
     * label is the given string.
     */
    static PostSelectionActivity choose(MainActivity main, int option) {
        click(main, R.id.tabPost);
        PostSelectionActivity selection = startedBy(main, PostSelectionActivity.class);
        tap(selection, option);
        return selection;
    }

    /**
     * Taps done, waits for the activity to finish, and returns the user's first Photo. Tests pass
     * a fresh user with no other posts, so it is the one just saved.
     */
    static Photo postAndGet(PostActivity post, User me) throws Exception {
        tap(post, R.string.done);
        waitFor("posted", post::isFinishing);
        return new ParseQuery<Photo>("Photo").whereEqualTo(Photo.FIELD_USER, me).getFirst();
    }

    /**
     * Writes the bytes to the file, replacing any content, and returns its path for use as a file
     * extra.
     */
    static String write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file.getPath();
    }

    /**
     * The empty-comment warning is checked right after the tap, without waiting. The saved post
     * must have type "text" and the typed comment.
     */
    @Test
    public void newTextPostNeedsAComment() throws Exception {
        User me = newUser("Text Me");
        MainActivity main = logInThroughLauncher(me);
        PostActivity post = startedBy(choose(main, R.string.post_text), PostActivity.class);
        tap(post, R.string.done);
        assertEquals(main.getString(R.string.warning_input_comment), latestToast());
        assertFalse(post.isFinishing());
        type(post, R.id.etComment, "hello");
        Photo saved = postAndGet(post, me);
        assertEquals("text hello", saved.getType() + " " + saved.getText());
    }

    @Test
    public void newPhotoPostFromTheCamera() throws Exception {
        User me = newUser("Photo Me");
        MainActivity main = logInThroughLauncher(me);
        PostSelectionActivity selection = choose(main, R.string.take_photo);
        Intent camera = shadowOf(selection).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the picture where the provider's Uri points.
        String picture = write(new File(new File(main.getCacheDir(), "photos"), output.getLastPathSegment()),
                new byte[]{7, 7, 7});
        shadowOf(selection).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        PostActivity post = startedBy(selection, PostActivity.class);
        assertEquals(picture, post.getIntent().getStringExtra(PostActivity.PARAM_FILE_PATH));
        type(post, R.id.etComment, "view");
        Photo saved = postAndGet(post, me);
        assertEquals(" view", saved.getType() + " " + saved.getText());
        assertEquals(saved.getImageUrl(), saved.getThumbnailImageUrl());
        assertArrayEquals(new byte[]{7, 7, 7}, saved.getImage().getData());
    }

    /**
     * PostActivity is built directly with a text post type. revoke is called after typing and
     * before done, so the save runs with it in effect. The error toast must appear, the screen
     * stays open with "kept" still typed, and after logging back in no post exists.
     */
    @Test
    public void failedPostSaveIsShownAndTheScreenStays() throws Exception {
        User me = newUser("Lost Me");
        ParseUser.logIn(me.getEmail(), PASSWORD);
        Intent intent = new Intent().putExtra(PostActivity.PARAM_POST_TYPE, PostActivity.PARAM_TEXT);
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        type(post, R.id.etComment, "kept");
        revoke();
        tap(post, R.string.done);
        toast(R.string.error_upload);
        assertFalse(post.isFinishing());
        assertEquals("kept", text(post, R.id.etComment));
        ParseUser.logIn(me.getEmail(), PASSWORD);
        assertEquals(0, new ParseQuery<Photo>("Photo").whereEqualTo(Photo.FIELD_USER, me).count());
    }

    /**
     * The video result arrives as a content Uri whose stream, registered on the shadow resolver,
     * holds two bytes. PostActivity receives a file path. frame(path) registers metadata and a
     * frame for that path before posting, and the saved file must hold the same two bytes and have
     * a video thumbnail URL.
     */
    @Test
    public void newVideoPostWithThumbnail() throws Exception {
        User me = newUser("Video Me");
        MainActivity main = logInThroughLauncher(me);
        PostSelectionActivity selection = choose(main, R.string.take_video);
        Intent camera = shadowOf(selection).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri video = Uri.parse("content://media/external/video/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(new byte[]{1, 2}));
        shadowOf(selection).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent().setData(video));
        PostActivity post = startedBy(selection, PostActivity.class);
        String path = post.getIntent().getStringExtra(PostActivity.PARAM_FILE_PATH);
        frame(path);
        Photo saved = postAndGet(post, me);
        assertEquals("video", saved.getType());
        assertArrayEquals(new byte[]{1, 2}, saved.getParseFile(Photo.FIELD_FILE).getData());
        assertNotNull(saved.getVideoThumbnailUrl());
    }

    /**
     * Registers a 320x240 size, a 2000 ms duration, and a 320x240 bitmap at time 1,000,000, which
     * in the retriever's microsecond units is one second, half the duration.
     */
    static void frame(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    /**
     * Each case pairs a post type and a file path with the error toast expected on done. The
     * 10,485,761-byte file must be refused as too large for both a taken photo and a chosen video.
     * A missing path must give the upload error, and a three-byte video with no registered frame
     * also gives the upload error.
     */
    @Test
    public void tooLargeUnreadableOrFramelessUploadsAreRefused() throws Exception {
        User me = newUser("Limit Me");
        ParseUser.logIn(me.getEmail(), PASSWORD);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        String big = write(new File(cache, "big"), new byte[10485761]), noFrame = write(new File(cache, "v"), new byte[3]);
        Object[][] cases = {
                {PostActivity.PARAM_TAKE_PHOTO, big, R.string.error_too_large_size},
                {PostActivity.PARAM_CHOOSE_PHOTO, "/no/such/file", R.string.error_upload},
                {PostActivity.PARAM_CHOOSE_VIDEO, big, R.string.error_too_large_size},
                {PostActivity.PARAM_TAKE_VIDEO, "/no/such/file", R.string.error_upload},
                {PostActivity.PARAM_TAKE_VIDEO, noFrame, R.string.error_upload}};
        for (Object[] c : cases) {
            // The case entries are boxed, so the casts unbox the type and the message id back to
            // int for putExtra and getString.
            Intent intent = new Intent().putExtra(PostActivity.PARAM_POST_TYPE, (int) c[0])
                    .putExtra(PostActivity.PARAM_FILE_PATH, (String) c[1]);
            PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
            // Resetting toasts for each case keeps the previous case's toast from ending this
            // case's wait. Each case uses a new activity, so nothing typed carries over. At the
            // end no Photo of the user may exist.
            ShadowToast.reset();
            tap(post, R.string.done);
            String expected = post.getString((int) c[2]);
            waitFor(Arrays.toString(c), () -> expected.equals(latestToast()));
            assertFalse(post.isFinishing());
        }
        assertEquals(0, new ParseQuery<Photo>("Photo").whereEqualTo(Photo.FIELD_USER, me).count());
    }
}
