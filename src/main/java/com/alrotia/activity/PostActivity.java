/*
 * Composes and saves one post as a Photo record, for a text, photo or video chosen by the
 * launching screen. The type code and local file path arrive as intent extras; onDone builds the
 * Photo with the current user, type string and comment, then hands it to the posting method for
 * that type. Media is read into memory, checked against a 10 MB cap and uploaded as a file first;
 * the Photo is saved only after every upload finishes, and the screen closes only on a successful
 * save. The wait dialog covers the whole chain and is dismissed on each exit.
 */
package com.alrotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.callback.OnUploadCompletedListener;
import com.alrotia.control.WaitDialog;
import com.alrotia.parsemodel.Photo;
import com.alrotia.util.CommonUtils;

import java.io.ByteArrayOutputStream;

public class PostActivity extends Activity {

	/**
	 * Intent extra keys read in onCreate.
	 */
	public static final String PARAM_POST_TYPE = "postType";
	public static final String PARAM_FILE_PATH = "filePath";

	public static final int TAKE_VIDEO = 100;

	/**
	 * Post type codes; PostSelectionActivity also uses the two video codes as its request codes.
	 */
	public static final int PARAM_TEXT = 0;
	public static final int PARAM_TAKE_PHOTO = 1;
	public static final int PARAM_CHOOSE_PHOTO = 2;
	public static final int PARAM_TAKE_VIDEO = 3;
	public static final int PARAM_CHOOSE_VIDEO = 4;

	int postType;
	String filePath;
	WaitDialog mWaitDialog;

	EditText etComment;

	/**
	 * Starts the screen with the type and path as extras; text posts never read the path.
	 */
	public static void createPostActivity(Context context, int postType, String filePath) {
		Intent intent = new Intent(context, PostActivity.class);
		intent.putExtra(PARAM_POST_TYPE, postType);
		intent.putExtra(PARAM_FILE_PATH, filePath);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);

		// A missing type extra means a text post.
		postType = getIntent().getIntExtra(PARAM_POST_TYPE, PARAM_TEXT);
		filePath = getIntent().getStringExtra(PARAM_FILE_PATH);

		etComment = (EditText) findViewById(R.id.etComment);
		mWaitDialog = new WaitDialog(this);
	}

	public void onDone(View v) {
		String comment = etComment.getText().toString();

		// Only text posts require a comment; a media post may have an empty one.
		if(postType == PARAM_TEXT && comment.isEmpty()) {
			Toast.makeText(PostActivity.this, R.string.warning_input_comment, Toast.LENGTH_SHORT).show();

		} else {
			hideSoftKeyboard();
			Photo photo = new Photo();
			photo.setUser(ParseUser.getCurrentUser());
			photo.setType(getTypeString());
			photo.setText(comment);

			// A type code outside the five constants matches no branch, so nothing is posted.
			if(postType == PARAM_TEXT) {
				postText(photo);

			} else if(postType == PARAM_TAKE_VIDEO || postType == PARAM_CHOOSE_VIDEO) {
				postVideo(photo);

			} else if(postType == PARAM_TAKE_PHOTO || postType == PARAM_CHOOSE_PHOTO) {
				postPhoto(photo);

			}
		}
	}

	private void postText(final Photo post) {
		mWaitDialog.show();
		post.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// A failed save is shown and the screen stays open with the typed text.
				mWaitDialog.dismiss();
				if(e != null) {
					showErrorMessage(R.string.error_upload);
					return;
				}
				finish();
			}
		});
	}

	private void postPhoto(final Photo post) {
		mWaitDialog.show();
		// photo
		final byte[] data = CommonUtils.readStream(filePath);
		if(data == null) {
			mWaitDialog.dismiss();
			showErrorMessage(R.string.error_upload);
			return;
		}
		// 10 MB upload limit
		if(data.length > 10485760) {
			mWaitDialog.dismiss();
			showErrorMessage(R.string.error_too_large_size);
			return;
		}

		// upload
		final OnUploadCompletedListener listener = new OnUploadCompletedListener() {

			@Override
			public void onFileUploadFinished(ParseFile file, ParseException e) {
				if(file != null) {
					// The same uploaded file serves as both thumbnail and full image.
					post.setThumbnail(file);
					post.setImage(file);
					post.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							mWaitDialog.dismiss();
							if(e != null) {
								showErrorMessage(R.string.error_upload);
								return;
							}
							finish();
						}
					});
				} else {
					mWaitDialog.dismiss();
					showErrorMessage(R.string.error_upload);
				}

			}
		};
		CommonUtils.uploadFileToParse(data, listener);
	}

	private void postVideo(final Photo post) {
		mWaitDialog.show();
		final byte[] data = CommonUtils.readStream(filePath);
		if(data == null) {
			mWaitDialog.dismiss();
			showErrorMessage(R.string.error_upload);
			return;
		}
		// 10 MB upload limit
		if(data.length > 10485760) {
			mWaitDialog.dismiss();
			showErrorMessage(R.string.error_too_large_size);
			return;
		}

		// upload
		OnUploadCompletedListener listener = new OnUploadCompletedListener() {

			@Override
			public void onFileUploadFinished(ParseFile file, ParseException e) {
				// Uploads run in sequence: the video file, then a thumbnail made from it, then the
				// Photo save; each failure dismisses the dialog and shows a toast.
				if(file == null) {
					mWaitDialog.dismiss();
					showErrorMessage(R.string.error_upload);

				} else {

					post.setVideoFile(file);

					// create thumbnail
					byte[] thumbData;
					try {
						// The thumbnail is built from the local file, not the uploaded one; a null
						// bitmap fails at compress and lands in the catch below.
						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 100 has no effect here.
						thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
						thumbData = stream.toByteArray();

					} catch (Exception e1) {
						e1.printStackTrace();
						mWaitDialog.dismiss();
						showErrorMessage(R.string.error_upload);
						return;
					}

					// upload thumbnail
					OnUploadCompletedListener listener = new OnUploadCompletedListener() {
						@Override
						public void onFileUploadFinished(ParseFile file,
								ParseException e) {
							if(file != null) {
								// The post is saved only once both the video and thumbnail files
								// are attached.
								post.setVideoThumbnail(file);

								post.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										mWaitDialog.dismiss();
										if(e != null) {
											showErrorMessage(R.string.error_upload);
											return;
										}
										finish();
									}
								});
							} else {
								mWaitDialog.dismiss();
								showErrorMessage(R.string.error_upload);
							}
						}
					};
					CommonUtils.uploadFileToParse(thumbData, listener);

				}

			}
		};		
		CommonUtils.uploadFileToParse(data, listener);
	}

	private void showErrorMessage(int res_id) {
		Toast.makeText(PostActivity.this, res_id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Maps the type code to the stored type string: text and unknown codes become Photo.TEXT,
	 * video codes Photo.VIDEO, and photo codes an empty string.
	 */
	private String getTypeString() {
		String s;
		switch(postType) {
		case PARAM_TEXT:
			s = Photo.TEXT;
			break;
		case PARAM_TAKE_PHOTO:
		case PARAM_CHOOSE_PHOTO:
			s = "";
			break;
		case PARAM_TAKE_VIDEO:
		case PARAM_CHOOSE_VIDEO:
			s = Photo.VIDEO;
			break;

		default:
			s = Photo.TEXT;
		}
		return s;
	}

	public void onCancel(View v) {
		hideSoftKeyboard();
		finish();
	}

	/**
	 * Hides the keyboard via the comment field's window token; used before posting and on cancel.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etComment.getWindowToken(),0);
	}
}
