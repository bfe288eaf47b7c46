/*
 * Builds one row for each MessageItem: a right-side layout when its userId is mine and a left-side
 * one otherwise. Every view for the four content kinds (text, picture, video, audio) is hidden
 * first, and only those for the message's type are shown. My photo comes straight from me; for
 * others, a background user query fills in the photo and sender name. My own messages pass long
 * clicks to the listener, and a tap on a picture, video or audio opens ContentsViewActivity.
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

public class ChatMessageAdapter<T> extends ArrayAdapter<MessageItem>{
	private Context mContext;
	private LayoutInflater mInflater;
	private OnChatItemSelectedListener mOnItemSelectedListener;
	private User me;
	public ChatMessageAdapter(Context context, User me, OnChatItemSelectedListener onItemSelectedListener) {
		// Rows are inflated in getView, so this layout id is not what the rows show.
		super(context, R.layout.item_message_right);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnItemSelectedListener = onItemSelectedListener;
		
		this.me = me;
	}
	
	public void setData(ArrayList<MessageItem> data) {
		clear();
		if (data != null) {
			addAll(data);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final MessageItem message = getItem(position);
		// message.userId must be non-null, since equals is called on it.
		boolean isMe = message.userId.equals(me.getObjectId());
		
		// A new view is inflated on every call and convertView is ignored, because sent and
		// received messages use different layouts.
		View rootView = mInflater.inflate(isMe ? R.layout.item_message_right : R.layout.item_message_left, null);
		
		final ImageView ivUserPhoto = (ImageView) rootView.findViewById(R.id.ivUserPhoto);
		ImageView ivPicture = (ImageView) rootView.findViewById(R.id.ivPicture);
		TextView tvMessage = (TextView) rootView.findViewById(R.id.tvMessage);
		TextView tvTime = (TextView) rootView.findViewById(R.id.tvTime);
		ImageView ivPlay = (ImageView) rootView.findViewById(R.id.ivPlay);
		TextView tvDuration = (TextView) rootView.findViewById(R.id.tvDuration);
		final TextView tvSenderName = (TextView) rootView.findViewById(R.id.tvSenderName);
		
		// Everything is hidden first, so a type not listed below shows only the time and photo.
		tvMessage.setVisibility(View.GONE);
		ivPicture.setVisibility(View.GONE);
		ivPlay.setVisibility(View.GONE);
		tvDuration.setVisibility(View.GONE);
		
		if(message.type.equals("text"))
		{
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(message.text);
		}
		else if(message.type.equals("picture"))
		{
			ivPicture.setVisibility(View.VISIBLE);
			// The placeholder shows until displayImage has loaded the picture.
			ivPicture.setImageResource(R.drawable.ic_place_holder);
			ImageUtil.displayImage(ivPicture, message.picture, null);
		}
		else if(message.type.equals("video"))
		{
			ivPicture.setVisibility(View.VISIBLE);
			ivPlay.setVisibility(View.VISIBLE);
			tvDuration.setVisibility(View.VISIBLE);
			
			ivPicture.setImageResource(R.drawable.ic_place_holder);
			ImageUtil.displayImage(ivPicture, message.thumbnail, null);
			
			// The duration is kept in milliseconds and formatted by StringUtils.
			tvDuration.setText(StringUtils
					.makeDurationFromMilisecond(message.duration));
		}
		else if(message.type.equals("audio"))
		{
			// Audio has no picture, only the play icon and duration.
			ivPlay.setVisibility(View.VISIBLE);
			tvDuration.setVisibility(View.VISIBLE);
			tvDuration.setText(StringUtils
					.makeDurationFromMilisecond(message.duration));
		}
		
		// The date is stored as a string, so it is parsed before the relative time is made.
		Date date = DateTimeUtils.convertStringToDate(message.date);
		tvTime.setText(DateTimeFormatter.getTimeAgo2(mContext, date));
				
		ivUserPhoto.setImageResource(R.drawable.ic_user_photo_empty);
		
		if(isMe)
		{
			String avatar_url = me.getProfileSmallPictureUrl();
			ImageUtil.displayUserImage(ivUserPhoto, avatar_url, null);
		}
		else
		{
			ParseQuery<User> UserQuery = new ParseQuery<User>("_User");
			UserQuery.whereEqualTo("objectId", message.userId);
			UserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
			
			UserQuery.getFirstInBackground(new GetCallback<User>() {
				@Override
				public void done(User user, ParseException e) {
					// On a failed query or no match, the placeholder photo stays and the sender
					// name keeps its layout value.
					if(user != null)
					{
						ImageUtil.displayUserImage(ivUserPhoto, user.getProfileSmallPictureUrl(), null);
						tvSenderName.setText(user.getDisplayName());
					}
				}
			});
		}
		
		if(isMe)
		{
			// Returning false leaves the long press unconsumed, so the tap handler below may also
			// run.
			rootView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(mOnItemSelectedListener != null)
						mOnItemSelectedListener.onItemLongSelected(message, ivUserPhoto);
					return false;
				}
			});
		}
		else
			rootView.setOnLongClickListener(null);
		
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text messages and unknown types do nothing on tap; video and audio both open the
				// media viewer, each with its own URL field.
				if(message.type.equals("picture"))
					ContentsViewActivity.createContentsViewActivity(mContext, ContentsViewActivity.TYPE_IMAGE, message.picture);
				else if(message.type.equals("video"))
					ContentsViewActivity.createContentsViewActivity(mContext, ContentsViewActivity.TYPE_MEDIA, message.video);
				else if(message.type.equals("audio"))
					ContentsViewActivity.createContentsViewActivity(mContext, ContentsViewActivity.TYPE_MEDIA, message.audio);
			}
		});
	    
		return rootView;
	}
}
