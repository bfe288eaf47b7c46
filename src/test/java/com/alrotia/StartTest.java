/*
 * Drives the app from its launcher intent through the licence agreement, log-in against the
 * backend and the main screen. launch() resolves the package's launch intent, checks that it names
 * SplashActivity and builds a new activity from it on each call. Each call therefore acts as a
 * fresh app start that sees only what earlier steps stored. The test relies on TestSupport signing
 * out before it runs and on logInThroughLauncher for the network log-in.
 */
package com.alrotia;

import android.content.Intent;
import android.view.View;

import com.alrotia.activity.MainActivity;
import com.alrotia.activity.SplashActivity;
import com.alrotia.fragment.HomeFragment;
import com.alrotia.parsemodel.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.alrotia.TestSupport.click;
import static com.alrotia.TestSupport.logInThroughLauncher;
import static com.alrotia.TestSupport.newUser;
import static com.alrotia.TestSupport.startedBy;
import static com.alrotia.TestSupport.text;

public class StartTest extends TestSupport {

    private SplashActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alrotia");
        assertNotNull(intent);
        // Fails if the manifest's launcher entry stops pointing at SplashActivity, so the rest of
        // the test always exercises the real start screen.
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void launcherShowsAgreementUntilAgreedThenLogInThenMainScreen() throws Exception {
        SplashActivity splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layoutAgreement).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.layoutLogin).getVisibility());

        // Declining leaves the app, and the agreement is asked again next time.
        click(splash, R.id.btnDecline);
        assertTrue(splash.isFinishing());
        // A fresh start after declining shows the agreement again, which shows that declining
        // stored no consent.
        splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layoutAgreement).getVisibility());

        click(splash, R.id.btnAgree);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layoutLogin).getVisibility());
        // The hidden agreement on a new start shows that agreeing is stored, not only a change to
        // the current views.
        assertEquals(View.GONE, launch().findViewById(R.id.layoutAgreement).getVisibility());

        User user = newUser("Ann Start");
        MainActivity main = logInThroughLauncher(user);
        // Only checks that each tab and menu item exists in the main screen's layout, not that it
        // is visible.
        for (int id : new int[]{R.id.tabHome, R.id.tabMeeting, R.id.tabPost, R.id.tabChat, R.id.tabActivity,
                R.id.itemUserProfile, R.id.itemPopular, R.id.itemRecent, R.id.itemFindFriends, R.id.itemSettings,
                R.id.itemLogout}) {
            assertNotNull(main.findViewById(id));
        }
        assertEquals("Ann Start", text(main, R.id.tvUserName));
        // The first fragment placed in the container after log-in must be the home screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);

        // A signed-in user goes straight on to the main screen.
        startedBy(launch(), MainActivity.class);
    }
}
