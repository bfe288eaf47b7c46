/*
 * Builds one feed row for a post and wires each control on it to the parent fragment or to Parse.
 * The constructor fills a ViewHolder and shows the author, the repost author, the text, the media
 * and the age. It then derives the like and comment counts from the shared activities list through
 * queryForActivitiesOnPost. Taps on like, repost and share go to doLike, doRepost and doShare;
 * doLike reads the count back from the row and edits the same activities list, so that list links
 * the count, the like icon and later taps. For a repost, counts, likes and detail screens target
 * the original post.
 */
package com.alrotia.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.activity.ContentsViewActivity;
import com.alrotia.callback.SaveCallbackWithObject;
import com.alrotia.control.WaitDialog;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeFormatter;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;

public class PostItemView {
	/**
	 * Set once in the constructor; doLike and updateLike reach the row's widgets through it after
	 * the constructor returns.
	 */
	private final ViewHolder holder;
	private View view;
	private Context mContext;
	private BaseFragment parentFragment;
	private User me;
	private Photo mPost;
	/**
	 * The caller's list itself, not a copy, so likes added or removed in doLike also change the
	 * caller's list; null means the activities are unknown, which blocks liking.
	 */
	private ArrayList<Activity> mActivities;
	private WaitDialog mWaitDialog;

	public ViewHolder getViewByHolder() {
		return holder;
	}

	public View getView() {
		return view;
	}

	public PostItemView(final BaseFragment fragment, View convertView, final Photo post, final ArrayList<Activity> activities) {
		parentFragment = fragment;
		mContext = parentFragment.getContext();
		mWaitDialog = new WaitDialog(mContext);
		me = (User)ParseUser.getCurrentUser();
		mActivities = activities;

		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
		View itemView = vi.inflate(R.layout.list_item_post, null);	

		holder = new ViewHolder();
		holder.rootView = itemView;
		holder.tvUserName = (TextView)itemView.findViewById(R.id.tvUserName);
		holder.ivUserPhoto = (ImageView)itemView.findViewById(R.id.ivUserPhoto);
		holder.tvOrgPostedUserName = (TextView)itemView.findViewById(R.id.tvOrgPostedUserName);
		holder.tvWhen = (TextView)itemView.findViewById(R.id.tvWhen);
		holder.layoutMainInfo = itemView.findViewById(R.id.layoutMainInfo);
		holder.layoutContent = itemView.findViewById(R.id.layoutContent);
		holder.ivImage = (ImageView)itemView.findViewById(R.id.ivImage);
		holder.ivPlay = (ImageView)itemView.findViewById(R.id.ivPlay);
		holder.tvComment = (TextView)itemView.findViewById(R.id.tvComment);
		holder.ivLike = (ImageView)itemView.findViewById(R.id.ivLike);
		holder.tvLikeNumber = (TextView)itemView.findViewById(R.id.tvLikeNumber);
		holder.ivComment = (ImageView)itemView.findViewById(R.id.ivComment);
		holder.tvCommentNumber = (TextView)itemView.findViewById(R.id.tvCommentNumber);
		holder.ivShare = (ImageView)itemView.findViewById(R.id.ivShare);
		holder.ivRepost = (ImageView)itemView.findViewById(R.id.ivRepost);				
		holder.loadingProgress = (ProgressBar)itemView.findViewById(R.id.progress_file);

		// The holder is stored as the view's tag so code holding only the row view can get the
		// bound widgets back.
		itemView.setTag(holder);

		// User
		mPost = post;
		final User postUser = post.getUser();
		if (postUser != null) {
			try {
				// fetchIfNeeded loads the user from the server on the calling thread when it is
				// not yet fetched; if that fails, the name and photo stay as inflated and the
				// exception is only printed.
				postUser.fetchIfNeeded();				
				holder.tvUserName.setText(postUser.getDisplayName());
				String url = postUser.getProfileSmallPictureUrl();
				ImageUtil.displayUserImage(holder.ivUserPhoto, url, null);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		Photo repost = post.getRepost();		
		// Cleared first so a post without a repost, or whose repost fails to load, shows no
		// original-author mention.
		holder.tvOrgPostedUserName.setText("");
		if (repost != null) {
			try {
				repost.fetchIfNeeded();
				final User repostUser = repost.getUser();
				if (repostUser != null) {
					try {
						repostUser.fetchIfNeeded();
						holder.tvOrgPostedUserName.setText(repostUser.getMention());
						// Tapping the mention opens the original author's profile, not the
						// reposter's.
						holder.tvOrgPostedUserName.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								goUserProfile(repostUser.getObjectId());
							}
						});
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		holder.ivUserPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (postUser != null)
					goUserProfile(postUser.getObjectId());
			}
		});
		holder.tvUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (postUser != null)
					goUserProfile(postUser.getObjectId());
			}
		});
		// Text
		holder.tvComment.setText(post.getText());
		
		// The play icon is hidden by default and shown only in the VIDEO branch below.
		holder.ivPlay.setVisibility(View.GONE);
		String type = post.getType();
		// A null or empty type is treated as a photo post: the image is fitted whole, with a
		// placeholder and spinner until the loader reports complete, failed or cancelled, each of
		// which hides the spinner.
		if (type == null || type.isEmpty()) {
			holder.layoutContent.setVisibility(View.VISIBLE);
			holder.loadingProgress.setVisibility(View.VISIBLE);
			
			holder.ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);			
			holder.ivImage.setImageResource(R.drawable.ic_place_holder);
			String imgUrl = post.getImageUrl();
			ImageUtil.displayImage(holder.ivImage, imgUrl, new ImageLoadingListener() {				
				@Override
				public void onLoadingStarted(String imageUri, View loadingView) {}				
				@Override
				public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason) {
					holder.loadingProgress.setVisibility(View.GONE);
				}				
				@Override
				public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
					holder.loadingProgress.setVisibility(View.GONE);
				}				
				@Override
				public void onLoadingCancelled(String imageUri, View loadingView) {holder.loadingProgress.setVisibility(View.GONE);}
			});
		} else if (type.equals(Photo.TEXT)) {
			// Text posts hide the whole media area; a type other than the three handled keeps the
			// layout's default visibility.
			holder.layoutContent.setVisibility(View.GONE);
		} else if (type.equals(Photo.VIDEO)) {
			holder.layoutContent.setVisibility(View.VISIBLE);
			holder.loadingProgress.setVisibility(View.VISIBLE);
			
			holder.ivImage.setImageResource(R.drawable.ic_place_holder);
			String imgUrl = post.getVideoThumbnailUrl();
			// Video thumbnails are cropped to fill, unlike photos, which are fitted; the play icon
			// opens the file URL in the media viewer rather than the detail screen.
			holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);			
			ImageUtil.displayImage(holder.ivImage, imgUrl, new ImageLoadingListener() {				
				@Override
				public void onLoadingStarted(String imageUri, View loadingView) {}				
				@Override
				public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason) {
					holder.loadingProgress.setVisibility(View.GONE);
				}				
				@Override
				public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
					holder.loadingProgress.setVisibility(View.GONE);
				}				
				@Override
				public void onLoadingCancelled(String imageUri, View loadingView) {holder.loadingProgress.setVisibility(View.GONE);}
			});
			holder.ivPlay.setVisibility(View.VISIBLE);
			holder.ivPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentsViewActivity.createContentsViewActivity(mContext, ContentsViewActivity.TYPE_MEDIA, post.getFileUrl());
				}
			});
		}

		holder.ivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a repost the details of the original open; for example, a repost whose
				// original has id A opens A's details, not the repost's.
				String targetId = post.getRepost() != null ? post.getRepost().getObjectId() : post.getObjectId();
				parentFragment.addFragment(PostDetailsFragment.createPostDetailsFragment(targetId));
			}
		});
		// When
		String when = DateTimeFormatter.getTimeAgo(mContext, post.getCreatedAt());
		holder.tvWhen.setText(when);

		//---------------
		// Like, dislike, comment number
		//---------------
		if (post.getRepost() != null) {
			// Counts and my like state are taken from the original post, so a repost row shows the
			// same numbers as the original's row.
			this.queryForActivitiesOnPost(post.getRepost(), holder);
			holder.layoutMainInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					parentFragment.addFragment(PostDetailsFragment.createPostDetailsFragment(post.getRepost().getObjectId()));
				}
			});
			holder.ivComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parentFragment.addFragment(PostDetailsFragment.createPostDetailsFragment(post.getRepost().getObjectId()));
				}
			});

		} else {
			this.queryForActivitiesOnPost(post, holder);
			holder.layoutMainInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					parentFragment.addFragment(PostDetailsFragment.createPostDetailsFragment(post.getObjectId()));
				}
			});
			holder.ivComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					parentFragment.addFragment(PostDetailsFragment.createPostDetailsFragment(post.getObjectId()));
				}
			});
		}

		holder.ivRepost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repost runs only after the user confirms in the dialog; cancel does nothing.
				new AlertDialog.Builder(mContext).setMessage(R.string.repost_confirm)
				.setPositiveButton(R.string.repost_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doRepost(post);						
					}
				}).setNegativeButton(R.string.cancel, null).show();				
			}
		});

		holder.ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare(post);				
			}
		});	

		holder.ivLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				doLike(post);					
			}
		});	

		// getView returns this freshly inflated row, set only after everything above is bound.
		view = itemView;
	}

	void goUserProfile(String userObjectId) {
		parentFragment.addFragment(ProfileFragment.createProfileFragment(userObjectId));
	}

	/**
	 * No query is made: counts come from scanning mActivities, and the defaults of 0 and the
	 * non-like icon stay when the list is null. Types starting with LIKE add a like, types
	 * starting with COMMENT add a comment, and DISLIKE adds nothing. For example, two likes by
	 * others, my dislike and one comment give 2 likes, 1 comment and the dislike icon.
	 */
	void queryForActivitiesOnPost(Photo post, ViewHolder holder) {
		holder.tvLikeNumber.setText("0");
		holder.tvCommentNumber.setText("0");
		holder.ivLike.setImageResource(R.drawable.ic_non_like);

		if (mActivities != null) {
			int likeNumber = 0, commentNumber = 0;

			for (Activity activity : mActivities) {
				Photo activityPhoto = activity.getPhoto();
				if (activityPhoto != null && activityPhoto.getObjectId().equals(post.getObjectId())) {
					if (activity.getType().startsWith(Activity.LIKE)) {
						++likeNumber;
						User actUser = activity.getFromUser();
						// Each of my matching activities repaints the icon, so if several match,
						// the last one in the list decides it.
						if (actUser != null && actUser.equals(me)) {
							this.updateLike(activity);
						}
					} else if (activity.getType().equals(Activity.DISLIKE)) {
						User actUser = activity.getFromUser();
						if (actUser != null && actUser.equals(me)) {
							this.updateLike(activity);
						}						
					} else if (activity.getType().startsWith(Activity.COMMENT)) {
						++commentNumber;
					}
				}
			}

			holder.tvLikeNumber.setText(String.valueOf(likeNumber));
			holder.tvCommentNumber.setText(String.valueOf(commentNumber));
		}
	}

	/**
	 * Picks the icon from the activity's type; a null activity throws inside the try and falls to
	 * the catch, which is how doLike resets the icon to non-like after deleting a dislike.
	 */
	private void updateLike(Activity activity) {
		try {
			String type = activity.getType();
			if (type.startsWith(Activity.LIKE)) {
				holder.ivLike.setImageResource(R.drawable.ic_like);
			} else if (type.equals(Activity.DISLIKE)) {
				holder.ivLike.setImageResource(R.drawable.ic_dislike);
			} else {
				holder.ivLike.setImageResource(R.drawable.ic_non_like);
			}
		} catch (Exception ex) {
			holder.ivLike.setImageResource(R.drawable.ic_non_like);
		}
	}

	private void doLike(Photo post) {
		// The current count is read back from the row text, so that text must hold an integer;
		// queryForActivitiesOnPost always writes a number there.
		int likeNumber = Integer.parseInt(holder.tvLikeNumber.getText().toString());

		// As in the counting, the reaction attaches to the original post when this row is a
		// repost.
		String targetPostId = post.getRepost() != null ? post.getRepost().getObjectId() : post.getObjectId();

		// Without the activities (their query failed) my reaction is unknown, so the tap is refused.
		if (mActivities == null) {
			Toast.makeText(mContext, R.string.error_network_connection, Toast.LENGTH_SHORT).show();
			return;
		}

		Activity myActivity = null;
		// Only my own LIKE-prefixed or DISLIKE activity on the target post matches, and the first
		// match wins.
		for (Activity activity : mActivities) {
			Photo activityPhoto = activity.getPhoto();
			if (activityPhoto != null && activityPhoto.getObjectId().equals(targetPostId)) {
				if (activity.getType().startsWith(Activity.LIKE)) {						
					User actUser = activity.getFromUser();
					if (actUser != null && actUser.equals(me)) {
						myActivity = activity;
						break;
					}
				} else if (activity.getType().equals(Activity.DISLIKE)) {
					User actUser = activity.getFromUser();
					if (actUser != null && actUser.equals(me)) {
						myActivity = activity;
						break;
					}
				}
			}
		}

		// Each tap moves my reaction one step: none becomes a like (count plus one), a like
		// becomes a dislike (count minus one), and a dislike is deleted. With a count of 3 and no
		// reaction, one tap saves a like and shows 4; a second tap saves a dislike and shows 3.
		if (myActivity == null) {
			myActivity = new Activity();
			myActivity.setFromUser(me);
			if (post.getRepost() != null) {
				if (post.getRepost().getUser() != null)
					myActivity.setToUser(post.getRepost().getUser());
				myActivity.setPhoto(post.getRepost());
			} else {
				if (post.getUser() != null)
					myActivity.setToUser(post.getUser());
				myActivity.setPhoto(post);
			}
			// The like type comes from this row's post type: TEXT gives LIKE_POST, any other
			// non-empty type gives LIKE_VIDEO, and null or empty gives LIKE.
			String type = post.getType();
			if (type != null && !type.isEmpty()) {
				if (type.equals(Photo.TEXT)) {
					myActivity.setType(Activity.LIKE_POST);
				} else {
					myActivity.setType(Activity.LIKE_VIDEO);	
				}
			} else {
				myActivity.setType(Activity.LIKE);
			}
			// Added to the shared list before saving, so the next tap finds it and turns it into a
			// dislike.
			this.mActivities.add(myActivity);
			++likeNumber;
		} else {
			String type = myActivity.getType();
			if (type.startsWith(Activity.LIKE)) { // change to DISLIKE
				myActivity.setType(Activity.DISLIKE);
				--likeNumber;
			} else if (type.equals(Activity.DISLIKE)) { // remove the dislike
				--likeNumber;
				
				// The dislike path returns here without reaching the save below; the icon is reset
				// in the callback, while the count text is not rewritten.
				mWaitDialog.show();
				final Activity finalMyActivity = myActivity;
				// Deleted as a batch of one: this SDK's deleteInBackground reports no failed delete.
				ParseObject.deleteAllInBackground(Collections.singletonList(myActivity), new DeleteCallback() {					
					@Override
					public void done(ParseException e) {
						mWaitDialog.dismiss();
						// On failure the dislike stays, here and on the server.
						if (e != null) {
							Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}
						mActivities.remove(finalMyActivity);
						updateLike(null);
					}
				});
				return;
			}
		}

		// This save is shared by a new like and a like turned into a dislike; the callback
		// repaints the icon and writes the adjusted count once the save finishes.
		mWaitDialog.show();
		final Activity finalMyActivity = myActivity;
		final int finalLikeNumber = likeNumber;
		myActivity.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				mWaitDialog.dismiss();
				updateLike(finalMyActivity);
				holder.tvLikeNumber.setText(String.valueOf(finalLikeNumber));
			}
		});
	}

	private void doRepost(final Photo post) {
		// A post whose author is me cannot be reposted; the check is on this row's post, so for a
		// repost row it compares me with the reposter.
		if (post.getUser() != null && post.getUser().equals(me)) {
			Toast.makeText(mContext, R.string.error_cannot_repost_own_post, Toast.LENGTH_SHORT).show();
			return;
		}

		mWaitDialog.show();
		// Check whether this post has already been reposted by me
		ParseQuery<Photo> photoQuery = new ParseQuery<Photo>("Photo");
		// Looks for a Photo of mine whose repost field points at this row's post;
		// getFirstInBackground reports OBJECT_NOT_FOUND when none exists, which is the go-ahead
		// case below.
		photoQuery.whereEqualTo(Photo.FIELD_REPOST, post);
		photoQuery.whereEqualTo(Photo.FIELD_USER, me);
		photoQuery.getFirstInBackground(new GetCallback<Photo>() {
			@Override
			public void done(Photo object, ParseException e) {
				if (object != null) {
					mWaitDialog.dismiss();
					Toast.makeText(mContext, R.string.error_already_reposted, Toast.LENGTH_SHORT).show();
				} else if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
					// Only "no match" means not reposted yet; any other failure reposts nothing.
					mWaitDialog.dismiss();
					Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					// The wait dialog shown before the query stays up across both background calls
					// and is dismissed in whichever callback ends the flow.
					Photo.doRepost(post, me, null, new SaveCallbackWithObject() {
						@Override
						public void done(ParseObject result, ParseException e) {
							mWaitDialog.dismiss();
							if (e != null) {
								Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
							} else if (result != null) {
								// The list is refreshed only when the repost is saved.
								parentFragment.refresh();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Only the post's text is sent, as EXTRA_TEXT; the MIME type is the only thing that varies
	 * with the post type.
	 */
	private void doShare(Photo post) {			
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, post.getText());

		String type = post.getType();
		if (type == null || type.equals(Photo.VIDEO)) {
			shareIntent.setType("image/*");
		} else {				
			shareIntent.setType("text/plain");
		}
		mContext.startActivity(Intent.createChooser(shareIntent, "Share Post"));		
	}

	/**
	 * Plain holder of the row's widgets, filled once by the constructor and kept as the root
	 * view's tag.
	 */
	public static class ViewHolder {
		public View rootView;
		public TextView tvUserName;
		public TextView tvOrgPostedUserName;
		public ImageView ivUserPhoto;
		public TextView tvWhen;
		public View layoutMainInfo;
		public View layoutContent;
		public ImageView ivImage;
		public ImageView ivPlay;
		public TextView tvComment;
		public ImageView ivLike;
		public TextView tvLikeNumber;
		public ImageView ivComment;
		public TextView tvCommentNumber;
		public ImageView ivShare;
		public ImageView ivRepost;
		public ProgressBar loadingProgress;
	}

}
