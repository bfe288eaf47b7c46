/*
 * Signs a user up with name, password and email, checking the fields in order and creating a Parse
 * user whose username is the email. On success it creates follow records toward a fixed list of
 * user ids and opens MainActivity. onFacebookSignUp instead logs in through Facebook; a new
 * account is filled in from the Graph "me" request before the main screen opens, and an existing
 * one goes straight there. onActivityResult hands results to ParseFacebookUtils so that login can
 * finish.
 */
package com.alrotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.alrotia.R;
import com.alrotia.control.WaitDialog;
import com.alrotia.parsemodel.User;
import com.alrotia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SignUpActivity extends Activity {
	private String TAG = "SignUp";
	protected WaitDialog mWaitDialog;
	
	public TextView tvTitle;
	public ImageView ivBack;
	public EditText tvPassword, tvFirstName, tvLastName, tvEmail;
	public Button btnSignUp;
	/**
	 * Set from the current Facebook token each time updateNewUserInfo runs, and passed to the
	 * Graph request.
	 */
	public AccessToken accessToken;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		
		// Register your parse models
	    ParseObject.registerSubclass(com.alrotia.parsemodel.Activity.class);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.signup);
		
		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mWaitDialog = new WaitDialog(SignUpActivity.this);
		
		tvPassword = (EditText) findViewById(R.id.tvPassword);
		tvFirstName = (EditText) findViewById(R.id.tvFirstName);
		tvLastName = (EditText) findViewById(R.id.tvLastName);
		tvEmail = (EditText) findViewById(R.id.tvEmail);
		
		btnSignUp = (Button) findViewById(R.id.btnSignUp);
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String firstName = tvFirstName.getText().toString();
				String lastName = tvLastName.getText().toString();
				
				// The checks stop at the first failure, so only one toast shows: an empty first
				// name and an empty password give only the name message. Text is not trimmed, so a
				// single space passes isEmpty.
				if(firstName.isEmpty() || lastName.isEmpty())
				{
					showToast(R.string.wrong_invalid_name);
					return;
				}
				
				String password = tvPassword.getText().toString();
				
				if(password.isEmpty())
				{
					showToast(R.string.wrong_password_empty);
					return;
				}
				
				String email = tvEmail.getText().toString();
				
				if(email.isEmpty())
				{
					showToast(R.string.wrong_email_empty);
					return;
				}
				// The format check runs only after the empty check, so an empty email gets its own
				// message.
				if(!StringUtils.isEmailValid(email))
				{
					showToast(R.string.wrong_invalid_email);
					return;
				}
				
				// Names are joined with one space, so "Ann" and "Lee" become "Ann Lee".
				doSignUp(firstName + " " + lastName, password, email);
			}
		});
	}
	
	private void goToMainActivity()
	{
		Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
		startActivity(intent);
		// finish removes the sign-up screen, so going back from MainActivity does not return here.
		finish();
	}
	
	private void doSignUp(String userName, String password, String email)
	{
		User newUser = new User(true);
	    // The email serves as both username and email, so the account logs in with its email.
	    newUser.setUsername(email);
	    newUser.setPassword(password);
	    newUser.setEmail(email);
	    
	    newUser.setDisplayNameLower(userName.toLowerCase());
	    // replace removes every space: "Ann Mary Lee" gives the mention "annmarylee".
	    newUser.setMention(userName.toLowerCase().replace(" ", ""));
	    newUser.setDisplayName(userName);

	    // The dialog is dismissed first in the callback, whether the sign-up worked or failed.
	    mWaitDialog.show();
	    // Call the Parse signup method
	    newUser.signUpInBackground(new SignUpCallback() 
	    {	
			@Override
			public void done(ParseException e) 
			{
				mWaitDialog.dismiss();
				if(e == null)
				{
					Log.e(TAG, "SignUp successful!");
					// Runs only after sign-up succeeds, because the follow records use the current
					// user as sender. The query is asynchronous, so the main screen opens without
					// waiting for it.
					autoFollowDevelopers();
					goToMainActivity();
				}
				else
				{
					String errorString = e.getMessage();
					Toast.makeText(SignUpActivity.this, errorString, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private void autoFollowDevelopers()
	{
		List<String> ids = new ArrayList<String>();
		ids.add("cvOHKg4uc8");
		ids.add("ylFpROIHx9");
		
		Log.i("Log", "Query to find friends in Parse...");
		ParseQuery<ParseUser> friendsQuery = ParseUser.getQuery();
		// Matches users whose objectId is in the list; an id with no user just yields fewer
		// results.
		friendsQuery.whereContainedIn("objectId", ids);
		friendsQuery.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> objects, ParseException e) {
				// On an error or a null list, no follow records are made and the flag is not set.
				if (e == null && objects != null) {
					ParseUser me = ParseUser.getCurrentUser();
					for (ParseUser friend : objects) {
						com.alrotia.parsemodel.Activity newActivity = new com.alrotia.parsemodel.Activity();
						newActivity.setFromUser(me);
						newActivity.setToUser(friend);
						newActivity.setType("follow");
						// saveEventually queues the save, so it can finish later if the device is
						// offline.
						newActivity.saveEventually();
					}
					// Set once after the loop, without waiting for the queued saves.
					me.put("userAlreadyAutoFollowedFacebookFriends", true);
					me.saveInBackground();
					Log.i("Log", "Query to find friends in Parse success");
				} else {
					Log.i("Log", "Query to find friends in Parse failed");
				}
			}
		});
	}
	
	private void showToast(int res_id)
	{
		Toast.makeText(SignUpActivity.this, res_id, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the Facebook login started in onFacebookSignUp would not reach
		// its LogInCallback.
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onFacebookSignUp(View view)
	{
		List<String> permissions = Arrays.asList("email", "public_profile");
		ParseFacebookUtils.logInWithReadPermissionsInBackground(SignUpActivity.this, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				// A null user covers both a cancelled and a failed login; err is not read.
				if (user == null) {
					Toast.makeText(SignUpActivity.this, R.string.facebook_login_failed, Toast.LENGTH_SHORT).show();
			    } else if (user.isNew()) {
					updateNewUserInfo((User)user);
			    } else {
			    	goToMainActivity();
			    }
			}
		});
	}
	
	private void updateNewUserInfo(final User user)
	{
		accessToken = AccessToken.getCurrentAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response)
			{
				// getString throws when a field is absent, for example when email was not granted,
				// and a failed request gives a null object. The save is then skipped, the failure is
				// shown, and the account just made is removed and signed out, so a later try starts
				// afresh.
				try {
					String userName = object.getString("name");
					user.put("email", object.getString("email"));
					user.put("facebookId", object.getString("id"));
					user.put("username", object.getString("email"));
					// Same lower-case, space-free form as the mention in doSignUp.
					user.put("usernameFix", userName.toLowerCase().replace(" ", ""));
					user.put("displayName", userName);
					user.put("displayName_lower", userName.toLowerCase());
					user.put("pushnotification", "YES");
					user.put("firstLaunch", "Yes");
					user.put("readreceipt", "YES");
					user.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
						    // The main screen opens whether or not the save worked, since e is not
						    // checked.
						    goToMainActivity();
						}
					});
					
				} catch (Exception e) {
					Log.e("Facebook_login", e.getMessage());
					Toast.makeText(SignUpActivity.this, R.string.facebook_login_failed, Toast.LENGTH_SHORT).show();
					user.deleteInBackground(new DeleteCallback() {
						@Override
						public void done(ParseException e) {
							ParseUser.logOutInBackground();
						}
					});
				}
				// Runs after either branch; it logs "null" when the request returned no object.
				Log.e("Facebook_login", String.valueOf(object));
		    }
		});
		
		Bundle parameters = new Bundle();
		// Six fields are requested, but the callback reads only id, name and email.
		parameters.putString("fields", "id,name,link,gender,birthday,email");
		request.setParameters(parameters);
		request.executeAsync();
	}
}
