/*
 * Robolectric tests of calling: making or reusing a QuickBlox account at start, chat log-in run by
 * CallService start commands, push registration, and video calls started from the chat tab. Before
 * each test the chat user and the current WebRTC session are cleared, so no test sees a log-in or
 * call left over from another. State passes between app and test through singletons: the QuickBlox
 * user saved in SharedPrefsHelper, QBChatService's user, WebRtcSessionManager's session, and the
 * Parse current user and installation. The helpers read these rather than the screens. Robolectric
 * only records started services, so runCallService replays them by hand before any chat log-in can
 * be awaited.
 */
package com.alrotia;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alrotia.activity.MainActivity;
import com.alrotia.activity.SplashActivity;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.User;
import com.alrotia.quickblox.activity.CallActivity;
import com.alrotia.quickblox.activity.OpponentsActivity;
import com.alrotia.quickblox.services.CallService;
import com.alrotia.quickblox.utils.QBEntityCallbackImpl;
import com.alrotia.quickblox.utils.WebRtcSessionManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quickblox.chat.QBChatService;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends TestSupport {

    /**
     * Idling the main looper runs whatever the log-out and session reset posted, before the test
     * starts its own activities.
     */
    @Before
    public void noCallGoingOn() {
        QBChatService.getInstance().logout(null);
        WebRtcSessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentSession(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when no QuickBlox user is stored, which the tests assert after a failed sign-up and
     * after log-out.
     */
    private static QBUser saved() {
        return SharedPrefsHelper.getInstance().getQbUser();
    }

    /**
     * Null once a call has been hung up, so tests that need the closed session keep their own
     * reference first.
     */
    private static QBRTCSession session() {
        return WebRtcSessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession();
    }

    /** Runs the CallService commands the app started, in order, as Android would. */
    private static void runCallService() {
        // The do-while asserts that the first intent exists and that each intent targets
        // CallService. Each intent gets a fresh service instance, created and then sent one start
        // command, in the order the app queued them. The queue is drained, so a later call sees
        // only new starts.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("CallService not started", intent);
        do {
            assertEquals(CallService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildService(CallService.class, intent).create().startCommand(0, 0);
        } while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
    }

    /**
     * A null chat user means the log-in has not finished yet, so the condition keeps waiting
     * rather than failing.
     */
    private static void waitForChatLogin(final int qbId) throws Exception {
        waitFor("chat log-in", new Callable<Boolean>() {
            public Boolean call() {
                QBUser user = QBChatService.getInstance().getUser();
                return user != null && user.getId() == qbId;
            }
        });
    }

    /**
     * The Parse row is fetched again on each poll, because the passed User object does not see the
     * QBUserID written after sign-up. The wait ends only when the prefs hold a user and the server
     * row links the same id.
     */
    private static MainActivity startWithQbAccount(final User user) throws Exception {
        MainActivity main = logInThroughLauncher(user);
        waitFor("QuickBlox id saved", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return saved() != null && ParseQuery.getQuery(User.class).get(user.getObjectId()).getQBUserID() == saved().getId();
            }
        });
        return main;
    }

    /**
     * Finishing MainActivity is taken as the sign that the log-out flow has run.
     */
    private static void logOutThroughMenu(final MainActivity main) throws Exception {
        click(main, R.id.itemLogout);
        waitFor("log-out", new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
    }

    /**
     * The follow is saved under from's session, with from as fromUser and to as toUser. Logging
     * out afterwards leaves no Parse session for the next launcher log-in. In the video test,
     * users who follow the caller show up in the caller's contact list.
     */
    private static void follow(User from, User to) throws Exception {
        ParseUser.logIn(from.getEmail(), PASSWORD);
        Activity follow = new Activity();
        follow.setFromUser(ParseUser.getCurrentUser());
        follow.setToUser(to);
        follow.setType(Activity.FOLLOW);
        follow.save();
        ParseUser.logOut();
    }

    /**
     * Recorded starts are cleared first, so startedBy sees only the OpponentsActivity from this
     * start. No ids at all give an empty opponents list.
     */
    private static OpponentsActivity call(MainActivity main, Integer... opponents) {
        shadowOf(main).clearNextStartedActivities();
        OpponentsActivity.start(main, false, new ArrayList<>(Arrays.asList(opponents)));
        return startedBy(main, OpponentsActivity.class);
    }

    /** The push of this type recorded for the user's installations, waiting for it. */
    private static JSONObject push(final String type, final User to) throws Exception {
        // The PUSH_LOG environment variable overrides the default log path, read as one JSON
        // object per line.
        final File log = new File(System.getenv("PUSH_LOG") != null ? System.getenv("PUSH_LOG") : "backend/run/pushes.jsonl");
        // A one-element array lets the anonymous Callable hand back its match, since it cannot
        // assign a captured local.
        final JSONObject[] found = new JSONObject[1];
        waitFor(type + " push", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The whole file is read again on each poll, and a missing file counts as no
                // pushes yet. Later matching lines overwrite earlier ones, so the newest matching
                // push wins.
                for (String line : log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>()) {
                    JSONObject push = new JSONObject(line);
                    JSONArray devices = push.getJSONArray("installations");
                    // Only the first installation's user is compared, and pushes with no
                    // installations are skipped.
                    if (type.equals(push.getJSONObject("data").optString("type")) && devices.length() > 0
                            && devices.getJSONObject(0).optString("user").equals(to.getObjectId())) {
                        found[0] = push;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    @Test
    public void firstStartMakesQuickBloxAccountAndLaterStartsLogInAgain() throws Exception {
        User ann = newUser("Ann Qb");
        MainActivity main = startWithQbAccount(ann);
        // The saved QuickBlox user's login and password both equal the Parse object id, as the
        // next two asserts show.
        QBUser qb = saved();
        assertEquals(ann.getObjectId(), qb.getLogin());
        assertEquals(ann.getObjectId(), qb.getPassword());
        runCallService();
        waitForChatLogin(qb.getId());

        // The next start finds chat logged out and logs in with the saved user.
        QBChatService.getInstance().logout(null);
        main.finish();
        // The splash screen must start MainActivity on its own, and that start queues CallService
        // again for the saved user.
        startedBy(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        runCallService();
        waitForChatLogin(qb.getId());
        assertEquals(qb.getId(), saved().getId());
    }

    @Test
    public void takenLoginSignsInAndOtherErrorsShowSignUpError() throws Exception {
        // Someone else holds the login: sign-in fails too.
        User cy = newUser("Cy Taken");
        // This QuickBlox user takes cy's object id as its login but has a different password, so
        // the app's sign-in with that id fails after its sign-up collides.
        QBUsers.signUp(new QBUser(cy.getObjectId(), "not-the-id"), new QBEntityCallbackImpl<QBUser>());
        final MainActivity main = logInThroughLauncher(cy);
        waitFor("sign-up error", new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.sign_up_error).equals(latestToast());
            }
        });
        // On that error nothing is saved and CallService is never started.
        assertNull(saved());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ParseUser.logOut();

        // Logged out, the saved user is gone; the next start signs in to the account it made.
        User ann = newUser("Ann Again");
        // Log-out clears the saved user but keeps the QuickBlox id on the Parse row. The second
        // start must sign in to that same id, with the object id as password.
        logOutThroughMenu(startWithQbAccount(ann));
        assertNull(saved());
        int id = ParseQuery.getQuery(User.class).get(ann.getObjectId()).getQBUserID();
        startWithQbAccount(ann);
        assertEquals(id, (int) saved().getId());
        assertEquals(ann.getObjectId(), saved().getPassword());
        runCallService();
        waitForChatLogin(id);
    }

    @Test
    public void startRegistersInstallationAndTokenForPushes() throws Exception {
        final User bob = newUser("Bob Push");
        logInThroughLauncher(bob);
        final ParseInstallation device = ParseInstallation.getCurrentInstallation();
        final String token = FirebaseInstanceId.getInstance().getToken();
        // A clean installation means its save has finished, and by then it must point at bob.
        waitFor("installation saved", new Callable<Boolean>() {
            public Boolean call() {
                ParseUser user = device.getParseUser("user");
                return !device.isDirty() && user != null && user.getObjectId().equals(bob.getObjectId());
            }
        });
        assertEquals(0, device.getInt("badge"));
        assertEquals(token, device.getString("Token"));
        // deviceToken is read back through fetch(), because only the server copy of the
        // installation shows whether the token was stored there.
        waitFor("token stored by SaveToken", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return token.equals(device.fetch().getString("deviceToken"));
            }
        });
    }

    @Test
    public void videoCallFromChatTabPushesAndShowsCallUntilHangUp() throws Exception {
        User bob = newUser("Bob Callee"), cy = newUser("Cy NoCalls"), ann = newUser("Ann Caller");
        // Both follow ann, so ann's contact list has two rows. Bob starts the app once to get a
        // QuickBlox account, while cy never does and so has none.
        follow(bob, ann);
        follow(cy, ann);
        logOutThroughMenu(startWithQbAccount(bob));
        int bobQb = ParseQuery.getQuery(User.class).get(bob.getObjectId()).getQBUserID();

        MainActivity main = startWithQbAccount(ann);
        int annQb = saved().getId();
        runCallService();
        waitForChatLogin(annQb);
        click(main, R.id.tabChat);
        // Each idle runs the fragment change that the click posted before the next view lookup.
        shadowOf(Looper.getMainLooper()).idle();
        find(top(main), R.id.ivVideoChatting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView contacts = (ListView) find(top(main), R.id.lvUsers);
        waitFor("contacts", new Callable<Boolean>() {
            public Boolean call() {
                return contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2;
            }
        });
        // Before searching, the first row is tapped. The search for "Cy" then shows one row with
        // no check mark.
        contacts.getAdapter().getView(0, null, contacts).performClick();
        EditText keyword = (EditText) find(top(main), R.id.etKeyword);
        keyword.setText("Cy");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View loading = find(top(main), R.id.layoutLoading);
        Callable<Boolean> loaded = new Callable<Boolean>() {
            public Boolean call() {
                return loading.getVisibility() == View.GONE;
            }
        };
        waitFor("search", loaded);
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals(View.GONE, contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.ivCheck).getVisibility());
        find(top(main), R.id.ivClearKeyword).performClick();
        waitFor("reload", loaded);
        // After the cleared keyword reloads the list, both rows are tapped so bob and cy are the
        // picked contacts.
        contacts.getAdapter().getView(0, null, contacts).performClick();
        contacts.getAdapter().getView(1, null, contacts).performClick();

        // Bob's phone is registered for pushes (the one installation of this process).
        ParseUser.logIn(bob.getEmail(), PASSWORD);
        ParseInstallation device = ParseInstallation.getCurrentInstallation();
        device.put("user", ParseUser.getCurrentUser());
        device.save();
        // Ann is logged in again so the call and its pushes come from her.
        ParseUser.logIn(ann.getEmail(), PASSWORD);

        shadowOf(main).clearNextStartedActivities();
        find(top(main), R.id.tvDone).performClick();
        // Done starts OpponentsActivity, which in turn starts CallActivity, hence the nested
        // startedBy.
        final CallActivity call = startedBy(startedBy(main, OpponentsActivity.class), CallActivity.class);
        // Cy has no QuickBlox account, so he is not in the call.
        assertEquals(Arrays.asList(bobQb), session().getOpponents());
        assertEquals(annQb, (int) session().getCallerID());
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_ACTIVE, session().getState());
        assertEquals(call.getString(R.string.video_call), text(call, R.id.tvCallType));
        waitFor("opponent names", new Callable<Boolean>() {
            public Boolean call() {
                return text(call, R.id.tvOpponents).equals("Bob Callee");
            }
        });

        // Two pushes go to bob's installation: the videoChat alert uses ann's name, and the call
        // alert uses her object id.
        JSONObject videoChat = push("videoChat", bob), ring = push("call", bob);
        assertEquals("Ann Caller wants to video chat with you.", videoChat.getJSONObject("data").getString("alert"));
        assertEquals("Incoming call from " + ann.getObjectId() + ".", ring.getJSONObject("data").getString("alert"));
        for (JSONObject push : new JSONObject[]{videoChat, ring}) {
            assertEquals(1, push.getJSONArray("installations").length());
            // Each push targets just the one installation of this process, whose deviceToken is
            // this process's Firebase token.
            assertEquals(FirebaseInstanceId.getInstance().getToken(),
                    push.getJSONArray("installations").getJSONObject(0).getString("deviceToken"));
        }

        // The session is kept here because hang-up clears the manager's current session, which the
        // last assert checks.
        QBRTCSession session = session();
        click(call, R.id.ivHangUp);
        assertTrue(call.isFinishing());
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED, session.getState());
        assertNull(session());
    }

    @Test
    public void callNeedsChatLoginAndAtMostSixOpponents() throws Exception {
        MainActivity main = startWithQbAccount(newUser("Ann Limit"));
        int annQb = saved().getId();
        // Dropping the queued CallService start keeps chat logged out for the first call attempt.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Without chat log-in the call is refused with the signal-error toast, no session starts,
        // and the opponents screen stays open.
        OpponentsActivity opponents = call(main, 1, 2);
        assertEquals(main.getString(R.string.dlg_signal_error), latestToast());
        assertNull(session());
        assertFalse(opponents.isFinishing());
        runCallService();
        waitForChatLogin(annQb);

        // Seven opponents are refused, while six below are accepted, so six is the largest call
        // allowed. The ids are arbitrary QuickBlox ids.
        opponents = call(main, 1, 2, 3, 4, 5, 6, 7);
        assertEquals("Opponents is over max!", latestToast());
        assertNull(session());
        assertFalse(opponents.isFinishing());

        opponents = call(main, 1, 2, 3, 4, 5, 6);
        startedBy(opponents, CallActivity.class);
        List<Integer> six = Arrays.asList(1, 2, 3, 4, 5, 6);
        assertEquals(six, session().getOpponents());

        // With no opponents the call screen names nobody.
        CallActivity none = startedBy(call(main), CallActivity.class);
        assertEquals(Collections.emptyList(), session().getOpponents());
        // For two seconds the looper is idled every 50 ms and the names are checked each time, so
        // a late update that filled in any name would fail the test.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", text(none, R.id.tvOpponents));
        }
    }
}
