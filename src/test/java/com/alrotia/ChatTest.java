/*
 * Robolectric tests of chat: the contact picker on the chat tab, the Conversation rows it creates
 * or reuses in the Firebase database, sending and deleting messages, the live history list, and
 * media messages that open the viewer. Contacts come from Parse follow Activities. A
 * conversation's groupId is the members' object ids sorted and joined, and each member gets a
 * Conversation row of their own under a recentId key. The tests check the screens and also read
 * those rows straight from the database through a single-value listener. The tall h1200dp screen
 * keeps every row a test reads laid out as a child view, which row() relies on.
 */
package com.alrotia;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotia.activity.ChatActivity;
import com.alrotia.activity.ContentsViewActivity;
import com.alrotia.activity.MainActivity;
import com.alrotia.fbmodel.Conversation;
import com.alrotia.fbmodel.FBCommon;
import com.alrotia.fbmodel.MessageItem;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.fragment.chat.ChatFragment;
import com.alrotia.fragment.chat.SelectContactsFragmentForChat;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1200dp")
public class ChatTest extends TestSupport {

    /**
     * Unlike a private save, the ACL gives public read and owner write, so the other user's
     * queries can also see this follow. A follow in either direction makes the two users contacts,
     * and mia lists bob only once though each follows the other.
     */
    private static void follow(User from, User to) throws Exception {
        ParseUser.logIn(from.getEmail(), PASSWORD);
        Activity follow = new Activity();
        follow.setFromUser(from);
        follow.setToUser(to);
        follow.setType(Activity.FOLLOW);
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        follow.setACL(acl);
        follow.save();
        ParseUser.logOut();
    }

    private static ListView chatTab(MainActivity main) throws Exception {
        click(main, R.id.tabChat);
        // The wait ends only when ChatFragment is on top and its view exists, so finding the list
        // cannot hit a null view.
        waitFor("chat tab", () -> top(main) instanceof ChatFragment && top(main).getView() != null);
        return (ListView) find(top(main), R.id.lvChatHistory);
    }

    /** Opens the contact picker from the chat tab and taps the rows at the given positions. */
    private static ListView pick(MainActivity main, int count, int... rows) throws Exception {
        BaseFragment chat = top(main);
        find(chat, R.id.ivChatting).performClick();
        waitFor("picker", () -> top(main) instanceof SelectContactsFragmentForChat && top(main).getView() != null);
        ListView list = (ListView) find(top(main), R.id.lvUsers);
        // Contacts load asynchronously, so the expected count is awaited before any row is tapped.
        waitFor("contacts", () -> list.getCount() == count);
        for (int row : rows) {
            row(list, row).performClick();
        }
        return list;
    }

    private static void loaded(MainActivity main) throws Exception {
        View loading = find(top(main), R.id.layoutLoading);
        // The loading view must still be visible when this is called. Calling it after the reload
        // has finished fails here rather than passing unnoticed.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor("reload", () -> loading.getVisibility() == View.GONE);
    }

    private static ChatActivity done(MainActivity main) throws Exception {
        find(top(main), R.id.tvDone).performClick();
        // The activity start comes from an async lookup, so it is awaited before startedBy reads
        // it. The picker is then expected to pop back to ChatFragment, so the next pick starts
        // from the chat tab.
        waitFor("chat screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        ChatActivity chat = startedBy(main, ChatActivity.class);
        waitFor("picker closed", () -> top(main) instanceof ChatFragment);
        return chat;
    }

    /** The row view the screen shows at position i, after the pending layout. */
    private static View row(ListView list, int i) throws Exception {
        // Only a list with no pending layout has children that match the adapter. getChildAt is
        // indexed from the first visible position, so rows off screen cannot be read.
        waitFor("layout", () -> !list.isLayoutRequested());
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static String rowText(ListView list, int i, int id) throws Exception {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    /**
     * Reads every row through row(), so all rows must be on screen at once.
     */
    private static List<String> texts(ListView list, int id) throws Exception {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            result.add(rowText(list, i, id));
        }
        return result;
    }

    private static ListView messages(ChatActivity chat, int count) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.lvMessages);
        waitFor(count + " messages", () -> list.getCount() == count);
        return list;
    }

    private static void send(ChatActivity chat, String text) {
        type(chat, R.id.etMessage, text);
        click(chat, R.id.ivSend);
    }

    private static boolean mine(View row) {
        // Rows the current user sent are laid out right and top, and rows from others are not, as
        // the tests assert on both sides.
        return ((LinearLayout) row).getGravity() == (Gravity.RIGHT | Gravity.TOP);
    }

    /** The Conversation rows whose field equals the value, read from the database. */
    private static List<Conversation> rows(String field, String value) throws Exception {
        List<Conversation> result = new ArrayList<>();
        // Array and flag give the listener somewhere to write, since the lambda and anonymous
        // class only capture effectively final locals.
        boolean[] read = {false};
        FBCommon.getDBReference().child("Conversations").orderByChild(field).equalTo(value)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        for (DataSnapshot ds : snapshot.getChildren()) {
                            result.add(ds.getValue(Conversation.class));
                        }
                        read[0] = true;
                    }

                    // A cancelled read never sets the flag, so the wait for rows does not succeed.
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        waitFor("rows", () -> read[0]);
        return result;
    }

    private static Conversation rowOf(String groupId, User user) throws Exception {
        for (Conversation c : rows("groupId", groupId)) {
            // Returns the given user's own row in the group, or null if that user has none.
            if (c.userId.equals(user.getObjectId())) {
                return c;
            }
        }
        return null;
    }

    private static String pair(User a, User b) {
        String x = a.getObjectId();
        String y = b.getObjectId();
        // The lower id by String.compareTo comes first, so the ids "b2" and "a1" give "a1b2"
        // whichever user is passed first.
        return x.compareTo(y) < 0 ? x + y : y + x;
    }

    @Test
    public void startChatPicksContactsOnceSortedAndCreatesOrReusesConversations() throws Exception {
        User mia = newUser("Mia Chen");
        User bob = newUser("bob Ray");
        User amy = newUser("Amy Lee");
        User zed = newUser("Zed Cole");
        follow(mia, bob);
        follow(bob, mia);
        follow(mia, amy);
        follow(zed, mia);

        MainActivity main = logInThroughLauncher(mia);
        chatTab(main);
        ListView list = pick(main, 3);
        // Sorting is by character code, not by ignoring case: 'Z' (90) comes before 'b' (98), so
        // "Zed Cole" sits before "bob Ray".
        assertEquals(Arrays.asList("Amy Lee", "Zed Cole", "bob Ray"), texts(list, R.id.tvUserName));
        // Amy is tapped before the search, but the chat that opens below includes only bob, so
        // this pick does not survive the reload.
        row(list, 0).performClick();
        EditText keyword = (EditText) find(top(main), R.id.etKeyword);
        // "Bob" finds "bob Ray", so the search ignores case. The found row shows no check because
        // bob has not been picked yet.
        keyword.setText("Bob");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        loaded(main);
        assertEquals(Arrays.asList("bob Ray"), texts(list, R.id.tvUserName));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ivCheck).getVisibility());
        find(top(main), R.id.ivClearKeyword).performClick();
        assertEquals("", keyword.getText().toString());
        loaded(main);
        assertEquals(Arrays.asList("Amy Lee", "Zed Cole", "bob Ray"), texts(list, R.id.tvUserName));

        // Each tap toggles the check, so three taps leave bob picked.
        row(list, 2).performClick();
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.ivCheck).getVisibility());
        row(list, 2).performClick();
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.ivCheck).getVisibility());
        row(list, 2).performClick();
        ChatActivity chat = done(main);
        assertEquals("bob Ray", text(chat, R.id.tvTitle));
        String groupId = pair(mia, bob);
        assertEquals(2, rows("groupId", groupId).size());
        // Each member's row is described by the other member's name.
        assertEquals("bob Ray", rowOf(groupId, mia).description);
        assertEquals("Mia Chen", rowOf(groupId, bob).description);
        String recentId = rowOf(groupId, mia).recentId;

        // Picking bob again reuses the pair's conversation: still two rows, with mia's recentId
        // unchanged.
        pick(main, 3, 2);
        chat = done(main);
        assertEquals("bob Ray", text(chat, R.id.tvTitle));
        assertEquals(2, rows("groupId", groupId).size());
        assertEquals(recentId, rowOf(groupId, mia).recentId);

        pick(main, 3, 0, 1);
        chat = done(main);
        // Group titles list the picked contacts in list order, then the current user, joined with
        // " & ". Every member's row gets that same description.
        String names = "Amy Lee & Zed Cole & Mia Chen";
        assertEquals(names, text(chat, R.id.tvTitle));
        List<String> ids = Arrays.asList(mia.getObjectId(), amy.getObjectId(), zed.getObjectId());
        Collections.sort(ids);
        // The group's id is all three object ids, sorted and then joined.
        List<Conversation> group = rows("groupId", String.join("", ids));
        assertEquals(3, group.size());
        for (Conversation c : group) {
            assertEquals(names, c.description);
        }
    }

    @Test
    public void screenGoneBeforeTheConversationIsReadyOpensNoChat() throws Exception {
        User ann = newUser("Ann Turn"), ben = newUser("Ben Stay");
        follow(ann, ben);
        MainActivity main = logInThroughLauncher(ann);
        chatTab(main);
        pick(main, 1, 0);
        // Done starts the lookups that open the chat, and the recreate below replaces the screen
        // before they answer.
        find(top(main), R.id.tvDone).performClick();
        // Turning the phone makes a new screen before the lookups answer.
        main.recreate();
        // The conversation rows are still written. The check that follows needs only that no start
        // recorded on the old screen is a ChatActivity.
        waitFor("rows", () -> rows("groupId", pair(ann, ben)).size() == 2);
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            // A ComponentName prints as "ComponentInfo{package/class}", so the closing brace marks
            // the end of the class name.
            assertFalse(String.valueOf(started.getComponent()).endsWith("ChatActivity}"));
        }
    }

    @Test
    public void whatOneSendsTheOthersListAndChatShow() throws Exception {
        User ann = newUser("Ann Send");
        User ben = newUser("Ben Read");
        follow(ben, ann);

        MainActivity main = logInThroughLauncher(ann);
        chatTab(main);
        pick(main, 1, 0);
        ChatActivity chatA = done(main);
        String groupId = pair(ann, ben);
        // A message of only spaces is not sent: after "oops" the list holds one message.
        send(chatA, "   ");
        send(chatA, "oops");
        ListView listA = messages(chatA, 1);
        assertTrue(mine(row(listA, 0)));
        // Long-pressing one's own message shows a dialog, and its positive button removes the
        // message.
        row(listA, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        messages(chatA, 0);
        send(chatA, "Hello Ben");
        messages(chatA, 1);
        waitFor("ben's row", () -> "Hello Ben".equals(rowOf(groupId, ben).lastMessage));
        // The counter is 2 after two sends, although "oops" was deleted, so deleting does not
        // lower it.
        assertEquals(2, rowOf(groupId, ben).counter);
        assertEquals(ann.getObjectId(), rowOf(groupId, ben).lastUser);

        ParseUser.logOut();
        MainActivity mainB = logInThroughLauncher(ben);
        ListView history = chatTab(mainB);
        waitFor("ben's list", () -> history.getCount() == 1);
        assertEquals("Ann Send", rowText(history, 0, R.id.tvDescription));
        assertEquals("Hello Ben", rowText(history, 0, R.id.tvLastMessage));
        shadowOf(history).performItemClick(0);
        ChatActivity chatB = startedBy(mainB, ChatActivity.class);
        ListView listB = messages(chatB, 1);
        View first = row(listB, 0);
        assertTrue(!mine(first));
        assertEquals("Hello Ben", ((TextView) first.findViewById(R.id.tvMessage)).getText().toString());
        TextView sender = (TextView) first.findViewById(R.id.tvSenderName);
        // The sender's name arrives after the message itself, so it is awaited.
        waitFor("sender", () -> "Ann Send".equals(sender.getText().toString()));
        // Long-pressing someone else's message shows no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        first.performLongClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        send(chatB, "Hi Ann");
        assertTrue(mine(row(messages(chatB, 2), 1)));
        // Ben's history list, still open in the earlier activity, updates without a reload.
        waitFor("ben's list live", () -> "Hi Ann".equals(rowText(history, 0, R.id.tvLastMessage)));
        // Ben's message raises ann's counter to 1, and ben's own counter is 0 after he opened the
        // chat.
        assertEquals(1, rowOf(groupId, ann).counter);
        assertEquals(0, rowOf(groupId, ben).counter);
        // Ann's open chat receives the reply live and shows it as someone else's.
        assertTrue(!mine(row(messages(chatA, 2), 1)));
    }

    private static void put(String path, Object value) {
        // The write is not awaited, so callers wait on what the app shows instead.
        FBCommon.getDBReference().child(path).setValue(value);
    }

    private static Conversation conversation(User user, String groupId, String description, String date, User... members) {
        Conversation c = new Conversation();
        // The key is description plus groupId, which keeps rows written by one test apart.
        c.recentId = description + groupId;
        c.userId = user.getObjectId();
        c.groupId = groupId;
        c.description = description;
        c.date = date;
        c.lastMessage = "";
        // Entries may repeat: the "Group" row lists kim twice, giving three member entries, and
        // the test expects the group icon for it.
        c.members = new ArrayList<>();
        for (User member : members) {
            c.members.add(member.getObjectId());
        }
        put("Conversations/" + c.recentId, c);
        return c;
    }

    private static String ago(long seconds) {
        // The date string lies the given number of seconds before now, in the format the app
        // parses.
        return DateTimeUtils.convertDateToString(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    private static int photo(ListView list, int i) throws Exception {
        ImageView icon = (ImageView) row(list, i).findViewById(R.id.ivUserPhoto);
        // The resource id the icon's drawable was made from. Tests wait for it to differ from the
        // empty-photo placeholder once a photo is shown.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void media(User from, String groupId, String key, String type, long duration) {
        MessageItem m = new MessageItem();
        m.userId = from.getObjectId();
        m.type = type;
        // Each media message is dated two hours ago, and the message type decides which of the URL
        // fields the app uses.
        m.date = ago(7200);
        m.picture = "http://127.0.0.1:1337/p.png";
        m.thumbnail = "http://127.0.0.1:1337/t.png";
        m.video = "http://127.0.0.1:1337/v.mp4";
        m.audio = "http://127.0.0.1:1337/a.m4a";
        // The duration is in milliseconds: 65000 shows as "1:05" and 7000 as "0:07".
        m.duration = duration;
        put("Messages/" + groupId + "/" + key, m);
    }

    @Test
    public void listIsNewestFirstLiveWithGroupIconAndMediaOpenTheViewer() throws Exception {
        User kim = newUser("Kim List");
        User lou = newUser("Lou Other");
        ParseUser.logIn(lou.getEmail(), PASSWORD);
        // Lou gets a small profile picture so his conversation rows can show a photo instead of
        // the placeholder.
        ParseFile photo = new ParseFile("p.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_send.png")));
        photo.save();
        ParseUser.getCurrentUser().put(User.FIELD_PROFILE_PICTURE_SMALL, photo);
        ParseUser.getCurrentUser().save();
        ParseUser.logOut();
        String groupId = pair(kim, lou);
        Conversation old = conversation(kim, groupId, "Old", ago(22 * 86400), kim, lou);
        conversation(kim, "g" + groupId, "Group", ago(9000), kim, lou, kim);
        conversation(kim, "m" + groupId, "Mid", ago(3 * 86400), lou, kim);
        media(lou, groupId, "1", "picture", 0);
        media(lou, groupId, "2", "video", 65000);
        media(lou, groupId, "3", "audio", 7000);

        MainActivity main = logInThroughLauncher(kim);
        ListView history = chatTab(main);
        waitFor("list", () -> history.getCount() == 3);
        assertEquals(Arrays.asList("Group", "Mid", "Old"), texts(history, R.id.tvDescription));
        // Ages round down: 9000 s is 2.5 hours, shown "2 hrs"; 22 days is 3.14 weeks, shown "3
        // wks".
        assertEquals(Arrays.asList("2 hrs", "3 days", "3 wks"), texts(history, R.id.tvLastTime));
        assertEquals(R.drawable.ic_user_group, photo(history, 0));
        waitFor("lou's photos", () -> photo(history, 1) != R.drawable.ic_user_photo_empty
                && photo(history, 2) != R.drawable.ic_user_photo_empty);
        // Mid's row is recycled for the group before Lou's photo comes: the late photo is dropped.
        View reused = history.getAdapter().getView(1, null, history);
        history.getAdapter().getView(0, reused, history);
        ImageView later = (ImageView) history.getAdapter().getView(2, null, history).findViewById(R.id.ivUserPhoto);
        waitFor("later photo", () -> shadowOf(later.getDrawable()).getCreatedFromResId() != R.drawable.ic_user_photo_empty);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageView icon = (ImageView) reused.findViewById(R.id.ivUserPhoto);
        assertEquals(R.drawable.ic_user_group, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Setting Old's date to now must move it to the top of the open list.
        put("Conversations/" + old.recentId + "/date", ago(0));
        waitFor("live order", () -> texts(history, R.id.tvDescription).equals(Arrays.asList("Old", "Group", "Mid")));
        shadowOf(history).performItemClick(0);
        ChatActivity chat = startedBy(main, ChatActivity.class);
        assertEquals("Old", text(chat, R.id.tvTitle));
        ListView list = messages(chat, 3);
        // Per row: picture visibility, then play-icon visibility. The picture shows both without a
        // play icon, the video shows both, and the audio shows only the play icon.
        int[][] shown = {{View.VISIBLE, View.GONE}, {View.VISIBLE, View.VISIBLE}, {View.GONE, View.VISIBLE}};
        String[] durations = {null, "1:05", "0:07"};
        // The viewer type extra is 100 for a picture and 200 for video and audio, and it picks
        // ivContent or vvContent in the viewer.
        int[] types = {100, 200, 200};
        String[] urls = {"p.png", "v.mp4", "a.m4a"};
        for (int i = 0; i < 3; i++) {
            View r = row(list, i);
            assertTrue(!mine(r));
            assertEquals(View.GONE, r.findViewById(R.id.tvMessage).getVisibility());
            assertEquals("2 hrs", ((TextView) r.findViewById(R.id.tvTime)).getText().toString());
            assertEquals(shown[i][0], r.findViewById(R.id.ivPicture).getVisibility());
            assertEquals(shown[i][1], r.findViewById(R.id.ivPlay).getVisibility());
            TextView duration = (TextView) r.findViewById(R.id.tvDuration);
            assertEquals(durations[i], duration.getVisibility() == View.VISIBLE ? duration.getText().toString() : null);
            r.performClick();
            Intent intent = shadowOf(chat).getNextStartedActivity();
            assertEquals(ContentsViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra("type", 0));
            assertEquals("http://127.0.0.1:1337/" + urls[i], intent.getStringExtra("url"));
            View viewer = Robolectric.buildActivity(ContentsViewActivity.class, intent).setup().get()
                    .findViewById(types[i] == 100 ? R.id.ivContent : R.id.vvContent);
            assertEquals(View.VISIBLE, viewer.getVisibility());
        }

        // A left chat tab stops following the database.
        click(main, R.id.tabHome);
        // Idling before and after the write lets the tab switch and any database callback run, so
        // an unchanged count means the list ignored the new row.
        shadowOf(Looper.getMainLooper()).idle();
        conversation(kim, "n" + groupId, "New", ago(0), kim, lou);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, history.getAdapter().getCount());
    }
}
