/*
 * Lists users with their name and small photo, plus a follow-style label. The label's text and
 * background depend only on the isFollower flag set at construction, so every row shows the same
 * one. Tapping a row reports its position to the listener; the label itself gets no click handler
 * here.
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
import com.alrotia.parsemodel.User;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;

public class FollowUsersAdapter<T> extends ArrayAdapter<User> {

	private Context mContext;
	private LayoutInflater mInflater;
	private OnUserSelectedListener mListener;
	/**
	 * Fixed for the adapter's life: false shows Following with the unfollow background on all
	 * rows, and true shows Follow with the follow background.
	 */
	private boolean isFollower;
	
	public FollowUsersAdapter(Context context, OnUserSelectedListener listener, boolean isFollower) {
		super(context, R.layout.list_item_user);
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
		this.isFollower = isFollower;
	}
	
	public void setData(ArrayList<User> users) {
		clear();
		if (users != null) {
			addAll(users);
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
		// The photo-count text in the list_item_user layout is not used in this list.
		holder.tvPhotos.setVisibility(View.GONE);
		// The placeholder is set first so a recycled row never keeps the previous user's photo;
		// with a null URL the load is skipped and the placeholder stays.
		holder.ivUserPhoto.setImageResource(R.drawable.ic_user_photo_empty);
		String url = user.getProfileSmallPictureUrl();
		if (url != null) {
			ImageUtil.displayUserImage(holder.ivUserPhoto, url, null);
		}
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// Reports the position, so the listener must index the same list that was
					// passed to setData.
					mListener.onItemSelected(position);
				}
			}			
		});
		
		if (!isFollower) {
			holder.tvFollowAction.setText(R.string.Following);
			holder.tvFollowAction.setBackgroundResource(R.drawable.unfollow_button_state);
		} else {
			holder.tvFollowAction.setText(R.string.Follow);
			holder.tvFollowAction.setBackgroundResource(R.drawable.follow_button_state);	
		}
		
		return convertView;
	}
	
	public static class ViewHolder {
		public View rootView;
		public ImageView ivUserPhoto;
		public TextView tvUserName;
		public TextView tvPhotos;
		public TextView tvFollowAction;
	}
}
