/*
 * Tests profiles, following, Find Friends, the Activity tab and profile editing against the Parse
 * backend through Robolectric. The static helpers create uniquely named users, write and query
 * "follow" rows as a given user, render list rows and wait for fragments to finish loading. Most
 * tests prepare data while logged in as other users and log out again. They then log one user in
 * through the launcher and click through the main activity, checking joined view texts and stored
 * objects. The Parse session is global: `as` switches it, and later queries run as whichever user
 * logged in last.
 */
package com.alrotia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotia.activity.MainActivity;
import com.alrotia.activity.MyProfileActivity;
import com.alrotia.fragment.FollowFragment;
import com.alrotia.fragment.ProfileFragment;
import com.alrotia.fragment.bottom.ActivityFragment;
import com.alrotia.fragment.menu.FindFriendsFragment;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.SensitiveData;
import com.alrotia.parsemodel.User;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PeopleTest extends TestSupport {

    /**
     * The base-36 nanosecond suffix makes display names unique, so keyword searches and follow
     * counts see only this test's users.
     */
    static User person(String name) throws Exception {
        return newUser(name + " " + Long.toString(System.nanoTime(), 36));
    }

    /**
     * Logs in as the user, which makes it the current user, and returns that logged-in object.
     */
    static User as(User user) throws Exception {
        return (User) ParseUser.logIn(user.getEmail(), PASSWORD);
    }

    /**
     * Saves a "follow" row as the follower. Its ACL lets only that follower write it, while anyone
     * may read it. Logs out afterwards.
     */
    static void follow(User from, User to) throws Exception {
        as(from);
        com.alrotia.parsemodel.Activity row = new com.alrotia.parsemodel.Activity();
        row.setFromUser(from);
        row.setToUser(to);
        row.setType("follow");
        ParseACL acl = new ParseACL(from);
        acl.setPublicReadAccess(true);
        row.setACL(acl);
        row.save();
        ParseUser.logOut();
    }

    /**
     * Matches follow rows from one user to another; a count of 0 or 1 shows whether the follow
     * exists.
     */
    static ParseQuery<com.alrotia.parsemodel.Activity> follows(User from, User to) {
        return ParseQuery.getQuery(com.alrotia.parsemodel.Activity.class).whereEqualTo("fromUser", from)
                .whereEqualTo("toUser", to).whereEqualTo("type", "follow");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the texts of the given views with "|". For example, followers then following gives "1
     * followers|0 following". An empty view still adds its separator, which gives the "||||" in
     * the own-profile check.
     */
    static String text(View root, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? "|" : "").append(((TextView) root.findViewById(id)).getText());
        }
        return s.toString();
    }

    /**
     * Builds the row with no recycled view, so it reflects the adapter's current data.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Waits until the top fragment has the given type and a view, and its loading layout is gone.
     */
    static View shown(final MainActivity main, final Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(top(main)) && top(main).getView() != null
                && top(main).getView().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
        return top(main).getView();
    }

    /**
     * Also waits for both follow counts to be filled in, since they are shown only once loaded.
     */
    static View profile(MainActivity main) throws Exception {
        final View p = shown(main, ProfileFragment.class);
        waitFor("counts", () -> !text(p, R.id.tvFollowers).isEmpty() && !text(p, R.id.tvFollowing).isEmpty());
        return p;
    }

    /**
     * The joined profile string follows this order: name, mention, bio, city, website, posts,
     * followers, following, action button.
     */
    static final int[] PROFILE = {R.id.tvUserName, R.id.tvMention, R.id.tvBio, R.id.tvCity, R.id.tvWebSite,
            R.id.tvPosts, R.id.tvFollowers, R.id.tvFollowing, R.id.tvProfileAction};

    static String mention(User user) {
        return "@" + user.getDisplayName().toLowerCase().replace(" ", "");
    }

    /**
     * Waits for exactly `count` rows, so a longer list keeps waiting too.
     */
    static ListView list(View screen, int id, final int count) throws Exception {
        final ListView list = (ListView) screen.findViewById(id);
        waitFor(count + " rows", () -> list.getCount() == count);
        return list;
    }

    @Test
    public void profileFromFeedNameAndFromSideMenu() throws Exception {
        User bea = person("Bea"), al = person("Al");
        User b = as(bea);
        b.setBio("Painter");
        b.setCity("Lyon");
        b.setWebsite("bea.example.com");
        b.save();
        Photo post = new Photo();
        post.setUser(b);
        post.setType(Photo.TEXT);
        post.setText("Hello from Bea");
        post.save();
        follow(al, bea);
        follow(person("Cy"), bea);

        MainActivity main = logInThroughLauncher(al);
        View feed = shown(main, com.alrotia.fragment.HomeFragment.class);
        row(list(feed, R.id.lvPosts, 1), 0).findViewById(R.id.tvUserName).performClick();
        View p = profile(main);
        assertEquals(bea.getDisplayName() + "|" + mention(bea) + "|Painter|Lyon|bea.example.com|1 posts|2 followers"
                + "|0 following|Following", text(p, PROFILE));
        assertEquals("Hello from Bea", text(((ViewGroup) p.findViewById(R.id.layoutPosts)).getChildAt(0), R.id.tvComment));

        click(main, R.id.itemUserProfile);
        assertEquals(al.getDisplayName() + "|" + mention(al) + "||||0 posts|0 followers|1 following|Edit profile",
                text(profile(main), PROFILE));
    }

    @Test
    public void ownProfileFromSideMenuCountsLikesAndComments() throws Exception {
        User al = person("Al"), bea = person("Bea");
        Photo post = PostsTest.post(al, Photo.TEXT, "mine");
        PostsTest.act(bea, al, post, "like-post");
        PostsTest.act(bea, al, post, "comment");
        MainActivity main = logInThroughLauncher(al);
        shown(main, com.alrotia.fragment.HomeFragment.class);
        click(main, R.id.itemUserProfile);
        View row = ((ViewGroup) profile(main).findViewById(R.id.layoutPosts)).getChildAt(0);
        assertEquals("mine|1|1", text(row, R.id.tvComment, R.id.tvLikeNumber, R.id.tvCommentNumber));
    }

    @Test
    public void followButtonSavesAndDeletesTheFollowRow() throws Exception {
        User al = person("Al"), bea = person("Bea"), cy = person("Cy");
        MainActivity main = logInThroughLauncher(al);
        click(main, R.id.itemFindFriends);
        View ff = shown(main, FindFriendsFragment.class);
        type(main, R.id.etKeyword, bea.getDisplayName());
        row(list(ff, R.id.lvUsers, 1), 0).performClick();
        final View p = profile(main);
        assertEquals("0 followers|0 following|Follow", text(p, R.id.tvFollowers, R.id.tvFollowing, R.id.tvProfileAction));

        p.findViewById(R.id.tvProfileAction).performClick();
        waitFor("follow", () -> text(p, R.id.tvProfileAction).equals("Following"));
        assertEquals("1 followers|0 following", text(p, R.id.tvFollowers, R.id.tvFollowing));
        // Cy tries to delete Al's follow row, the error is ignored, and the count confirms that
        // the row survives. Al logs back in before unfollowing.
        as(cy);
        com.alrotia.parsemodel.Activity row = follows(al, bea).getFirst();
        try {
            row.delete();
        } catch (ParseException e) {
        }
        assertEquals(1, follows(al, bea).count());
        as(al);

        p.findViewById(R.id.tvProfileAction).performClick();
        waitFor("unfollow", () -> text(p, R.id.tvProfileAction).equals("Follow"));
        assertEquals("0 followers|0 following", text(p, R.id.tvFollowers, R.id.tvFollowing));
        assertEquals(0, follows(al, bea).count());
    }

    @Test
    public void followerAndFollowingListsOpenProfiles() throws Exception {
        User al = person("Al"), bea = person("Bea"), cy = person("Cy"), dan = person("Dan");
        follow(al, bea);
        follow(cy, bea);
        follow(bea, dan);
        MainActivity main = logInThroughLauncher(al);
        click(main, R.id.itemUserProfile);
        profile(main).findViewById(R.id.tvFollowing).performClick();
        View lv = row(list(shown(main, FollowFragment.class), R.id.lvFollowers, 1), 0);
        assertEquals(bea.getDisplayName() + "|Following", text(lv, R.id.tvUserName, R.id.tvFollowAction));
        lv.performClick();

        profile(main).findViewById(R.id.tvFollowers).performClick();
        ListView followers = list(shown(main, FollowFragment.class), R.id.lvFollowers, 2);
        assertEquals(al.getDisplayName(), text(row(followers, 0), R.id.tvUserName));
        row(followers, 1).performClick();
        assertEquals(cy.getDisplayName(), text(profile(main), R.id.tvUserName));

        main.onBackPressed();
        main.onBackPressed();
        profile(main).findViewById(R.id.tvFollowing).performClick();
        lv = row(list(shown(main, FollowFragment.class), R.id.lvFollowers, 1), 0);
        assertEquals(dan.getDisplayName(), text(lv, R.id.tvUserName));
    }

    @Test
    public void findFriendsSearchesFollowsUnfollowsOpensAndClears() throws Exception {
        // Zed has two photos and "Zed … Two" has none, and Al already follows Two. The search text
        // is the tag uppercased without its first letter, so it must match case-insensitively
        // anywhere in the name and find both users.
        String tag = "Zed " + Long.toString(System.nanoTime(), 36);
        User al = person("Al"), zed = newUser(tag), two = newUser(tag + " Two");
        User z = as(zed);
        for (int i = 0; i < 2; i++) {
            Photo post = new Photo();
            post.setUser(z);
            post.save();
        }
        follow(al, two);
        MainActivity main = logInThroughLauncher(al);
        click(main, R.id.itemFindFriends);
        final View ff = shown(main, FindFriendsFragment.class);
        type(main, R.id.etKeyword, tag.toUpperCase().substring(1));
        final ListView users = list(ff, R.id.lvUsers, 2);
        assertEquals(two.getDisplayName() + "|0 Photos|Following", text(row(users, 0), R.id.tvUserName, R.id.tvPhotos, R.id.tvFollowAction));
        assertEquals(tag + "|2 Photos|Follow", text(row(users, 1), R.id.tvUserName, R.id.tvPhotos, R.id.tvFollowAction));

        row(users, 1).findViewById(R.id.tvFollowAction).performClick();
        waitFor("follow", () -> text(row(users, 1), R.id.tvFollowAction).equals("Following"));
        assertEquals(1, follows(al, zed).count());
        // Al may no longer write that follow row: unfollowing fails, and the row stays Following.
        master("PUT", "classes/Activity/" + follows(al, zed).getFirst().getObjectId(), "{\"ACL\":{\"*\":{\"read\":true}}}");
        row(users, 1).findViewById(R.id.tvFollowAction).performClick();
        waitFor("refused unfollow", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Following", text(row(users, 1), R.id.tvFollowAction));
        row(users, 0).findViewById(R.id.tvFollowAction).performClick();
        waitFor("unfollow", () -> text(row(users, 0), R.id.tvFollowAction).equals("Follow"));
        assertEquals(0, follows(al, two).count());

        row(users, 1).performClick();
        assertEquals(tag, text(profile(main), R.id.tvUserName));
        main.onBackPressed();
        // Clearing the keyword empties the field and brings back the unfiltered list of more than
        // the two users.
        ff.findViewById(R.id.ivClearKeyword).performClick();
        assertEquals("", text(ff, R.id.etKeyword));
        waitFor("all users", () -> users.getCount() > 2);

        // The session ends once the users are found, so the follows query fails: its error shows.
        type(main, R.id.etKeyword, tag);
        // Runs the main-looper tasks due within half a second. The loop then sleeps while the
        // looper stays idle, until background work posts a new task. Only after that is the
        // session revoked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        revoke();
        waitFor("error", () -> "Invalid session token".equals(latestToast()) && users.getCount() == 0);
    }

    @Test
    public void activityTabListsNewFollowersOrWarnsToFindFriends() throws Exception {
        MainActivity main = logInThroughLauncher(person("Dee"));
        click(main, R.id.tabActivity);
        final View warning = shown(main, ActivityFragment.class).findViewById(R.id.layoutWarning);
        waitFor("warning", () -> warning.getVisibility() == View.VISIBLE);
        warning.performClick();
        shown(main, FindFriendsFragment.class);

        ParseUser.logOut();
        User bea = person("Bea"), al = person("Al"), cy = person("Cy");
        follow(al, bea);
        follow(cy, bea);
        main = logInThroughLauncher(bea);
        click(main, R.id.tabActivity);
        ListView rows = list(shown(main, ActivityFragment.class), R.id.lvActivity, 2);
        TextView first = (TextView) row(rows, 0).findViewById(R.id.tvComment);
        assertTrue(Html.toHtml((Spanned) first.getText()).contains("<b>" + cy.getDisplayName() + "</b> started following you"));
        assertEquals(al.getDisplayName() + " started following you", text(row(rows, 1), R.id.tvComment));
        assertTrue(text(row(rows, 1), R.id.tvWhen).matches(".*(now|ago)"));
        row(rows, 0).performClick();
        assertEquals(cy.getDisplayName(), text(profile(main), R.id.tvUserName));
    }

    @Test
    public void activityRowOfADeletedFollowerShowsNoOtherUser() throws Exception {
        User bea = person("Bea"), al = person("Al"), gone = person("Gone");
        follow(al, bea);
        follow(gone, bea);
        as(gone).delete();
        ParseUser.logOut();
        MainActivity main = logInThroughLauncher(bea);
        click(main, R.id.tabActivity);
        ListView rows = list(shown(main, ActivityFragment.class), R.id.lvActivity, 2);
        // Al's row is recycled for the deleted follower's, whose sender cannot be loaded.
        View row = rows.getAdapter().getView(0, row(rows, 1), rows);
        // Lets the row's load callback run before the texts are read; they must be empty, and the
        // click must stay on the Activity tab.
        idle();
        assertEquals("", text(row, R.id.tvComment, R.id.tvWhen));
        row.performClick();
        idle();
        assertTrue(top(main) instanceof ActivityFragment);
    }

    /**
     * The action button on one's own profile reads "Edit profile" and starts `MyProfileActivity`.
     */
    static MyProfileActivity editProfile(MainActivity main) throws Exception {
        click(main, R.id.itemUserProfile);
        profile(main).findViewById(R.id.tvProfileAction).performClick();
        return startedBy(main, MyProfileActivity.class);
    }

    /**
     * Types birthday text into the field and then opens the date dialog, whose initial date
     * depends on that text.
     */
    static DatePicker picker(Activity a, String birthday) {
        type(a, R.id.tvBirthday, birthday);
        click(a, R.id.tvBirthday);
        return ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
    }

    /**
     * Clicks the first view whose text matches "Save". It fails with an index error if no view
     * matches.
     */
    static void save(Activity a) {
        ArrayList<View> views = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(views, "Save", View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    /**
     * Clicks one item of the latest list dialog, using a freshly built row, and idles so the
     * choice is applied.
     */
    static void choose(int item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(row(items, item), item, item);
        idle();
    }

    @Test
    public void editMyProfileSavesUserThenPrivateSensitiveData() throws Exception {
        User al = person("Al"), cy = person("Cy");
        MainActivity main = logInThroughLauncher(al);
        final MyProfileActivity edit = editProfile(main);
        assertEquals(al.getDisplayName() + "|" + mention(al) + "|" + al.getEmail(),
                text(edit.getWindow().getDecorView(), R.id.etName, R.id.etMention, R.id.etEmail));

        click(edit, R.id.tvGender);
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        choose(1);
        assertEquals("female", text(edit, R.id.tvGender));

        DatePicker d = picker(edit, "07-03-1995");
        assertEquals("1995 2 7", d.getYear() + " " + d.getMonth() + " " + d.getDayOfMonth());
        d = picker(edit, "1995");
        assertEquals("1990 1 1", d.getYear() + " " + d.getMonth() + " " + d.getDayOfMonth());
        d = picker(edit, "");
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + " " + now.get(Calendar.MONTH) + " " + now.get(Calendar.DAY_OF_MONTH),
                d.getYear() + " " + d.getMonth() + " " + d.getDayOfMonth());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2001, 0, 5);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05-01-2001", text(edit, R.id.tvBirthday));

        String m = "m" + Long.toString(System.nanoTime(), 36);
        type(edit, R.id.etName, "Al Renamed");
        type(edit, R.id.etMention, "@" + m);
        type(edit, R.id.etBio, "Bio");
        save(edit);
        waitFor("save", () -> edit.isFinishing());
        User saved = ParseQuery.getQuery(User.class).get(al.getObjectId());
        // Saving must update the user's name, its lowercased copy, the mention without "@", and
        // the bio, while the username stays the email. Gender, birthday and email go to a separate
        // `SensitiveData` record.
        assertEquals("Al Renamed|al renamed|" + m + "|Bio|" + al.getEmail(), saved.getDisplayName() + "|"
                + saved.getString("displayName_lower") + "|" + saved.getString("usernameFix") + "|" + saved.getBio() + "|" + saved.getUsername());
        SensitiveData data = ParseQuery.getQuery(SensitiveData.class).whereEqualTo("user", al).getFirst();
        assertEquals("female|05-01-2001|" + al.getEmail(), data.getGender() + "|" + data.getBirthday() + "|" + data.getEmail());

        final MyProfileActivity again = editProfile(main);
        waitFor("reload", () -> text(again, R.id.tvBirthday).equals("05-01-2001"));
        assertEquals("female", text(again, R.id.tvGender));
        // Another user's email is refused with an "Account already exists" toast and the screen
        // stays open. A mention of "m…@x" is saved as "m…x" with the "@" removed. The second save
        // updates the one record rather than adding another.
        type(again, R.id.etEmail, cy.getEmail());
        save(again);
        waitFor("error", () -> latestToast() != null);
        assertTrue(latestToast(), latestToast().startsWith("Account already exists"));
        assertFalse(again.isFinishing());
        type(again, R.id.etEmail, al.getEmail());
        type(again, R.id.etMention, m + "@x");
        save(again);
        waitFor("save", () -> again.isFinishing());
        assertEquals(m + "x", ParseQuery.getQuery(User.class).get(al.getObjectId()).getString("usernameFix"));
        assertEquals(1, ParseQuery.getQuery(SensitiveData.class).whereEqualTo("user", al).count());

        // The record is deleted meanwhile (say, from another device): its save fails and is shown.
        final MyProfileActivity third = editProfile(main);
        waitFor("reload", () -> text(third, R.id.tvBirthday).equals("05-01-2001"));
        ParseQuery.getQuery(SensitiveData.class).whereEqualTo("user", al).getFirst().delete();
        ShadowToast.reset();
        save(third);
        waitFor("error", () -> latestToast() != null);
        assertFalse(third.isFinishing());
        as(cy);
        // The count runs while logged in as Cy and must be zero after the failed save.
        assertEquals(0, ParseQuery.getQuery(SensitiveData.class).whereEqualTo("user", al).count());
    }

    /**
     * Encodes a blank square bitmap of `size` pixels as PNG bytes. The content is irrelevant,
     * since only the width is checked later.
     */
    static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Plays the camera or crop screen: writes the picture where the intent asks for it. */
    static void answer(Activity a, int size) throws Exception {
        // The picture is written to the app cache's "photos" folder under the last segment of the
        // output URI. The result carries no data intent.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream file = new FileOutputStream(new File(a.getCacheDir(), "photos/" + out.getLastPathSegment()));
        file.write(png(size));
        file.close();
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /**
     * Waits until the view holds a bitmap whose width is `size`.
     */
    static void shows(final ImageView view, final int size) throws Exception {
        waitFor("picture", () -> {
            Drawable d = view.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == size;
        });
    }

    @Test
    public void headerAndProfilePhotosAreTakenShownAndSavedOnTheUser() throws Exception {
        MainActivity main = logInThroughLauncher(person("Al"));
        final MyProfileActivity edit = editProfile(main);
        final User me = (User) ParseUser.getCurrentUser();

        click(edit, R.id.layoutHeaderPhoto);
        choose(1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png(20)));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        shows((ImageView) edit.findViewById(R.id.ivHeaderPicture), 20);
        waitFor("header saved", () -> me.getHeaderPictureUrl() != null && !me.isDirty());

        // Registers a fake crop activity for the crop action on images, so a crop intent can be
        // resolved.
        ComponentName crop = new ComponentName("com.example.gallery", "Crop");
        shadowOf(edit.getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(edit.getPackageManager()).addIntentFilterForActivity(crop, filter);
        click(edit, R.id.layoutProfilePhoto);
        assertEquals("Take a photo", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        choose(0);
        // The first answer plays the camera with a 40-pixel picture and the second plays the crop
        // with 30 pixels. The profile photo must show the 30-pixel cropped one.
        answer(edit, 40);
        answer(edit, 30);
        shows((ImageView) edit.findViewById(R.id.ivProfilePhoto), 30);
        waitFor("photo saved", () -> me.getProfileSmallPictureUrl() != null && !me.isDirty());

        User saved = ParseQuery.getQuery(User.class).get(me.getObjectId());
        assertNotNull(saved.getHeaderPictureUrl());
        // The stored small and medium profile picture URLs must be equal, and the header must
        // reappear on the profile screen at 20 pixels.
        assertEquals(saved.getProfileSmallPictureUrl(), saved.getProfileMediumPictureUrl());
        click(main, R.id.itemUserProfile);
        View p = profile(main);
        shows((ImageView) p.findViewById(R.id.ivHeaderImage), 20);
    }
}
