/*
 * Runs the app's main screen: a left sliding menu, a bottom tab bar and one fragment container
 * whose contents change as tabs and menu items are tapped. On creation it shows the home fragment,
 * links the signed-in Parse user to a QuickBlox chat account and registers the device's push token
 * with the Parse installation and a cloud function. To link the account it signs up with the Parse
 * object id as both login and password, and falls back to sign-in when that login exists.
 * mFragments mirrors what is stacked in the container: tab taps reset it to a new root, menu taps
 * push onto it, and back presses pop non-root entries. The last entry also receives place-picker
 * results. Logging out stops the call service and push subscription, drops the saved chat user and
 * ends the Parse session before returning to the splash screen.
 */
package com.alrotia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.parse.FunctionCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.sample.core.gcm.GooglePlayServicesHelper;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;
import com.alrotia.App;
import com.alrotia.R;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.fragment.HomeFragment;
import com.alrotia.fragment.ProfileFragment;
import com.alrotia.fragment.bottom.ActivityFragment;
import com.alrotia.fragment.chat.ChatFragment;
import com.alrotia.fragment.meeting.AddMeetingFragment;
import com.alrotia.fragment.meeting.MeetingEditFragment;
import com.alrotia.fragment.meeting.MeetingFragment;
import com.alrotia.fragment.menu.FindFriendsFragment;
import com.alrotia.fragment.menu.PopularFragment;
import com.alrotia.fragment.menu.RecentFragment;
import com.alrotia.fragment.settings.SettingsFragment;
import com.alrotia.parsemodel.User;
import com.alrotia.quickblox.services.CallService;
import com.alrotia.quickblox.util.QBResRequestExecutor;
import com.alrotia.quickblox.utils.QBEntityCallbackImpl;
import com.alrotia.util.ImageUtil;
import com.alrotia.util.MyLocation;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity  {

    /**
     * onActivityResult matches this request code to recognise a place-picker result, so whatever
     * launches the picker for this activity must pass the same value.
     */
    public static int PLACE_PICKER_REQUEST = 100;
    TextView tvUserName;
    ImageView tvUserPhoto;

    /**
     * Built once in onCreate by setupLeftMenu; doMenuToggle still checks it for null.
     */
    private SlidingMenu mMenu = null;

    /**
     * Current root fragment, set only by the two-argument addFragment. onBackPressed asks it to
     * remove a child, so it must be set before any back press; onCreate ensures this by adding
     * HomeFragment first.
     */
    private BaseFragment mSelectedFragment;
    /**
     * Displayed fragments in push order: index 0 is the current root and the last element is the
     * one that back presses and place results act on. onFragmentAdded creates it on first use.
     */
    public ArrayList<BaseFragment> mFragments;

    protected QBResRequestExecutor requestExecutor;
    protected GooglePlayServicesHelper googlePlayServicesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupLeftMenu();

        // Added as root before initUser runs, so mSelectedFragment and mFragments are set before
        // any user interaction.
        addFragment(new HomeFragment(), true);

        initUser();
    }





    private void initUser(){
        // Get connectivity helpers
        requestExecutor = App.getInstance().getQbResRequestExecutor();
        // Used by the push subscribe and unsubscribe helpers; logOut depends on this assignment,
        // so initUser must run before any logout.
        googlePlayServicesHelper = new GooglePlayServicesHelper();


        // With no mUser the chat account step is skipped, but push registration below still runs.
        if (mUser != null){
            // A chat user saved in shared preferences decides the path: none saved means sign up,
            // otherwise reconnect to chat.
            QBUser user = getQBUserData();
            if (user == null){
                //Create New
                QBUser new_user = new QBUser();
                // Login and password are both the Parse object id; signInCreatedUser relies on
                // this when it rebuilds the password from the login.
                new_user.setLogin(mUser.getObjectId());
                new_user.setPassword(mUser.getObjectId());

                startSignUpNewUser(new_user);
            }else{
                //Already created, need login
                isLoggedInChat();
            }
        }


        /// Push Notification Setup....
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("CoreGCM", "Refreshed token: " + refreshedToken);

        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Links this device's installation to the current Parse user.
        installation.put("user", ParseUser.getCurrentUser());
        // The badge count is reset to 0 on every launch of this activity.
        installation.put("badge", 0);
        // The token can still be null on a first launch; the installation takes no null value.
        if (refreshedToken != null) {
            installation.put("Token", refreshedToken);
        }
        // A failed save is queued with saveEventually; the cloud function call below runs whether
        // the save succeeded or not, and its result is ignored.
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    installation.saveEventually();
                }

                /// Other Push Info Sending to Cloud Code
                HashMap<String, Object> pushParams = new HashMap<String, Object>();
                pushParams.put("deviceToken", refreshedToken);
                ParseCloud.callFunctionInBackground("SaveToken", pushParams, new FunctionCallback<String>() {
                    @Override
                    public void done(String results, ParseException e) {
                    }
                });


            }

        });
    }


    @Override
    public void onResume() {

        super.onResume();

        // Looked up and filled on every resume, so the menu header shows the user's current name
        // and small picture.
        if (mUser != null) {
            tvUserName = (TextView) findViewById(R.id.tvUserName);
            tvUserName.setText(mUser.getDisplayName());

            tvUserPhoto = (ImageView) findViewById(R.id.tvUserPhoto);
            ImageUtil.displayUserImage(tvUserPhoto, mUser.getProfileSmallPictureUrl(), null);
        }

        MyLocation.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the MyLocation.getInstance call in onResume.
        MyLocation.getInstance(this).stopListener();
    }

    /**
     * Pushes a child over the current content with a slide animation and a back stack entry, then
     * records it. mSelectedFragment is left alone, so the root stays the one chosen by the last
     * tab tap.
     */
    private void addFragment(BaseFragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            ft.add(R.id.container, fragment);
            ft.addToBackStack(null);
            ft.commit();
            onFragmentAdded(fragment);
        }
    }

    /**
     * Replaces the container's content without a back stack entry and makes the fragment the new
     * root. The isRoot flag is not read; choosing this overload is what makes a fragment a root.
     */
    private void addFragment(BaseFragment fragment, boolean isRoot) {
        if (fragment != null) {
            if(fragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.container, fragment);

                ft.commit();
                mSelectedFragment = fragment;
            }

            if(mFragments != null) {
                // Cleared before the add so the new root sits alone at index 0, e.g. [Home,
                // Profile] becomes [Meeting] after the Meeting tab is tapped.
                mFragments.clear();
            }
            onFragmentAdded(fragment);
        }
    }

    /**
     * Duplicates are not checked, so registering the same fragment twice records it twice.
     */
    public void onFragmentAdded(BaseFragment fragment) {
        if(mFragments == null) {
            mFragments = new ArrayList<BaseFragment>();
        }

        mFragments.add(fragment);
    }

    private boolean isFirstLevelFragment(BaseFragment fragment) {
        // The four tab fragments count as roots, and back presses never pop them.
        return (fragment instanceof HomeFragment || fragment instanceof MeetingFragment || fragment instanceof ChatFragment || fragment instanceof ActivityFragment);
    }

    /**
     * The activity is never closed by back because super.onBackPressed is not called. Trace:
     * [Home, Profile, Popular] drops Popular through the root's removeLastFragment, leaving [Home,
     * Profile], and then Profile.refresh() runs. With [Home] alone nothing is removed and Home is
     * refreshed.
     */
    @Override
    public void onBackPressed() {
        if(mFragments != null && mFragments.size() > 0) {

            BaseFragment lastFragment = getLastFragment();

            if (lastFragment != null && !isFirstLevelFragment(lastFragment)) {
                // getLastFragment returns the same object as lastFragment here, since the list has
                // not changed yet.
                mSelectedFragment.removeLastFragment(getLastFragment());
                mFragments.remove(lastFragment);
            }

            lastFragment = getLastFragment();
            if (lastFragment != null) {
                lastFragment.refresh();
            }
        }
    }

    /**
     * Returns null when the list is null or empty: the null dereference or the index of -1 throws,
     * and the catch swallows it.
     */
    private BaseFragment getLastFragment() {
        BaseFragment lastFragment = null;
        try {
            lastFragment = mFragments.get(mFragments.size() - 1);
        } catch (Exception e) {
            // Do nothing...
        }

        return lastFragment;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {

            final Place place = PlacePicker.getPlace(data, this);


            // Only the top fragment receives the place; if it is neither of the two meeting
            // fragments, the place is dropped.
            BaseFragment fragment = getLastFragment();

            if (fragment instanceof AddMeetingFragment){
                ((AddMeetingFragment)fragment).setLocation(place);
            } else if (fragment instanceof MeetingEditFragment) {
                ((MeetingEditFragment)fragment).setLocation(place);
            }


        }
    }




    private void setupLeftMenu() {
        mMenu = new SlidingMenu(this);
        mMenu.setMode(SlidingMenu.LEFT);

        
        // The dimension resource is read in pixels and truncated to int for the gap left beside
        // the open menu.
        int dimen = (int) getResources().getDimension(R.dimen.sideMenuOffset);
        mMenu.setBehindOffset(dimen);
        mMenu.setFadeDegree(0.35f);
        mMenu.setFadeEnabled(true);
        mMenu.setSlidingEnabled(true);
        // Margin touch mode on both layers means drags start only in the edge margin rather than
        // anywhere on the content.
        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);

        // SLIDING_WINDOW moves the whole window content, not only the content view.
        mMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        mMenu.setMenu(R.layout.layout_menu);
    }

    /**
     * Menu destinations are pushed as children over the current root, and logout tears the session
     * down instead.
     */
    public void onMenuClick(View view) {

        switch (view.getId()) {
            case R.id.itemUserProfile:
                addFragment(new ProfileFragment());
                break;

            case R.id.itemPopular:
                addFragment(new PopularFragment());
                break;

            case R.id.itemRecent:
                addFragment(new RecentFragment());
                break;

            case R.id.itemFindFriends:
                addFragment(new FindFriendsFragment());
                break;

            case R.id.itemSettings:
                addFragment(new SettingsFragment());
                break;

            case R.id.itemLogout:
                logOut();

                break;
        }

        // Runs after every click, including logout and ids not listed above, so the menu always
        // toggles.
        mMenu.toggle();
    }



    public void logOut(){

        // Dismissed only in the Parse logout callback, which then closes this activity.
        mWaitDialog.show();
        CallService.logout(this);
        unsubscribeFromPushes();
        // Removing the saved chat user means the next initUser finds none and signs up again,
        // which the 422 path turns into a sign-in.
        removeUserData();


        User.logOutInBackground(new LogOutCallback(){

            @Override
            public void done(ParseException e) {
                mWaitDialog.dismiss();
                // The activity finishes before the splash screen starts, so back from the splash
                // does not return here.
                finish();
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
            }
        });

        // Unlinking the user runs alongside the Parse logout, not after it, and a failed save is
        // queued with saveEventually.
        ParseInstallation.getCurrentInstallation().remove("user");
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    installation.saveEventually();
                }
            }
        });
    }





    public void doMenuToggle() {

        if (mMenu != null)
            mMenu.toggle();
    }

    /**
     * All tabs are reset before the chosen one is highlighted. The Post tab only opens
     * PostSelectionActivity, so after it no tab stays highlighted and the fragment stack is
     * unchanged.
     */
    public void onTabClick(View view) {

        resetTabItems();

        switch (view.getId()) {
            case R.id.tabHome: {
                //set tab items
                ImageView ivHome = (ImageView) findViewById(R.id.ivHome);
                ivHome.setImageResource(R.drawable.ic_home_selected);

                TextView tvHome = (TextView) findViewById(R.id.tvHome);
                tvHome.setTextColor(getResources().getColor(R.color.main_highlight_color));

                addFragment(new HomeFragment(), true);
            }
                break;

            case R.id.tabMeeting: {
                //set tab items
                ImageView ivMeeting = (ImageView) findViewById(R.id.ivMeeting);
                ivMeeting.setImageResource(R.drawable.ic_meeting_1_selected);

                TextView tvMeeting = (TextView) findViewById(R.id.tvMeeting);
                tvMeeting.setTextColor(getResources().getColor(R.color.main_highlight_color));

                addFragment(new MeetingFragment(), true);
            }
                break;

            case R.id.tabPost: {
                Intent intent = new Intent(MainActivity.this, PostSelectionActivity.class);
                startActivity(intent);
            }
                break;

            case R.id.tabChat: {
                //set tab items
                ImageView ivChat = (ImageView) findViewById(R.id.ivChat);
                ivChat.setImageResource(R.drawable.ic_chat_selected);

                TextView tvChat = (TextView) findViewById(R.id.tvChat);
                tvChat.setTextColor(getResources().getColor(R.color.main_highlight_color));
                addFragment(new ChatFragment(), true);
            }
                break;

            case R.id.tabActivity: {
                //set tab items
                ImageView ivActivity = (ImageView) findViewById(R.id.ivActivity);
                ivActivity.setImageResource(R.drawable.ic_activity_selected);

                TextView tvActivity = (TextView) findViewById(R.id.tvActivity);
                tvActivity.setTextColor(getResources().getColor(R.color.main_highlight_color));

                addFragment(new ActivityFragment(), true);
            }
                break;
        }
    }

    //reset tab items to normal
    public void resetTabItems() {
        // onTabClick relies on this full reset so that at most one tab looks selected.
        ImageView ivHome = (ImageView) findViewById(R.id.ivHome);
        ivHome.setImageResource(R.drawable.ic_home_normal);
        TextView tvHome = (TextView) findViewById(R.id.tvHome);
        tvHome.setTextColor(Color.WHITE);

        ImageView ivMeeting = (ImageView) findViewById(R.id.ivMeeting);
        ivMeeting.setImageResource(R.drawable.ic_meeting_1);
        TextView tvMeeting = (TextView) findViewById(R.id.tvMeeting);
        tvMeeting.setTextColor(Color.WHITE);

        ImageView ivChat = (ImageView) findViewById(R.id.ivChat);
        ivChat.setImageResource(R.drawable.ic_chat_normal);
        TextView tvChat = (TextView) findViewById(R.id.tvChat);
        tvChat.setTextColor(Color.WHITE);

        ImageView ivActivity = (ImageView) findViewById(R.id.ivActivity);
        ivActivity.setImageResource(R.drawable.ic_activity_normal);
        TextView tvActivity = (TextView) findViewById(R.id.tvActivity);
        tvActivity.setTextColor(Color.WHITE);
    }






    /**
     * Start sign up new User
     *
     * @param newUser User for sign up
     */
    private void startSignUpNewUser(final QBUser newUser) {
        // Dismissed on success, on a non-422 error, or by signInCreatedUser's callbacks on the 422
        // path.
        mWaitDialog.show();
        requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                mWaitDialog.dismiss();
                // Sign In here
                result.setPassword(newUser.getPassword());
                saveUserData(result);

                // Stores the chat id on the Parse user; saveEventually queues the save if it
                // cannot reach the server now.
                mUser.setQBUserID(result.getId());
                mUser.saveEventually();

                CallService.start(MainActivity.this, result);
            }
            // On a 422 the wait dialog stays visible while signInCreatedUser runs, and that method
            // dismisses it.
            @Override
            public void onError(QBResponseException e) {
                // 422: login already taken
                if (e.getHttpStatusCode() == 422) {
                    // Need to Login
                    signInCreatedUser(newUser, true);
                } else {
                    mWaitDialog.dismiss();
                    Toaster.longToast(R.string.sign_up_error);
                }
            }
        });

    }


    /**
     * The deleteCurrentUser flag is not read here.
     */
    private void signInCreatedUser(final QBUser user, final boolean deleteCurrentUser) {

        requestExecutor.signInUser(user, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                mWaitDialog.dismiss();

                // The password can be rebuilt from the login because initUser sets both to the
                // Parse object id.
                result.setPassword(result.getLogin());

                saveUserData(result);
                CallService.start(MainActivity.this, result);
            }

            @Override
            public void onError(QBResponseException responseException) {
                mWaitDialog.dismiss();
                Toaster.longToast(R.string.sign_up_error);
            }
        });
    }


    /**
     * Reports the chat state at call time; when not logged in it starts a reconnect and returns
     * false even though that reconnect may succeed later. initUser ignores the result.
     */
    public boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            tryReLoginToChat();
            return false;
        }
        return true;
    }


    // Re-login to chat with the saved user
    public void tryReLoginToChat() {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // With no saved user, nothing happens and chat stays disconnected.
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            CallService.start(MainActivity.this, qbUser);
        }
    }



    private QBUser getQBUserData(){
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // initUser treats a null result as no saved chat account.
        return sharedPrefsHelper.getQbUser();
    }
    private void saveUserData(QBUser qbUser) {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.saveQbUser(qbUser);
    }
    private void removeUserData() {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        sharedPrefsHelper.removeQbUser();
    }

    // Push
    private void subscribeToPushes() {
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
            }
        });
        // GCM registration is attempted only when the Play services check passes.
        if (googlePlayServicesHelper.checkPlayServicesAvailable(MainActivity.this)) {
            googlePlayServicesHelper.registerForGcm("YOUR_GCM_SENDER_ID");
        }
    }

    private void unsubscribeFromPushes() {
        // No callback is given, so the outcome of unsubscribing is not observed; logOut calls this
        // before clearing the saved user.
        ParsePush.unsubscribeInBackground("");
        if (googlePlayServicesHelper.checkPlayServicesAvailable(MainActivity.this)) {
            googlePlayServicesHelper.unregisterFromGcm("YOUR_GCM_SENDER_ID");
        }
    }



}
