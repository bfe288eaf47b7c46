/*
 * Shows a chat conversation as a list, one row per message, with the current user's own messages
 * in one layout and everyone else's in another. getItemViewType and getView make the same test on
 * the sender id, so the list only hands back a recycled row of the matching layout. Each bind
 * hides all optional views, then shows only those the message type needs. It then loads the sender
 * photo, using a background user query for other senders, and wires the clicks that open media or
 * report a long press on an own message.
 */
package com.alrotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.alrotia.R;
import com.alrotia.activity.ContentsViewActivity;
import com.alrotia.callback.OnChatItemSelectedListener;
import com.alrotia.fbmodel.MessageItem;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeFormatter;
import com.alrotia.util.DateTimeUtils;
import com.alrotia.util.ImageUtil;
import com.alrotia.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

public class ChatMessageAdapter1<T> extends ArrayAdapter<MessageItem> {

	private Context mContext;
	private LayoutInflater mInflater;
	private OnChatItemSelectedListener mOnItemSelectedListener;
	/**
	 * The signed-in user: its object id is compared with each message's userId to pick the layout,
	 * and its small profile picture is shown on own rows.
	 */
	private User me;

	public ChatMessageAdapter1(Context context, User user, OnChatItemSelectedListener listener) {
		super(context, R.layout.item_message_right);
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnItemSelectedListener = listener;
		me = user;
	}
	
	/**
	 * Replaces the whole list; null leaves it empty.
	 */
	public void setData(ArrayList<MessageItem> data) {
		clear();
		if (data != null) {
			addAll(data);
		}		
	}

	@Override
	public int getViewTypeCount() {
		// Two pools of recycled rows, matching the 0 and 1 values returned by getItemViewType.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// own messages use the right-aligned layout, others the left-aligned one
		return getItem(position).userId.equals(me.getObjectId()) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final MessageItem message = getItem(position);
		final boolean isMe = message.userId.equals(me.getObjectId()); 
        ViewHolder holder;
		if (convertView == null) {
			// Inflated only for a new row; because the view type uses the same test, a reused
			// convertView already has the right left or right layout.
			convertView = mInflater.inflate(isMe? R.layout.item_message_right : R.layout.item_message_left, null);
			
			holder = new ViewHolder();
			holder.rootView = convertView;
			holder.ivUserPhoto = (ImageView)convertView.findViewById(R.id.ivUserPhoto);
			holder.ivPicture = (ImageView)convertView.findViewById(R.id.ivPicture);
			holder.tvMessage = (TextView)convertView.findViewById(R.id.tvMessage);
			holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
			holder.ivPlay = (ImageView)convertView.findViewById(R.id.ivPlay);
			holder.tvDuration = (TextView)convertView.findViewById(R.id.tvDuration);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled row may still show views from an earlier message, so every optional view is
		// hidden here and the branch below turns on only what this type needs; a type other than
		// the four handled shows just the time.
		holder.tvMessage.setVisibility(View.GONE);
		holder.ivPicture.setVisibility(View.GONE);
		holder.ivPlay.setVisibility(View.GONE);
		holder.tvDuration.setVisibility(View.GONE);
		
		if (message.type.equals("text")) {
			holder.tvMessage.setVisibility(View.VISIBLE);
			holder.tvMessage.setText(message.text);
		} else if (message.type.equals("picture")) {
			holder.ivPicture.setVisibility(View.VISIBLE);
			holder.ivPicture.setImageResource(R.drawable.ic_place_holder);
			ImageUtil.displayImage(holder.ivPicture, message.picture, null);
		} else if (message.type.equals("video")) {
			holder.ivPicture.setVisibility(View.VISIBLE);
			holder.ivPlay.setVisibility(View.VISIBLE);
			holder.tvDuration.setVisibility(View.VISIBLE);
			holder.ivPicture.setImageResource(R.drawable.ic_place_holder);
			ImageUtil.displayImage(holder.ivPicture, message.thumbnail, null);
			// The duration is in milliseconds and is formatted by StringUtils for display over the
			// thumbnail.
			holder.tvDuration.setText(StringUtils.makeDurationFromMilisecond(message.duration));
		}else if (message.type.equals("audio")) {
			holder.ivPlay.setVisibility(View.VISIBLE);
			holder.tvDuration.setVisibility(View.VISIBLE);
			holder.tvDuration.setText(StringUtils.makeDurationFromMilisecond(message.duration));
		}
		
		// The stored date is a string; it is parsed to a Date and shown as a relative time.
		Date date = DateTimeUtils.convertStringToDate(message.date);
		holder.tvTime.setText(DateTimeFormatter.getTimeAgo2(mContext, date));
		
		// Reset to the empty photo for the same reason. Another user's photo only appears once the
		// query below returns a user, and only while the row still shows that sender (its tag).
		holder.ivUserPhoto.setImageResource(R.drawable.ic_user_photo_empty);
		holder.ivUserPhoto.setTag(message.userId);
		if (isMe) {
			ImageUtil.displayUserImage(holder.ivUserPhoto, me.getProfileSmallPictureUrl(), null);
		} else {
			final ImageView ivPhoto = holder.ivUserPhoto;
			final String userId = message.userId;
			ParseQuery<User> UserQuery = new ParseQuery<User>("_User");
			UserQuery.whereEqualTo("objectId", userId);
			// Tries the network first and falls back to Parse's local cache when the request
			// fails.
			UserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
			UserQuery.getFirstInBackground(new GetCallback<User>() {
				@Override
				public void done(User user, ParseException e) {
					// By the time the result arrives the row may have been rebound to another
					// sender, so the photo is only set while the tag still holds this userId; a
					// failed lookup leaves the empty photo.
					if (user != null && userId.equals(ivPhoto.getTag())) {
						ImageUtil.displayUserImage(ivPhoto, user.getProfileSmallPictureUrl(), null);
					}
				}
			});
		}
		
		final ViewHolder finalHolder = holder;
		 if (isMe) {
			 holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mOnItemSelectedListener != null) {
						mOnItemSelectedListener.onItemLongSelected(message, finalHolder.ivUserPhoto);
					}
					// Returning true consumes the long press, so the release does not also open the
					// content viewer.
					return true;
				}			
			 });
		} else {
			// Cleared because a recycled row may still carry the long-click listener from an own
			// message.
			holder.rootView.setOnLongClickListener(null);
		} 
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text messages do nothing on click; a picture opens the image viewer, and video
				// and audio open the media viewer with their own URL.
				if (message.type.equals("picture")) {
					ContentsViewActivity.createContentsViewActivity(mContext, ContentsViewActivity.TYPE_IMAGE, message.picture);
				} else if (message.type.equals("video")) {
					ContentsViewActivity.createContentsViewActivity(mContext, ContentsViewActivity.TYPE_MEDIA, message.video);
				} else if (message.type.equals("audio")) {
					ContentsViewActivity.createContentsViewActivity(mContext, ContentsViewActivity.TYPE_MEDIA, message.audio);
				}
			}			
		});
		
		return convertView;
	}
	
	public static class ViewHolder {
		public View rootView;
		public ImageView ivUserPhoto;
		public ImageView ivPicture;
		public TextView tvMessage;
		public TextView tvTime;
		public ImageView ivPlay;
		public TextView tvDuration;
	}
}
