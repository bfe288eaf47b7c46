/*
 * Lists users with their name, photo, a photo count and a Follow or Following button. setData
 * supplies the users together with a list of follow activities and a list of photos. Each bind
 * scans those lists to find a follow activity whose target is this user and to count this user's
 * photos. The button's click reports a follow by position, or an unfollow with the matched
 * activity.
 */
package com.alrotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotia.R;
import com.alrotia.callback.OnUserSelectedListener;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.User;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;

public class UsersAdapter<T> extends ArrayAdapter<User> {

	private Context mContext;
	private LayoutInflater mInflater;
	private OnUserSelectedListener mListener;
	/**
	 * Follow activities matched by their toUser object id; package-private, and set only through
	 * setData.
	 */
	ArrayList<Activity> mFollowings;
	ArrayList<Photo> mPhotos;
	
	public UsersAdapter(Context context, OnUserSelectedListener listener) {
		super(context, R.layout.list_item_user);
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
	}
	
	public void setData(ArrayList<User> data, ArrayList<Activity> followings, ArrayList<Photo> photos) {
		clear();
		if (data != null) {
			addAll(data);
			// Both side lists are only replaced when data is non-null, so a null call keeps the
			// previous ones.
			mFollowings = followings;
			mPhotos = photos;
		}		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
        ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_user, null);
			
			holder = new ViewHolder();
			holder.rootView = convertView;
			holder.tvUserName = (TextView)convertView.findViewById(R.id.tvUserName);
			holder.tvPhotos = (TextView)convertView.findViewById(R.id.tvPhotos);
			holder.tvFollowAction = (TextView)convertView.findViewById(R.id.tvFollowAction);
			holder.ivUserPhoto = (ImageView)convertView.findViewById(R.id.ivUserPhoto);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final User user = getItem(position);
		holder.tvUserName.setText(user.getDisplayName());
		holder.ivUserPhoto.setImageResource(R.drawable.ic_user_photo_empty);
		String url = user.getProfileSmallPictureUrl();
		ImageUtil.displayUserImage(holder.ivUserPhoto, url, null);
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemSelected(position);
				}
			}			
		});
		
		// Looked up once per bind, so the button's label and its click action always agree.
		final Activity followingActivity = getFollowingActivity(user);
		
		if (followingActivity != null) {
			holder.tvFollowAction.setText(R.string.Following);
			holder.tvFollowAction.setBackgroundResource(R.drawable.unfollow_button_state);
		} else {
			holder.tvFollowAction.setText(R.string.Follow);
			holder.tvFollowAction.setBackgroundResource(R.drawable.follow_button_state);	
		}
		
		holder.tvFollowAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// No matching activity means the user is shown as not followed, so the
					// position is reported; otherwise the matched activity itself is passed.
					if (followingActivity == null) {
						mListener.onItemFollowed(position);
					} else {
						mListener.onItemUnFollowed(followingActivity);
					}					
				}
			}			
		});
		
		int count = getPhotoCount(user);
		// Example: three photos in mPhotos whose user has this object id give "3 Photos"; no
		// matches or a null list give "0 Photos".
		holder.tvPhotos.setText(String.format("%d Photos", count));
		
		return convertView;
	}
	
	/**
	 * Compares object ids in one linear pass over all photos, each time a row is bound.
	 */
	private int getPhotoCount(User user) {
		int count = 0;
		if (mPhotos != null) {
			for (Photo photo : mPhotos) {
				if (photo.getUser().getObjectId().equals(user.getObjectId())) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns the first activity whose toUser has the same object id, or null when there is none
	 * or the list is null.
	 */
	private Activity getFollowingActivity(User user) {
		Activity result = null;
		if (mFollowings != null) {
			for (Activity activity : mFollowings) {
				if (activity.getToUser().getObjectId().equals(user.getObjectId())) {
					result = activity;
					break;
				}
			}
		}
		return result;
	}
	
	public static class ViewHolder {
		public View rootView;
		public ImageView ivUserPhoto;
		public TextView tvUserName;
		public TextView tvPhotos;
		public TextView tvFollowAction;
	}
}
