/*
 * Edits the text of an existing post. onCreate loads the Photo by its object id in the background
 * behind the wait dialog, fills the comment field with its text, and closes the screen if no
 * object comes back. onDone saves the changed text and closes only when the save succeeds. It
 * reuses the layout of the post composing screen.
 */
package com.alrotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.control.WaitDialog;
import com.alrotia.parsemodel.Photo;

public class PostEditActivity extends Activity {

	public static final String PARAM_POST_ID = "postId";

	String mPostId;
	EditText etComment;
	
	Photo mPost;
	WaitDialog mWaitDialog;

	/**
	 * Starts the screen with the id of the post to edit as an extra.
	 */
	public static void createPostEditActivity(Context context, String postId) {
		Intent intent = new Intent(context, PostEditActivity.class);
		intent.putExtra(PARAM_POST_ID, postId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);

		mPostId = getIntent().getStringExtra(PARAM_POST_ID);
		etComment = (EditText) findViewById(R.id.etComment);
		mWaitDialog = new WaitDialog(this);
		mWaitDialog.show();
		
		// get target photo
		ParseQuery<Photo> photoQuery = new ParseQuery<Photo>("Photo");
		photoQuery.whereEqualTo("objectId", mPostId);
		photoQuery.getFirstInBackground(new GetCallback<Photo>() {
			@Override
			public void done(Photo object, ParseException e) {
				mWaitDialog.dismiss();
				// A null object, from a failed query or no match for the id, shows a network error
				// and closes the screen.
				if(object != null) {
					mPost = object;
					etComment.setText(mPost.getText());
					
				} else {
					Toast.makeText(getApplicationContext(), R.string.error_network_connection, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}
	
	public void onDone(View v) {
		String comment = etComment.getText().toString();
		
		// An empty comment is rejected only for posts of type TEXT; a post with a null or media
		// type may be saved with empty text.
		if(mPost.getType() != null && mPost.getType().equals(Photo.TEXT) &&
			comment.isEmpty()) {
			Toast.makeText(PostEditActivity.this, R.string.warning_input_comment, Toast.LENGTH_SHORT).show();
	   		return;
		}	
		
		hideSoftKeyboard();
		// Only the text changes; the type and files keep their loaded values.
		mPost.setText(comment);
		
		// upload
		mWaitDialog.show();
		mPost.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// A failed save is shown and the screen stays open with the edited text.
				mWaitDialog.dismiss();
				if(e != null) {
					Toast.makeText(PostEditActivity.this, R.string.error_upload, Toast.LENGTH_SHORT).show();
					return;
				}
				finish();
			}
		});
	}
	
	public void onCancel(View v) {
		hideSoftKeyboard();
		finish();
	}
	
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etComment.getWindowToken(),0);
	}
}
