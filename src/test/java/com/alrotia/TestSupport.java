package com.alrotia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.alrotia.activity.MainActivity;
import com.alrotia.activity.SplashActivity;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.User;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: drives the app's screens under Robolectric against the backend that
 * backend/start.sh runs. Each test starts signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    public static final String PASSWORD = "secret-1";
    private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

    @Before
    public void signedOut() {
        ParseUser.logOut();
    }

    /**
     * Runs the main looper, moving its clock on so delayed work runs too, until the condition
     * holds. Network answers arrive on background threads and are posted to the looper.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static String newEmail(String name) {
        return name.toLowerCase() + counter.incrementAndGet() + "@example.com";
    }

    /**
     * Signs a user up as SignUpActivity does, then signs out again; the password is PASSWORD.
     */
    public static User newUser(String displayName) throws ParseException {
        User user = new User(true);
        String email = newEmail(displayName.replace(" ", ""));
        user.setUsername(email);
        user.setPassword(PASSWORD);
        user.setEmail(email);
        user.setDisplayName(displayName);
        user.setDisplayNameLower(displayName.toLowerCase());
        user.setMention(displayName.toLowerCase().replace(" ", ""));
        user.signUp();
        ParseUser.logOut();
        return user;
    }

    /**
     * The fragment on top of MainActivity's stack: fragments are added over each other in one
     * container, so look views up in it rather than in the activity.
     */
    public static BaseFragment top(MainActivity main) {
        return main.mFragments.get(main.mFragments.size() - 1);
    }

    public static View find(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        assertNotNull("view " + id + " in " + fragment.getClass().getSimpleName(), view);
        return view;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + id, view);
        view.performClick();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Creates the activity that the given one started last, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startedBy(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Starts the app from its launcher as a user does: agrees to the licence, logs in with the
     * email and password, and returns the MainActivity that opens.
     */
    public static MainActivity logInThroughLauncher(User user) throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        click(splash, R.id.btnAgree);
        type(splash, R.id.etEmail, user.getEmail());
        type(splash, R.id.etPassword, PASSWORD);
        click(splash, R.id.btnLogin);
        waitFor("log-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        return startedBy(splash, MainActivity.class);
    }

    /** A REST call to the backend, as the master or with a session token; answers the HTTP status. */
    private static int rest(String method, String path, String header, String value, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "alrotia");
        c.setRequestProperty(header, value);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return c.getResponseCode();
    }

    public static void master(String method, String path, String body) throws Exception {
        assertEquals(200, rest(method, path, "X-Parse-Master-Key", "alrotia-master-key", body));
    }

    /** Ends the app's session on the server, as a log-out elsewhere does. */
    public static void revoke() throws Exception {
        assertEquals(200, rest("POST", "logout", "X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken(), null));
    }
}
