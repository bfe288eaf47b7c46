/*
 * Lists meetings with the host's photo and name, the title, a start-to-end time range and the
 * member count. If the host user's fields are not loaded, they are fetched in a blocking call
 * while the row binds, so the row fills in one pass. Tapping a row hands the Meeting object
 * itself, not its position, to the listener.
 */
package com.alrotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.alrotia.R;
import com.alrotia.callback.OnItemSelectedListener;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeUtils;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class MeetingAdapter<T> extends ArrayAdapter<Meeting> {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * May be null; clicks are then ignored.
	 */
	private OnItemSelectedListener mOnItemSelectedListener;
	
	public MeetingAdapter(Context context, OnItemSelectedListener listener) {
		super(context, R.layout.list_item_meeting);
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnItemSelectedListener = listener;
	}
	
	/**
	 * Clears the list first; null leaves it empty.
	 */
	public void setData(ArrayList<Meeting> data) {
		clear();
		if (data != null) {
			addAll(data);
		}		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
        ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_meeting, null);
			
			holder = new ViewHolder();
			holder.rootView = convertView;
			holder.ivUserPhoto = (ImageView)convertView.findViewById(R.id.ivUserPhoto);
			holder.tvUserName = (TextView)convertView.findViewById(R.id.tvUserName);
			holder.tvMembers = (TextView)convertView.findViewById(R.id.tvMembers);
			holder.tvMeetingTitle = (TextView)convertView.findViewById(R.id.tvMeetingTitle);
			holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Meeting meeting = getItem(position);
		
		User user = meeting.getUser();
		// Cleared first, so a recycled row does not keep the previous meeting's host.
		ImageUtil.displayUserImage(holder.ivUserPhoto, null, null);
		holder.tvUserName.setText("");
		if (user != null) {
			try {
				// fetchIfNeeded loads the user's fields when they are not available yet. When the
				// user is null or the fetch throws, the photo and name stay cleared on this bind.
				user.fetchIfNeeded();
				
				String url = user.getProfileSmallPictureUrl();
				ImageUtil.displayUserImage(holder.ivUserPhoto, url, null);
				holder.tvUserName.setText(user.getDisplayName());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		holder.tvMeetingTitle.setText(meeting.getTitle());
		
		// Each end is converted by DateTimeUtils.convertDateTime, and the two results are joined
		// with " - " between them.
		String time = String.format("%s - %s", DateTimeUtils.convertDateTime(meeting.getStartTime()), 
										       DateTimeUtils.convertDateTime(meeting.getEndTime()));
		holder.tvTime.setText(time);
		// Defaults to 0 so a recycled row never shows the previous meeting's count when this
		// meeting has no member list; otherwise the list size is shown, so four users give "4".
		holder.tvMembers.setText("0");
		List<User> members = meeting.getMember();
		if (members != null) {
			holder.tvMembers.setText(String.valueOf(members.size()));
		}
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemSelectedListener != null) {
					// Passes the Meeting itself, so the listener does not depend on list
					// positions.
					mOnItemSelectedListener.onItemSelected(meeting);
				}
			}			
		});
		
		return convertView;
	}
	
	public static class ViewHolder {
		public View rootView;
		public ImageView ivUserPhoto;
		public TextView  tvUserName;
		public TextView  tvMembers;
		public TextView  tvMeetingTitle;
		public TextView  tvTime;
	}
}
