/*
 * Drives the meeting tab end to end against the Parse backend through Robolectric. Each test first
 * creates meetings as their owners, placed a given number of miles north of a random test
 * location. It fakes the device's last known location at that spot, logs in through the launcher
 * and opens the tab. It then clicks views, answers dialogs and activity results, and checks
 * toasts, the listed rows and the stored `Meeting` objects. The random position and `tag` are per
 * test instance. Every title gets the tag as a suffix, and `rows` keeps only tagged titles, so
 * meetings from other runs stay out of the assertions.
 */
package com.alrotia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrotia.activity.ChatActivity;
import com.alrotia.activity.MainActivity;
import com.alrotia.fragment.meeting.AddMeetingFragment;
import com.alrotia.fragment.meeting.MeetingDetailsFragment;
import com.alrotia.fragment.meeting.MeetingEditFragment;
import com.alrotia.fragment.meeting.MeetingFragment;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.User;
import com.alrotia.quickblox.activity.OpponentsActivity;
import com.alrotia.util.DateTimeUtils;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.parse.ParseACL;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeetingTest extends TestSupport {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000;
    /**
     * Degrees of latitude per mile, at roughly 69 miles per degree. `milesNorth * MILE` turns a
     * distance into a latitude offset; 0.5 miles adds about 0.00724 degrees.
     */
    private static final double MILE = 1 / 69.05;
    private final Random random = new Random();
    /**
     * Latitude falls in [-50, 50) and longitude in [-170, 170), so offsets of a few miles stay
     * well inside valid coordinates.
     */
    private final double lat = random.nextDouble() * 100 - 50, lon = random.nextDouble() * 340 - 170;
    /**
     * A base-36 nanosecond stamp, appended to every title this instance creates so that `rows` can
     * find this test's meetings.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);

    /**
     * Logs in as the owner so the save is made by that user, then logs out so the test continues
     * with no session. The ACL grants public read and write, which lets other test users add
     * themselves to `member` and lets the join tests save.
     */
    private Meeting meeting(User owner, String title, double milesNorth, int limit, User... members) throws Exception {
        ParseUser.logIn(owner.getEmail(), PASSWORD);
        ParseACL acl = new ParseACL(owner);
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        Meeting m = new Meeting();
        m.setUser(owner);
        m.setTitle(title + tag);
        m.setDescription("About " + title);
        m.setPlace(title + " Street");
        m.setLocation(new ParseGeoPoint(lat + milesNorth * MILE, lon));
        m.setLimit(limit);
        // A title of "Ended" ends one hour ago and started three hours ago. Any other title starts
        // in one hour and ends in three.
        long end = System.currentTimeMillis() + (title.equals("Ended") ? -HOUR : 3 * HOUR);
        m.setStartTime(new Date(end - 2 * HOUR));
        m.setEndTime(new Date(end));
        m.setMember(new ArrayList<>(Arrays.asList(members)));
        m.setACL(acl);
        m.save();
        ParseUser.logOut();
        return m;
    }

    private void locate() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static MainActivity meetingTab(User me) throws Exception {
        MainActivity main = logInThroughLauncher(me);
        click(main, R.id.tabMeeting);
        loaded(main);
        return main;
    }

    private static void loaded(final MainActivity main) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("meetings", () -> find(top(main), R.id.layoutLoading).getVisibility() == View.GONE);
    }

    /**
     * Builds each adapter row fresh, with no recycled view, and keeps only tagged titles with the
     * tag stripped. The `TreeMap` sorts them, so `shown` lists titles alphabetically rather than
     * in list order. A repeated title keeps only its last row.
     */
    private Map<String, View> rows(MainActivity main) {
        ListView lv = (ListView) find(top(main), R.id.lvMeeting);
        Map<String, View> rows = new TreeMap<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            String t = ((TextView) row.findViewById(R.id.tvMeetingTitle)).getText().toString();
            if (t.endsWith(tag)) rows.put(t.substring(0, t.length() - tag.length()), row);
        }
        return rows;
    }

    private List<String> shown(MainActivity main) {
        return new ArrayList<>(rows(main).keySet());
    }

    /**
     * Clicking a row starts a fragment change. Idling the main looper lets it run before the top
     * fragment is read.
     */
    private Fragment open(MainActivity main, String title) {
        rows(main).get(title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return top(main);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) find(f, id)).getText().toString();
    }

    private static void type(Fragment f, int id, String text) {
        ((TextView) find(f, id)).setText(text);
    }

    private static void tap(Fragment f, int id, String toast) {
        find(f, id).performClick();
        assertEquals(toast, latestToast());
    }

    /**
     * Clicking the field opens a date dialog, and confirming it opens a time dialog. So the second
     * `getLatestDialog` must run only after the first confirmation and its idle. Only year, month,
     * day, hour and minute are entered, so seconds and milliseconds of `c` are not reproduced.
     */
    private static void pick(View field, Calendar c) {
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the place picker: it answers the activity started for a result with an address and a
     * position `milesNorth` miles north of the test location.
     */
    private void pickPlace(MainActivity main, Fragment f, String address, double milesNorth) {
        find(f, R.id.ivLocationPicker).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_ADDRESS, address)
                .putExtra(PlacePicker.EXTRA_LATITUDE, lat + milesNorth * MILE)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, lon));
    }

    /**
     * Refetches the meeting from the backend so that assertions see saved state, not the local
     * object.
     */
    private static Meeting stored(Meeting m) throws Exception {
        return ParseQuery.getQuery(Meeting.class).get(m.getObjectId());
    }

    /**
     * Uses the most recent dialog closing as the sign that the save has finished.
     */
    private static void waitSaved() throws Exception {
        waitFor("save", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nearbyMeetingsFollowTheSeekBarAndOpenEditOrDetails() throws Exception {
        User me = newUser("Ann Near"), bob = newUser("Bob Near");
        meeting(me, "Mine", 0.2, 5);
        meeting(bob, "Near", 0.5, 5);
        meeting(bob, "Ended", 0.5, 5);
        meeting(bob, "Far", 2.5, 5);
        locate();
        MainActivity main = meetingTab(me);
        assertEquals(Arrays.asList("Mine", "Near"), shown(main));
        ((SeekBar) find(top(main), R.id.sbDistance)).setProgress(2);
        loaded(main);
        assertEquals(Arrays.asList("Far", "Mine", "Near"), shown(main));
        assertTrue(open(main, "Mine") instanceof MeetingEditFragment);
        main.onBackPressed();
        loaded(main);
        assertEquals(Arrays.asList("Far", "Mine", "Near"), shown(main));
        assertTrue(open(main, "Near") instanceof MeetingDetailsFragment);
        // Leaving the tab before its delayed query runs does not crash the app.
        click(main, R.id.tabMeeting);
        click(main, R.id.tabChat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void withoutLocationMeetingsAskForItAndSaySo() throws Exception {
        User me = newUser("Ann Lost");
        meeting(me, "Lost", 0.2, 5);
        MainActivity main = meetingTab(me);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Can't get your location, please turn on your location service.", latestToast());
        assertEquals(Collections.emptyList(), shown(main));
        locate();
        ((SeekBar) find(top(main), R.id.sbDistance)).setProgress(1);
        loaded(main);
        assertEquals(Arrays.asList("Lost"), shown(main));
    }

    @Test
    public void addMeetingChecksInOrderThenSavesAndGoesBack() throws Exception {
        User me = newUser("Ann Add");
        locate();
        final MainActivity main = meetingTab(me);
        find(top(main), R.id.ivPost).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment add = top(main);
        assertTrue(add instanceof AddMeetingFragment);
        tap(add, R.id.tvSave, "Please enter a title.");
        type(add, R.id.etTitle, "Picnic" + tag);
        tap(add, R.id.tvSave, "Please set members limit.");
        type(add, R.id.etMembers, "1");
        tap(add, R.id.tvSave, "Please set members limit.");
        type(add, R.id.etMembers, "2");
        tap(add, R.id.tvSave, "Please select a valid time frame.");
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        // Hours since the epoch plus 24 gives the top of the current hour one day later. At 10:37
        // UTC, for example, start is 10:00 UTC the next day. Whole hours survive the minute-level
        // pickers exactly, so the stored times can be compared with `equals`.
        start.setTimeInMillis((System.currentTimeMillis() / HOUR + 24) * HOUR);
        end.setTimeInMillis(start.getTimeInMillis() + 2 * HOUR);
        // Start and end are deliberately swapped here so that the time-frame check rejects them
        // before the correct order is picked.
        pick(find(add, R.id.tvStartTime), end);
        pick(find(add, R.id.tvEndTime), start);
        tap(add, R.id.tvSave, "Please select a valid time frame.");
        pick(find(add, R.id.tvStartTime), start);
        pick(find(add, R.id.tvEndTime), end);
        assertEquals("Start: " + DateTimeUtils.convertDateTime(start.getTime()), text(add, R.id.tvStartTime));
        tap(add, R.id.tvSave, "Please select a meeting location.");
        pickPlace(main, add, "1 Pine Road", 0.3);
        assertEquals("1 Pine Road", text(add, R.id.tvLocation));
        tap(add, R.id.tvSave, "Please input meeting description.");
        type(add, R.id.etDescription, "Bring food");
        find(add, R.id.tvSave).performClick();
        waitFor("saved", () -> top(main) instanceof MeetingFragment);
        loaded(main);
        assertEquals("New Meeting is successfully saved.", latestToast());
        assertEquals(Arrays.asList("Picnic"), shown(main));

        // Checks each field as stored: the owner, the limit and times, the picked place and
        // coordinates, an empty member list and a public read-write ACL.
        Meeting m = ParseQuery.getQuery(Meeting.class).whereEqualTo("title", "Picnic" + tag).getFirst();
        assertEquals(me.getObjectId(), m.getUser().getObjectId());
        assertEquals(2, m.getLimit());
        assertEquals(start.getTime(), m.getStartTime());
        assertEquals(end.getTime(), m.getEndTime());
        assertEquals("1 Pine Road", m.getPlace());
        assertEquals(lat + 0.3 * MILE, m.getLocation().getLatitude(), 1e-9);
        assertEquals(lon, m.getLocation().getLongitude(), 1e-9);
        assertEquals("Bring food", m.getDescription());
        assertEquals(Collections.emptyList(), m.getMember());
        assertTrue(m.getACL().getPublicReadAccess() && m.getACL().getPublicWriteAccess());
    }

    @Test
    public void detailsShowTheMeetingAndJoinThenLeave() throws Exception {
        User me = newUser("Ann Join"), carl = newUser("Carl Join");
        Meeting talk = meeting(newUser("Bob Host"), "Talk", 0.4, 2, carl);
        locate();
        MainActivity main = meetingTab(me);
        final Fragment details = open(main, "Talk");
        waitFor("details", () -> text(details, R.id.tvConnected).equals("1"));
        assertEquals("Bob Host", text(details, R.id.tvUserName));
        assertEquals("Talk" + tag, text(details, R.id.tvMeetingTitle));
        assertEquals(DateTimeUtils.convertDateTime(talk.getStartTime()) + " - "
                + DateTimeUtils.convertDateTime(talk.getEndTime()), text(details, R.id.tvTime));
        assertEquals("Talk Street", text(details, R.id.tvMeetingPlace));
        assertEquals("About Talk", text(details, R.id.tvMeetingDescription));
        assertEquals("2", text(details, R.id.tvMembers));
        assertEquals(1, ((GridView) find(details, R.id.gvMembers)).getAdapter().getCount());
        assertEquals(View.GONE, find(details, R.id.layoutChat).getVisibility());

        find(details, R.id.ivJoin).performClick();
        waitSaved();
        assertEquals("2", text(details, R.id.tvConnected));
        assertEquals(2, ((GridView) find(details, R.id.gvMembers)).getAdapter().getCount());
        assertEquals(View.VISIBLE, find(details, R.id.layoutChat).getVisibility());
        assertEquals(Arrays.asList(carl, me), stored(talk).getMember());

        find(details, R.id.ivJoin).performClick();
        waitSaved();
        assertEquals("1", text(details, R.id.tvConnected));
        assertEquals(View.GONE, find(details, R.id.layoutChat).getVisibility());
        assertEquals(Arrays.asList(carl), stored(talk).getMember());

        // Deleted meanwhile (master key): the join fails, is undone and says so.
        master("DELETE", "classes/Meeting/" + talk.getObjectId(), null);
        find(details, R.id.ivJoin).performClick();
        waitSaved();
        assertEquals("Save Error", latestToast());
        assertEquals("1", text(details, R.id.tvConnected));
        assertEquals(View.GONE, find(details, R.id.layoutChat).getVisibility());
    }

    @Test
    public void joiningAFullMeetingIsRefused() throws Exception {
        User me = newUser("Ann Late");
        Meeting full = meeting(newUser("Bob Full"), "Full", 0.4, 2, newUser("Carl Full"), newUser("Dave Full"));
        locate();
        MainActivity main = meetingTab(me);
        final Fragment details = open(main, "Full");
        waitFor("details", () -> text(details, R.id.tvConnected).equals("2"));
        tap(details, R.id.ivJoin, "Already Full!");
        waitSaved();
        assertEquals("2", text(details, R.id.tvConnected));
        assertEquals(View.GONE, find(details, R.id.layoutChat).getVisibility());
        assertEquals(2, stored(full).getMember().size());
    }

    @Test
    public void editOwnMeetingWithANewPlaceThenDeleteIt() throws Exception {
        User me = newUser("Ann Edit");
        Meeting plan = meeting(me, "Plan", 0.4, 4);
        locate();
        MainActivity main = meetingTab(me);
        final Fragment edit = open(main, "Plan");
        waitFor("loaded", () -> text(edit, R.id.etTitle).equals("Plan" + tag));
        assertEquals("About Plan", text(edit, R.id.etDescription));
        assertEquals("Plan Street", text(edit, R.id.tvLocation));
        assertEquals("4", text(edit, R.id.tvMembers));
        assertEquals("Start: " + DateTimeUtils.convertDateTime(plan.getStartTime()), text(edit, R.id.tvStartTime));
        type(edit, R.id.etTitle, "");
        tap(edit, R.id.ivUpdate, "Please enter a title.");
        type(edit, R.id.etTitle, "Plan B" + tag);
        pickPlace(main, edit, "2 Oak Lane", 0.6);
        assertEquals("2 Oak Lane", text(edit, R.id.tvLocation));
        find(edit, R.id.ivUpdate).performClick();
        waitFor("updated", () -> top(main) instanceof MeetingFragment);
        loaded(main);
        assertEquals(Arrays.asList("Plan B"), shown(main));
        Meeting m = stored(plan);
        assertEquals("2 Oak Lane", m.getPlace());
        assertEquals(lat + 0.6 * MILE, m.getLocation().getLatitude(), 1e-9);

        final Fragment again = open(main, "Plan B");
        waitFor("loaded", () -> text(again, R.id.etTitle).equals("Plan B" + tag));
        find(again, R.id.ivDelete).performClick();
        waitFor("deleted", () -> top(main) instanceof MeetingFragment);
        loaded(main);
        assertEquals(Collections.emptyList(), shown(main));
        assertEquals(0, ParseQuery.getQuery(Meeting.class).whereEqualTo("objectId", plan.getObjectId()).count());
    }

    /**
     * Sets the QuickBlox user id while logged in as that user, so the save is made by its own
     * session, and logs out again.
     */
    private static User withQuickBloxId(User user, int id) throws Exception {
        ParseUser.logIn(user.getEmail(), PASSWORD);
        user.put(User.FIELD_QB_USERID, id);
        user.save();
        ParseUser.logOut();
        return user;
    }

    @Test
    public void meetingChatAndVideoIconsReachTheOtherMembers() throws Exception {
        User me = newUser("Ann Call");
        User carl = withQuickBloxId(newUser("Carl Call"), 4321), dave = withQuickBloxId(newUser("Dave Call"), 8765);
        meeting(me, "Alone", 0.4, 4);
        meeting(newUser("Bob Call"), "Group", 0.4, 4, carl, dave, me);
        locate();
        final MainActivity main = meetingTab(me);
        final Fragment alone = open(main, "Alone");
        waitFor("loaded", () -> text(alone, R.id.etTitle).equals("Alone" + tag));
        tap(alone, R.id.ivChatting, main.getString(R.string.no_members));
        // Both taps raise the same text. Clearing the toasts makes the second check prove that the
        // video tap raised its own toast.
        ShadowToast.reset();
        tap(alone, R.id.ivVideoCall, main.getString(R.string.no_members));
        main.onBackPressed();
        loaded(main);

        final Fragment group = open(main, "Group");
        waitFor("details", () -> text(group, R.id.tvConnected).equals("3"));
        assertEquals(View.VISIBLE, find(group, R.id.layoutChat).getVisibility());
        find(group, R.id.ivVideoCall).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(OpponentsActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(Arrays.asList(4321, 8765), call.getSerializableExtra("opponents_list"));
        find(group, R.id.ivChatting).performClick();
        waitFor("chat", () -> shadowOf(main).peekNextStartedActivity() != null);
        ChatActivity chat = startedBy(main, ChatActivity.class);
        assertEquals("Carl Call & Dave Call & Ann Call", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void storedDatesReadBackEqualInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            Date date = new Date(1234567890123L);
            String text = DateTimeUtils.convertDateToString(date);
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals(date, DateTimeUtils.convertStringToDate(text));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertNull(DateTimeUtils.convertStringToDate("soon"));
        assertNull(DateTimeUtils.convertStringToDate(null));
        assertEquals("", DateTimeUtils.convertDateTime(null));
    }
}
