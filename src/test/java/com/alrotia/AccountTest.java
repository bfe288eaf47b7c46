/*
 * Drives the account screens under Robolectric against the Parse backend, then checks both what
 * the UI shows and the rows stored on the server. The helpers build activities, open fragments
 * from the side menu, poll background results through waitFor, and create rows directly.
 * TestSupport supplies new users, clicks, typing, toasts, revoke and the master requests. The
 * tests cover login refusals, sign-up validation and storage, logout of chat and Parse, settings
 * flags, password change, and account deletion with its failure paths.
 */
package com.alrotia;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotia.activity.MainActivity;
import com.alrotia.activity.SignUpActivity;
import com.alrotia.activity.SplashActivity;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.fragment.FollowFragment;
import com.alrotia.fragment.HomeFragment;
import com.alrotia.fragment.chat.ChatFragment;
import com.alrotia.fragment.chat.SelectContactsFragmentForChat;
import com.alrotia.fragment.menu.FindFriendsFragment;
import com.alrotia.fragment.settings.ChangePasswordFragment;
import com.alrotia.fragment.settings.DeleteAccountFragment;
import com.alrotia.fragment.settings.SettingsFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.SensitiveData;
import com.alrotia.parsemodel.User;
import com.alrotia.quickblox.services.CallService;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quickblox.chat.QBChatService;
import com.quickblox.sample.core.utils.SharedPrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends TestSupport {

    /**
     * Resolves a string resource, so assertions compare against the exact text the app shows.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Polls through waitFor instead of asserting once, because these toasts follow a server reply
     * on a background thread; the wait is labelled with what and the expected text.
     */
    private static void toast(String what, final String expected) throws Exception {
        waitFor(what + ": " + expected, new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(latestToast());
            }
        });
    }

    /**
     * The login form is reached only after tapping the agree button on the splash screen.
     */
    private static SplashActivity loginForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(splash, R.id.btnAgree);
        return splash;
    }

    /**
     * Activities finish from asynchronous callbacks, so finishing is polled rather than checked
     * once.
     */
    private static void finished(final android.app.Activity activity) throws Exception {
        waitFor(activity.getClass().getSimpleName() + " finishing", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Clicks the given view, then waits until the top fragment is of the wanted class and has
     * created its view, so find calls on it work; the cast holds because isInstance was checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BaseFragment> T open(final MainActivity main, View tap, final Class<T> type) throws Exception {
        tap.performClick();
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(top(main)) && top(main).getView() != null;
            }
        });
        return (T) top(main);
    }

    private static SettingsFragment settings(MainActivity main) throws Exception {
        return open(main, main.findViewById(R.id.itemSettings), SettingsFragment.class);
    }

    private static void setText(BaseFragment f, int id, String text) {
        ((TextView) find(f, id)).setText(text);
    }

    /**
     * Parse answers wrong credentials with OBJECT_NOT_FOUND; a successful login fails the test,
     * and any other error code fails the assertion.
     */
    private static void logInFails(String email, String password) {
        try {
            ParseUser.logIn(email, password);
            fail("logged in as " + email);
        } catch (ParseException e) {
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
    }

    /**
     * The started service is only recorded as an intent, so this checks that it targets
     * CallService and then runs onStartCommand, making the login or logout command take effect.
     */
    private static void runService(Intent intent) {
        assertEquals(CallService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(CallService.class, intent).create().startCommand(0, 0);
    }

    /**
     * The email alone is refused locally, so its toast is there at once. The wrong password needs
     * the server, so that toast is awaited; afterwards the splash stays open with no current user.
     */
    @Test
    public void logInRefusesEmptyFieldsAndWrongPassword() throws Exception {
        User user = newUser("Ann Login");
        SplashActivity splash = loginForm();
        type(splash, R.id.etEmail, user.getEmail());
        click(splash, R.id.btnLogin);
        assertEquals(str(R.string.wrong_login_empty), latestToast());

        type(splash, R.id.etPassword, "wrong-password");
        click(splash, R.id.btnLogin);
        toast("wrong password", "Invalid username/password.");
        assertFalse(splash.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void signUpWithEmailStoresProfileAndOpensMainScreen() throws Exception {
        SplashActivity splash = loginForm();
        click(splash, R.id.tvSignUp);
        SignUpActivity signUp = startedBy(splash, SignUpActivity.class);
        String email = newEmail("ann");
        type(signUp, R.id.tvFirstName, "Ann");
        type(signUp, R.id.tvLastName, "Lee Smith");
        type(signUp, R.id.tvEmail, email);
        type(signUp, R.id.tvPassword, PASSWORD);
        click(signUp, R.id.btnSignUp);
        finished(signUp);
        MainActivity main = startedBy(signUp, MainActivity.class);
        // The shown name joins the first and last names with a space.
        assertEquals("Ann Lee Smith", text(main, R.id.tvUserName));

        final User me = (User) ParseUser.getCurrentUser();
        // Waiting for this flag on the server row lets the sign-up's background writes land before
        // the checks below read it.
        waitFor("auto-follow query", new Callable<Boolean>() {
            public Boolean call() throws ParseException {
                return ParseUser.getQuery().get(me.getObjectId()).getBoolean("userAlreadyAutoFollowedFacebookFriends");
            }
        });
        // Logging in again reads the user as stored on the server, not the local object.
        User stored = (User) ParseUser.logIn(email, PASSWORD);
        assertEquals("ann lee smith", stored.getString(User.FIELD_DISPLAY_NAME_LOWER));
        // The mention is the lowered name with spaces removed: "Ann Lee Smith" gives
        // "@annleesmith".
        assertEquals("@annleesmith", stored.getMention());
        assertEquals(email, stored.getEmail());
        assertEquals("YES", stored.getString(User.FIELD_PUSH_NOTIFICATION));
        assertEquals("Yes", stored.getString(User.FIELD_FIRST_LAUNCH));
        assertEquals("YES", stored.getString(User.FIELD_READ_RECEIPT));
        // The two developer accounts do not exist here, so no follow rows are made.
        assertEquals(0, ParseQuery.getQuery(Activity.class).whereEqualTo(Activity.FIELD_FROM_USER, stored).count());
    }

    @Test
    public void signUpChecksNamePasswordEmailInOrderThenServer() throws Exception {
        User taken = newUser("Ann Taken");
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Each row holds first name, last name, email, password and the expected toast. The order
        // shows the checks run name, then password, then email, and that only the first failing
        // check is reported.
        String[][] cases = {
                {"", "Lee", "", "", str(R.string.wrong_invalid_name)},
                {"Ann", "", "", "", str(R.string.wrong_invalid_name)},
                {"Ann", "Lee", "", "", str(R.string.wrong_password_empty)},
                {"Ann", "Lee", "", PASSWORD, str(R.string.wrong_email_empty)},
                {"Ann", "Lee", "ann@example", PASSWORD, str(R.string.wrong_invalid_email)},
                {"Ann", "Lee", "ann lee@example.com", PASSWORD, str(R.string.wrong_invalid_email)},
        };
        for (String[] c : cases) {
            type(signUp, R.id.tvFirstName, c[0]);
            type(signUp, R.id.tvLastName, c[1]);
            type(signUp, R.id.tvEmail, c[2]);
            type(signUp, R.id.tvPassword, c[3]);
            click(signUp, R.id.btnSignUp);
            assertEquals(c[4], latestToast());
        }
        // The last row left valid names and a password, so swapping in an existing account's email
        // passes every local check and reaches the server.
        type(signUp, R.id.tvEmail, taken.getEmail());
        click(signUp, R.id.btnSignUp);
        toast("taken email", "Account already exists for this username.");
        assertFalse(signUp.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void signUpWithFacebookShowsFailure() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The Facebook button is found by position, as the last child of the container that holds
        // the sign-up button.
        ViewGroup form = (ViewGroup) signUp.findViewById(R.id.btnSignUp).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        toast("facebook", str(R.string.facebook_login_failed));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void logOutFromSideMenuEndsChatAndParseSession() throws Exception {
        final MainActivity main = logInThroughLauncher(newUser("Ann Logout"));
        // Waits until the QuickBlox user is saved in preferences before taking the next started
        // service, which carries the login command.
        waitFor("QuickBlox user saved", new Callable<Boolean>() {
            public Boolean call() {
                return SharedPrefsHelper.getInstance().hasQbUser();
            }
        });
        runService(shadowOf(main).getNextStartedService());
        waitFor("chat log-in", new Callable<Boolean>() {
            public Boolean call() {
                return QBChatService.getInstance().isLoggedIn();
            }
        });

        // Logout starts the service again, now with the logout command, and that command must run
        // for chat to end.
        click(main, R.id.itemLogout);
        runService(shadowOf(main).getNextStartedService());
        finished(main);
        assertFalse(QBChatService.getInstance().isLoggedIn());
        assertFalse(SharedPrefsHelper.getInstance().hasQbUser());
        assertNull(ParseUser.getCurrentUser());
        // The device's installation row no longer points at the user.
        assertNull(ParseInstallation.getCurrentInstallation().get("user"));
        SplashActivity splash = startedBy(main, SplashActivity.class);
        // After logout, the splash opens straight on the login form.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layoutLogin).getVisibility());
    }

    @Test
    public void settingsSwitchesShowAndSaveFlags() throws Exception {
        User user = newUser("Ann Settings");
        SettingsFragment settings = settings(logInThroughLauncher(user));
        SwitchCompat location = (SwitchCompat) find(settings, R.id.switchLocationServices);
        SwitchCompat push = (SwitchCompat) find(settings, R.id.switchPushNotification);
        // A new user starts with location off and push on.
        assertFalse(location.isChecked());
        assertTrue(push.isChecked());

        location.performClick();
        push.performClick();
        final String id = user.getObjectId();
        // Both switches save in the background, so the stored row is polled until both flags have
        // flipped.
        waitFor("flags saved", new Callable<Boolean>() {
            public Boolean call() throws ParseException {
                User stored = (User) ParseUser.getQuery().get(id);
                return stored.useLocationService() && !stored.usePushNotification();
            }
        });

        // With the session ended, the save fails: its error shows and the switch and flag go back.
        revoke();
        location.performClick();
        toast("failed save", "Invalid session token");
        // After the failed save, the switch is checked again and the current user's flag reads
        // true again.
        assertTrue(location.isChecked() && ((User) ParseUser.getCurrentUser()).useLocationService());
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        User user = newUser("Ann Password");
        MainActivity main = logInThroughLauncher(user);
        SettingsFragment settings = settings(main);
        ChangePasswordFragment change = open(main, find(settings, R.id.layoutSecuritySettings), ChangePasswordFragment.class);
        // Empty fields give the empty-password toast, and a confirmation one letter longer gives
        // the mismatch toast; both show at once.
        find(change, R.id.tvSave).performClick();
        assertEquals(str(R.string.wrong_password_empty), latestToast());
        setText(change, R.id.etNewPassword, "new-secret");
        setText(change, R.id.etConfirmPassword, "new-secrets");
        find(change, R.id.tvSave).performClick();
        assertEquals(str(R.string.wrong_password_mismatch), latestToast());

        setText(change, R.id.etConfirmPassword, "new-secret");
        find(change, R.id.tvSave).performClick();
        toast("password change", str(R.string.password_changed));
        // A successful change returns to the settings fragment.
        assertTrue(top(main) == settings);
        // The old password stops working, and the new one logs into the same user.
        ParseUser.logOut();
        logInFails(user.getEmail(), PASSWORD);
        assertEquals(user.getObjectId(), ParseUser.logIn(user.getEmail(), "new-secret").getObjectId());
    }

    @Test
    public void deleteAccountRemovesRowsAndUser() throws Exception {
        User other = newUser("Bob Other");
        User user = PeopleTest.person("Ann Delete");
        // Each row is saved while its owner is the current Parse user.
        ParseObject bobs = row(new Photo(), "user", ParseUser.logIn(other.getEmail(), PASSWORD));
        ParseUser me = ParseUser.logIn(user.getEmail(), PASSWORD);
        Photo photo = (Photo) row(new Photo(), "user", me, "text", "Ann's photo");
        ParseObject repost = row(new Photo(), "user", me, "repost", bobs);
        ParseObject meeting = row(new Meeting(), "user", me);
        ParseObject data = row(new SensitiveData(), "user", me);
        ParseObject follow = row(new Activity(), "fromUser", me, "toUser", other);
        ParseUser.logOut();
        ParseUser.logIn(other.getEmail(), PASSWORD);
        // This like points at the user's photo but belongs to the other account, so deletion must
        // also reach rows the user did not make.
        ParseObject liked = row(new Activity(), "fromUser", other, "toUser", me, "type", "like", "photo", photo);
        ParseUser.logOut();

        // Bob follows Ann from her profile and reposts her photo there.
        MainActivity bobsApp = logInThroughLauncher(other);
        click(bobsApp, R.id.itemFindFriends);
        View search = PeopleTest.shown(bobsApp, FindFriendsFragment.class);
        type(bobsApp, R.id.etKeyword, user.getDisplayName());
        PeopleTest.row(PeopleTest.list(search, R.id.lvUsers, 1), 0).performClick();
        View profile = PeopleTest.profile(bobsApp);
        profile.findViewById(R.id.tvProfileAction).performClick();
        // The button reads Following once the follow row is saved.
        waitFor("follow", () -> PeopleTest.text(profile, R.id.tvProfileAction).equals("Following"));
        ViewGroup posts = (ViewGroup) profile.findViewById(R.id.layoutPosts);
        for (int i = 0; i < posts.getChildCount(); i++) {
            // The captioned photo is picked out by its text among the profile's posts.
            if (PeopleTest.text(posts.getChildAt(i), R.id.tvComment).equals("Ann's photo")) {
                PostsTest.repost(posts.getChildAt(i));
            }
        }
        waitFor("repost", () -> PostsTest.reposts(photo).count() == 1);
        // The follow and repost made through the screens are kept, to check later that deletion
        // removes them too.
        ParseObject bobsFollow = PeopleTest.follows(other, user).getFirst(), bobsRepost = PostsTest.reposts(photo).getFirst();
        // Bob signs out of the app before Ann signs in on this device.
        click(bobsApp, R.id.itemLogout);
        waitFor("Bob signed out", () -> bobsApp.isFinishing());
        // Ann owns more photos than a query answers by default (100).
        for (int i = 0; i < 100; i++) {
            row(new Photo(), "user", me);
        }

        MainActivity main = logInThroughLauncher(user);
        DeleteAccountFragment delete = open(main, find(settings(main), R.id.layoutDeleteAccount), DeleteAccountFragment.class);
        setText(delete, R.id.etEmail, user.getEmail());
        find(delete, R.id.layoutDeleteAccount).performClick();
        // An email without a password is refused locally.
        assertEquals("Please input email & password.", latestToast());
        setText(delete, R.id.etOldPassword, "wrong-password");
        find(delete, R.id.layoutDeleteAccount).performClick();
        toast("wrong password", "Invalid username/password.");

        setText(delete, R.id.etOldPassword, PASSWORD);
        setText(delete, R.id.etEmail, other.getEmail());
        find(delete, R.id.layoutDeleteAccount).performClick();
        // A correct password with another account's email is refused before anything is deleted.
        assertEquals("Please input your own email & password.", latestToast());
        setText(delete, R.id.etEmail, user.getEmail());
        find(delete, R.id.layoutDeleteAccount).performClick();
        finished(main);
        startedBy(main, SplashActivity.class);
        assertNull(ParseUser.getCurrentUser());
        logInFails(user.getEmail(), PASSWORD);
        ParseUser.logIn(other.getEmail(), PASSWORD);
        // Every row owned by the user or pointing at the user is gone, including the other
        // account's follow, like and repost.
        for (ParseObject o : new ParseObject[]{photo, repost, meeting, data, follow, liked, bobsFollow, bobsRepost}) {
            assertEquals(o.getClassName(), 0, count(o));
        }
        // The other account's original photo stays, though the user had reposted it.
        assertEquals(1, count(bobs));
        // None of the user's photos remain, the 100 extra ones included, so deletion went past one
        // query page.
        assertEquals(0, ParseQuery.getQuery("Photo").whereEqualTo("user", me).count());

        // Bob's feed keeps his own post only; his following list and contact picker are empty.
        MainActivity bobLater = logInThroughLauncher(other);
        // The feed holds only the other account's own photo.
        assertEquals(1, ((ListView) PeopleTest.shown(bobLater, HomeFragment.class).findViewById(R.id.lvPosts)).getCount());
        click(bobLater, R.id.itemUserProfile);
        PeopleTest.profile(bobLater).findViewById(R.id.tvFollowing).performClick();
        assertEquals(0, ((ListView) PeopleTest.shown(bobLater, FollowFragment.class).findViewById(R.id.lvFollowers)).getCount());
        click(bobLater, R.id.tabChat);
        PeopleTest.shown(bobLater, ChatFragment.class).findViewById(R.id.ivChatting).performClick();
        assertEquals(0, ((ListView) PeopleTest.shown(bobLater, SelectContactsFragmentForChat.class).findViewById(R.id.lvUsers)).getCount());
    }

    @Test
    public void deleteAccountStopsAtAFailedStepWithItsError() throws Exception {
        User user = PeopleTest.person("Ann Kept"), cy = PeopleTest.person("Cy");
        // Only Cy may write his follow row, so deleting Ann's activities fails.
        PeopleTest.follow(cy, user);
        MainActivity main = logInThroughLauncher(user);
        DeleteAccountFragment delete = open(main, find(settings(main), R.id.layoutDeleteAccount), DeleteAccountFragment.class);
        setText(delete, R.id.etEmail, user.getEmail());
        setText(delete, R.id.etOldPassword, PASSWORD);
        find(delete, R.id.layoutDeleteAccount).performClick();
        // The failed step's server error shows as a toast, and the deletion stops there.
        toast("failed activity delete", "Object not found.");

        // With that row gone, every step passes but the user row, which nobody may write now.
        master("DELETE", "classes/Activity/" + PeopleTest.follows(cy, user).getFirst().getObjectId(), null);
        // Leaves the user row readable by everyone and writable by nobody.
        master("PUT", "users/" + user.getObjectId(), "{\"ACL\":{\"*\":{\"read\":true}}}");
        find(delete, R.id.layoutDeleteAccount).performClick();
        toast("failed user delete", "Permission denied");
        // After the last step fails, the screen stays open and the account still logs in with its
        // password.
        assertFalse(main.isFinishing());
        assertEquals(user.getObjectId(), ParseUser.logIn(user.getEmail(), PASSWORD).getObjectId());
    }

    /**
     * Counts rows of the object's class with its objectId: 1 while it exists, 0 once deleted.
     */
    private static int count(ParseObject o) throws ParseException {
        return ParseQuery.getQuery(o.getClassName()).whereEqualTo("objectId", o.getObjectId()).count();
    }

    /**
     * Puts alternating key and value arguments on the object and saves it synchronously; row(new
     * Photo(), "user", me, "text", "x") sets two fields. An odd number of arguments throws at
     * keyValues[i + 1].
     */
    private static ParseObject row(ParseObject o, Object... keyValues) throws ParseException {
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        o.save();
        return o;
    }
}
