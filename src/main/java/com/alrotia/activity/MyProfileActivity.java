/*
 * Edits the signed-in user's profile. Public fields live on the inherited mUser, while gender,
 * birthday and email also go to a separate SensitiveData record owned by that user. initUI fills
 * the fields from mUser, wires pickers for gender and birthday and photo pickers for the header
 * and profile images, then starts loading the SensitiveData record in the background. Picked
 * photos are cropped by PhotoTaker, shown at once from the local file, then uploaded and saved on
 * the user right away, apart from onSave. onSave writes the user first and only after that
 * succeeds writes the SensitiveData record, then closes the screen.
 */
package com.alrotia.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.callback.OnUploadCompletedListener;
import com.alrotia.parsemodel.SensitiveData;
import com.alrotia.phototaker.PhotoTaker;
import com.alrotia.util.CommonUtils;
import com.alrotia.util.ImageUtil;

import java.util.Calendar;

public class MyProfileActivity extends BaseActivity {

	/**
	 * Shared by both photo pickers; each tap replaces its crop listener, so the last tapped picker
	 * decides which image the result goes to.
	 */
	PhotoTaker photoTaker;

	EditText etName;
	EditText etMention;
	EditText etBio;
	EditText etCity;
	EditText etWebsite;

	EditText etEmail;
	TextView tvBirthday;
	TextView tvGender;

	ImageView ivHeaderPicture;
	ImageView ivProfilePhoto;
	
	View layoutHeaderPhoto;
	View layoutProfilePhoto;

	/**
	 * Choices for the gender dialog; index 0 is also preselected when no gender is set.
	 */
	String[] genderItems = {SensitiveData.MALE, SensitiveData.FEMALE};
	
	/**
	 * Stays null until loadSensitiveData finds a record, and stays null when the user has none
	 * yet; onSave then creates it.
	 */
	SensitiveData mSensitiveData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		photoTaker = new PhotoTaker(this);
		initUI();
	}

	private void initUI() {
		// name
		etName = (EditText) findViewById(R.id.etName);
		etName.setText(mUser.getDisplayName());

		// mention
		etMention = (EditText) findViewById(R.id.etMention);
		etMention.setText(mUser.getMention());

		// bio
		etBio = (EditText) findViewById(R.id.etBio);
		etBio.setText(mUser.getBio());

		// city
		etCity = (EditText) findViewById(R.id.etCity);
		etCity.setText(mUser.getCity());

		// web site
		etWebsite = (EditText) findViewById(R.id.etWebsite);
		etWebsite.setText(mUser.getWebSite());

		// email
		etEmail = (EditText) findViewById(R.id.etEmail);
		etEmail.setText(mUser.getEmail());

		// gender
		tvGender = (TextView) findViewById(R.id.tvGender);
		tvGender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGenderDialog();
			}
		});
		
		// birthday, stored as dd-MM-yyyy
		tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		tvBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the date back from the label so the picker opens on the current value; for
				// example "05-03-1990" opens on day 5, zero-based month 2, year 1990.
				String birthday = tvBirthday.getText().toString();
				
				int year = 1990;
				int month = 1;
				int day = 1;
				
				if(!birthday.isEmpty()) {
					String[] bArray = birthday.split("-");
					// A text with fewer than three dash-separated parts keeps the fixed fallback
					// values set above.
					if(bArray.length >=3) {
						year = Integer.parseInt(bArray[2]);
						month = Integer.parseInt(bArray[1]) - 1;
						day = Integer.parseInt(bArray[0]);
					}
					
				} else {
					// With no birthday yet, the picker opens on today's date.
					Calendar c = Calendar.getInstance();
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);
					
				}
				
				DatePickerDialog dpdDialog = new DatePickerDialog(MyProfileActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based, so one is added back; picking day 7 of
						// zero-based month 2 in 1985 writes "07-03-1985", the same dd-MM-yyyy form
						// parsed above.
						tvBirthday.setText(String.format("%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year));

					}
				}, year, month, day);
				dpdDialog.show();
			}
		});
		
		// header picture
		ivHeaderPicture = (ImageView) findViewById(R.id.ivHeaderPicture);
		String url = mUser.getHeaderPictureUrl();
		// A null URL leaves the image view unchanged.
		if(url != null) {
			ImageUtil.displayUserImage(ivHeaderPicture, url, null);
		}

		layoutHeaderPhoto = findViewById(R.id.layoutHeaderPhoto);
		layoutHeaderPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set on each tap because photoTaker is shared with the profile
				// photo picker.
				photoTaker.setCropfinishListener(new PhotoTaker.OnCropFinishListener() {
					@Override
					public boolean OnCropFinish(Uri uri) {
						if(uri != null) {
							String path = uri.getEncodedPath();
							// The cropped file is shown straight from the local path with the
							// no-cache variant, before the upload starts.
							ImageUtil.displayUserImageWithNoCache(ivHeaderPicture, "file://" + path, null);
							uploadHeaderImageFile(path);
						}
						return false;
					}
				});
				photoTaker.doShowDialog();
			}
		});
		
		// profile small photo
		ivProfilePhoto = (ImageView) findViewById(R.id.ivProfilePhoto);
		String profileUrl = mUser.getProfileSmallPictureUrl();
		if(profileUrl != null) {
			ImageUtil.displayUserImage(ivProfilePhoto, profileUrl, null);
		}

		layoutProfilePhoto = findViewById(R.id.layoutProfilePhoto);
		layoutProfilePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoTaker.setCropfinishListener(new PhotoTaker.OnCropFinishListener() {
					@Override
					public boolean OnCropFinish(Uri uri) {
						if(uri != null) {
							String path = uri.getEncodedPath();
							ImageUtil.displayUserImageWithNoCache(ivProfilePhoto, "file://" + path, null);
							// Same upload flow as the header picture, but saved into the profile
							// picture fields.
							uploadProfileImageFile(path);
						}
						return false;
					}
				});
				photoTaker.doShowDialog();
			}
		});

		// load other sensitive data
		loadSensitiveData();
	}

	private void showGenderDialog() {
		String gender = tvGender.getText().toString();
		int index;
		// An empty label and a label equal to the first item both select index 0; any other text
		// selects index 1.
		if(gender.isEmpty()) {
			index = 0;
		} else if(genderItems[0].equals(gender)) {
			index = 0;
		} else {
			index = 1;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(genderItems, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row, so it indexes genderItems directly.
				tvGender.setText(genderItems[which]);
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Takes the first SensitiveData row for this user, from the network or else the cache. On a
	 * miss the object is null, so onSave creates a new record; any other error is shown and the
	 * screen closes, so no second record is made.
	 */
	private void loadSensitiveData() {
		ParseQuery<SensitiveData> query = new ParseQuery<SensitiveData>("SensitiveData");
		query.whereEqualTo(SensitiveData.FIELD_USER, mUser);
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.getFirstInBackground(new GetCallback<SensitiveData>() {
			@Override
			public void done(SensitiveData object, ParseException e) {
				// OBJECT_NOT_FOUND means the user has no record yet, so it falls through with a
				// null object and updateSensitiveData leaves the labels unchanged.
				if(e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
					Toast.makeText(MyProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				mSensitiveData = object;
				updateSensitiveData();
			}
		});
	}
	
	private void updateSensitiveData() {
		// Only a loaded record fills the gender and birthday labels; otherwise they keep whatever
		// they already show.
		if(mSensitiveData != null) {
			tvGender.setText(mSensitiveData.getGender());
			tvBirthday.setText(mSensitiveData.getBirthday());
		}
	}
	
	private void uploadHeaderImageFile(String path) {
		// The wait dialog is shown before the file read, so every exit below dismisses it: read
		// failure, a null uploaded file, or the end of the user save whatever its outcome.
		mWaitDialog.show();
		byte[] data;
		try {
			data = CommonUtils.readStream(path);
		} catch (Exception e) {
			e.printStackTrace();
			mWaitDialog.dismiss();
			return;
		}
		
		// upload
		OnUploadCompletedListener listener = new OnUploadCompletedListener() {
			@Override
			public void onFileUploadFinished(ParseFile file, ParseException e) {
				if(file != null) {
					// The uploaded file is attached to the user and saved at once, separately from
					// onSave.
					mUser.setHeaderPicture(file);

					mUser.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							mWaitDialog.dismiss();
						}
					});
				} else {
					mWaitDialog.dismiss();
				}
			}
		};
		CommonUtils.uploadFileToParse(data, listener);
	}
	
	private void uploadProfileImageFile(String path) {
		mWaitDialog.show();
		byte[] data;
		try {
			data = CommonUtils.readStream(path);
		} catch (Exception e) {
			e.printStackTrace();
			mWaitDialog.dismiss();
			return;
		}
		
		// upload
		OnUploadCompletedListener listener = new OnUploadCompletedListener() {
			@Override
			public void onFileUploadFinished(ParseFile file, ParseException e) {
				if(file != null) {
					// One uploaded file fills both the small and the medium profile picture
					// fields.
					mUser.setProfilePictureSmall(file);
					mUser.setProfilePictureMedium(file);

					mUser.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							mWaitDialog.dismiss();
						}
					});
				} else {
					mWaitDialog.dismiss();
				}
			}
		};
		CommonUtils.uploadFileToParse(data, listener);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards camera, gallery and crop results to PhotoTaker, which then calls the crop
		// listener set by the last tapped picker.
		if(photoTaker != null) {
			photoTaker.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onDone(View v) {
		finish();
	}

	public void onSave(View v) {
		mUser.setDisplayName(etName.getText().toString());
		// Find friends searches the lowercase copy of the name.
		mUser.setDisplayNameLower(etName.getText().toString().toLowerCase());
		// Drops the first "@" wherever it is, so "@sam" becomes "sam" and "a@b@c" becomes "ab@c".
		mUser.setMention(etMention.getText().toString().replaceFirst("@", ""));
		mUser.setBio(etBio.getText().toString());
		mUser.setCity(etCity.getText().toString());
		mUser.setWebsite(etWebsite.getText().toString());
		mUser.setEmail(etEmail.getText().toString());
		// The email is also stored as the user name, so both change together.
		mUser.setUserName(etEmail.getText().toString());
		
		mWaitDialog.show();
		// The user save comes first; the SensitiveData record is written only when it succeeds,
		// and an error leaves the screen open with a toast.
		mUser.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if(e != null) {
					Toast.makeText(MyProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					mWaitDialog.dismiss();
				} else {
					if(mSensitiveData == null) {
						// A first save creates the record, links it to the user and gives it an
						// ACL built from mUser, which grants that user read and write access.
						mSensitiveData = new SensitiveData();
						mSensitiveData.setUser(mUser);
						
						ParseACL defaultACL = new ParseACL(mUser);
						mSensitiveData.setACL(defaultACL);
					}
					mSensitiveData.setGender(tvGender.getText().toString());
					mSensitiveData.setBirthday(tvBirthday.getText().toString());
					mSensitiveData.setEmail(etEmail.getText().toString());
					
					mSensitiveData.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							// A failed sensitive save is shown and the screen stays open.
							mWaitDialog.dismiss();
							if(e != null) {
								Toast.makeText(MyProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								return;
							}
							finish();
						}
					});
				}
			}
		});
	}

}
