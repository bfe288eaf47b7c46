/*
 * Lets the user pick what to post, passes the result on to PostActivity, then closes itself.
 * Photos go through PhotoTaker, whose crop listener opens PostActivity with the cropped file path.
 * Videos use the system capture or gallery intent, and onActivityResult turns the returned content
 * URI into a file path. Text posts open PostActivity at once with an empty path. The screen
 * finishes after each hand-off, and a video picker also closes it when cancelled.
 */
package com.alrotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.alrotia.R;
import com.alrotia.phototaker.PhotoTaker;
import com.alrotia.util.CommonUtils;

public class PostSelectionActivity extends Activity {

	/**
	 * Created on each photo tap, so onActivityResult has a PhotoTaker to forward to only after a
	 * photo option is used.
	 */
	PhotoTaker photoTaker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_selection);
	}

	public void onTakePhoto(View v) {
		photoTaker = new PhotoTaker(this);
		photoTaker.setCropfinishListener(new PhotoTaker.OnCropFinishListener() {
			@Override
			public boolean OnCropFinish(Uri uri) {
				if(uri != null) {
					String path = uri.getEncodedPath();
					// Taken photos are passed with the choose-photo code; PostActivity handles
					// both photo codes the same way.
					PostActivity.createPostActivity(PostSelectionActivity.this, PostActivity.PARAM_CHOOSE_PHOTO, path);
				}
				
				finish();
				return false;
			}
		});
		
		photoTaker.doImageCapture();
	}
	
	public void onTakeVideo(View v) {
		// The video post type codes double as request codes so onActivityResult can tell the two
		// video flows apart.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(intent, PostActivity.PARAM_TAKE_VIDEO);
	}
	
	public void onChoosePhoto(View v) {
		photoTaker = new PhotoTaker(this);
		photoTaker.setCropfinishListener(new PhotoTaker.OnCropFinishListener() {
			@Override
			public boolean OnCropFinish(Uri uri) {
				if(uri != null) {
					String filePath = uri.getEncodedPath();
					PostActivity.createPostActivity(PostSelectionActivity.this, PostActivity.PARAM_CHOOSE_PHOTO, filePath);
				}
				
				finish();
				return false;
			}
		});
		photoTaker.doPickImage();
	}
	
	public void onChooseVideo(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PostActivity.PARAM_CHOOSE_VIDEO);
	}
	
	public void onPostText(View v) {
		PostActivity.createPostActivity(this, PostActivity.PARAM_TEXT, "");
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PostActivity.PARAM_TAKE_VIDEO) {
			if(resultCode == RESULT_OK) {
				// Only a RESULT_OK result is posted; a cancelled capture still closes this screen.
				Uri uri = data.getData();
				String filePath = CommonUtils.getPathFromUri(this, uri);
				PostActivity.createPostActivity(this, PostActivity.PARAM_TAKE_VIDEO, filePath);
			}
			
			finish();
			
		} else if(requestCode == PostActivity.PARAM_CHOOSE_VIDEO) {
			if(resultCode == RESULT_OK) {
				Uri uri = data.getData();
				String filePath = CommonUtils.getPathFromUri(this, uri);
				PostActivity.createPostActivity(this, PostActivity.PARAM_CHOOSE_VIDEO, filePath);
			}
			
			finish();
			
		} else {
			// Every other request code belongs to PhotoTaker's camera, gallery or crop steps.
			if(photoTaker != null) {
				photoTaker.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
