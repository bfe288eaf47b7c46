/*
 * Shows a list of users as small profile photos only, with no text and no click handling; setData
 * replaces the whole list at once.
 */
package com.alrotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alrotia.R;
import com.alrotia.parsemodel.User;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;

public class LikersAdapter<T> extends ArrayAdapter<User> {

	private Context mContext;
	private LayoutInflater mInflater;
	
	public LikersAdapter(Context context) {
		super(context, R.layout.list_item_liker);
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the list; null leaves it empty.
	 */
	public void setData(ArrayList<User> data) {
		clear();
		if (data != null) {
			addAll(data);
		}		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
        ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_liker, null);
			
			holder = new ViewHolder();
			holder.rootView = convertView;
			holder.ivUserPhoto = (ImageView)convertView.findViewById(R.id.ivUserPhoto);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			User user = getItem(position);
			// The placeholder is set before the load so a recycled row does not show the previous
			// user's photo while the new one arrives; if reading the user or the load throws, the
			// exception is caught and the row keeps whatever was set so far.
			holder.ivUserPhoto.setImageResource(R.drawable.ic_user_photo_empty);
			String url = user.getProfileSmallPictureUrl();
			ImageUtil.displayUserImage(holder.ivUserPhoto, url, null);
		} catch (Exception e) {
			
		}
		return convertView;
	}
	
	public static class ViewHolder {
		public View rootView;
		public ImageView ivUserPhoto;
	}
}
