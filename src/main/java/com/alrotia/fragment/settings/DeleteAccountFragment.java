package com.alrotia.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.SensitiveData;
import com.alrotia.parsemodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen that deletes the signed-in account after the user re-enters email and password, then
 * removes the user's rows class by class and logs out.
 */
public class DeleteAccountFragment extends BaseFragment {

    User mUser;
    TextView tvDone;
    View layoutDeleteAccount;
    EditText etEmail, etPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_delete_account, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cached when the view is created; deleteUser() later deletes this object, not the one
        // returned by the login call.
        mUser = (User) ParseUser.getCurrentUser();

        //UI
        tvDone = (TextView) mRootView.findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });

        etEmail = (EditText) mRootView.findViewById(R.id.etEmail);
        etPassword = (EditText) mRootView.findViewById(R.id.etOldPassword);

        layoutDeleteAccount = (View)mRootView.findViewById(R.id.layoutDeleteAccount);
        // The whole row is the tap target, not just its label.
        layoutDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDeleteAccount();
            }
        });
    }

    /**
     * Validates input, re-authenticates, then starts the deletion chain. The wait dialog stays up
     * from here until login or a step fails or the user object is deleted.
     */
    private void doDeleteAccount(){
        final String email = etEmail.getText().toString();
        final String password = etPassword.getText().toString();

        // Both fields are required, so no login request is sent with an empty credential.
        if(email.isEmpty() || password.isEmpty()){
            Toast.makeText(getContext(), "Please input email & password.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the signed-in account may be deleted here: its username is the email it logs in with.
        if(!email.equals(mUser.getUsername())){
            Toast.makeText(getContext(), "Please input your own email & password.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog stays up for the whole chain, so it is dismissed only on a failure or at the
        // end of deleteUser().
        mWaitDialog.show();

        // Logging in again confirms the credentials before anything is deleted.
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                if(e == null){
                    //delete the user's data, then the account
                    deletePosts((User) user);
                }else {
                    //failed to log in
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    mWaitDialog.dismiss();
                }
            }
        });
    }

    /**
     * First step of the chain: Photo, then Activity, then Meeting, then SensitiveData, then the
     * user. Each step starts the next one only from inside its delete callback, so the steps run
     * one after another; a failed find or delete ends the chain with its error, and the user stays.
     * A step that found a full page of 1000 rows runs again before the next one starts.
     */
    private void deletePosts(final User user){
        ParseQuery<Photo> myPhotoQuery = new ParseQuery<Photo>("Photo");
        myPhotoQuery.whereEqualTo(Photo.FIELD_USER, user);

        ParseQuery<Photo> repostQuery = new ParseQuery<Photo>("Photo");
        repostQuery.whereMatchesQuery(Photo.FIELD_REPOST, myPhotoQuery);

        List<ParseQuery<Photo>> queries = new ArrayList<ParseQuery<Photo>>();
        queries.add(myPhotoQuery);
        queries.add(repostQuery);

        // Both conditions go into one OR query, so a single find and a single batch delete cover
        // them.
        ParseQuery<Photo> mainQuery = ParseQuery.or(queries);
        mainQuery.setLimit(1000);
        mainQuery.findInBackground(new FindCallback<Photo>() {
            @Override
            public void done(final List<Photo> objects, ParseException e) {
                if(e != null){
                    stopWithError(e);
                    return;
                }
                ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null){
                            stopWithError(e);
                            return;
                        }
                        // Moves on from inside the delete callback so the steps never overlap.
                        if(objects.size() == 1000){
                            deletePosts(user);
                            return;
                        }
                        deleteActivities(user);
                    }
                });
            }
        });
    }

    private void deleteActivities(final User user){
        ParseQuery<Activity> toUserQuery = new ParseQuery<Activity>("Activity");
        toUserQuery.whereEqualTo(Activity.FIELD_TO_USER, user);

        ParseQuery<Activity> fromUserQuery = new ParseQuery<Activity>("Activity");
        fromUserQuery.whereEqualTo(Activity.FIELD_FROM_USER, user);

        List<ParseQuery<Activity>> queries = new ArrayList<ParseQuery<Activity>>();
        queries.add(toUserQuery);
        queries.add(fromUserQuery);

        // Covers activities both sent and received by the user.
        ParseQuery<Activity> mainQuery = ParseQuery.or(queries);
        mainQuery.setLimit(1000);
        mainQuery.findInBackground(new FindCallback<Activity>() {
            @Override
            public void done(final List<Activity> objects, ParseException e) {
                if(e != null){
                    stopWithError(e);
                    return;
                }
                ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null){
                            stopWithError(e);
                            return;
                        }
                        if(objects.size() == 1000){
                            deleteActivities(user);
                            return;
                        }
                        deleteMeetings(user);
                    }
                });
            }
        });
    }

    private void deleteMeetings(final User user){
        ParseQuery<Meeting> meetingQuery = new ParseQuery<Meeting>("Meeting");
        // Same key as Meeting.FIELD_USER.
        meetingQuery.whereEqualTo("user", user);
        meetingQuery.setLimit(1000);
        meetingQuery.findInBackground(new FindCallback<Meeting>() {
            @Override
            public void done(final List<Meeting> objects, ParseException e) {
                if(e != null){
                    stopWithError(e);
                    return;
                }
                ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null){
                            stopWithError(e);
                            return;
                        }
                        if(objects.size() == 1000){
                            deleteMeetings(user);
                            return;
                        }
                        deleteSensitiveData(user);
                    }
                });
            }
        });
    }

    private void deleteSensitiveData(final User user){
        ParseQuery<SensitiveData> sensitiveDataQuery = new ParseQuery<SensitiveData>("SensitiveData");
        sensitiveDataQuery.whereEqualTo(SensitiveData.FIELD_USER, user);
        sensitiveDataQuery.findInBackground(new FindCallback<SensitiveData>() {
            @Override
            public void done(List<SensitiveData> objects, ParseException e) {
                if(e != null){
                    stopWithError(e);
                    return;
                }
                ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null){
                            stopWithError(e);
                            return;
                        }
                        deleteUser();
                    }
                });
            }
        });
    }

    /**
     * Last step. The user row goes only after every row that points to it has been handled.
     */
    private void deleteUser(){
        // Deleted as a batch of one: this SDK's deleteInBackground reports no failed delete.
        ParseObject.deleteAllInBackground(Collections.singletonList(mUser), new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // A failed delete leaves the account in place, so the app does not log out.
                if(e != null){
                    stopWithError(e);
                    return;
                }
                // The dialog shown in doDeleteAccount() is closed here on the success path.
                mWaitDialog.dismiss();
                ((MainActivity)getActivity()).logOut();
            }
        });
    }

    /**
     * Ends the chain at a failed step: shows its error and closes the wait dialog.
     */
    private void stopWithError(ParseException e){
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        mWaitDialog.dismiss();
    }
}
