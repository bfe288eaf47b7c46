/*
 * Binds Conversation rows for a chat list: description, last message, a relative time parsed from
 * the stored date string, and a divider on the first row only. For a conversation with exactly two
 * members, it looks up the other member by objectId in the background and loads that member's
 * small photo. Any other member count shows a group icon. Rows are reused through a ViewHolder
 * kept in the view's tag.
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
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.fbmodel.Conversation;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeFormatter;
import com.alrotia.util.DateTimeUtils;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;
import java.util.Date;

public class ChatHistoryAdapter<T> extends ArrayAdapter<Conversation>{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Read once from the current Parse user at construction. Two-member rows compare against its
	 * objectId, so a user must be logged in before this adapter is built.
	 */
	private User me;
	public ChatHistoryAdapter(Context context) {
		super(context, R.layout.list_item_chat_history);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		me = (User)ParseUser.getCurrentUser();

	}
	
	/**
	 * Replaces all contents; null leaves the list empty.
	 */
	public void setData(ArrayList<Conversation> data) {
		clear();
		if (data != null) {
			addAll(data);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_chat_history, null);
			holder = new ViewHolder();
			
			holder.layoutHeaderDivider = convertView.findViewById(R.id.layoutHeaderDivider);
			holder.ivUserPhoto = (ImageView) convertView.findViewById(R.id.ivUserPhoto);
			holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			holder.tvLastMessage = (TextView) convertView.findViewById(R.id.tvLastMessage);
			holder.tvLastTime = (TextView) convertView.findViewById(R.id.tvLastTime);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Conversation item = getItem(position);
		
		holder.tvDescription.setText(item.getDescription());
		holder.tvLastMessage.setText(item.getLastMessage());
		Date date = DateTimeUtils.convertStringToDate(item.getDate());
		holder.tvLastTime.setText(DateTimeFormatter.getTimeAgo2(mContext, date));
		
		// Only position 0 shows the divider, so it heads the list once.
		holder.layoutHeaderDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
				
		// The placeholder is set first so a recycled row does not keep the previous photo while
		// the query runs. Rows with null members keep it. The tag names the member whose photo
		// the row waits for, so a late answer for a recycled row is dropped.
		holder.ivUserPhoto.setImageResource(R.drawable.ic_user_photo_empty);
		holder.ivUserPhoto.setTag(null);
		
	    final ArrayList<String> members = item.members;
	    if(members != null)
	    {
	    	if(members.size() == 2)
	    	{
	    		// Picks whichever member is not me: [me, X] gives X and [X, me] gives X. If
	    		// neither id is mine, the first member is used.
	    		final String opponentUserId = members.get(0).equals(me.getObjectId()) ? members.get(1) : members.get(0);
	    		
	    		ParseQuery<User> UserQuery = new ParseQuery<User>("_User");
				UserQuery.whereEqualTo("objectId", opponentUserId);
				// Tries the network first and falls back to a cached result when the network
				// fails.
				UserQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
				final ImageView ivPhoto = holder.ivUserPhoto;
				ivPhoto.setTag(opponentUserId);
				
				UserQuery.getFirstInBackground(new GetCallback<User>() {
					@Override
					public void done(User user, ParseException e) {
						// A null user, from a failed query or no match, leaves the placeholder in
						// place.
						if(user != null && members.size() == 2 && opponentUserId.equals(ivPhoto.getTag()))
						{
							ImageUtil.displayUserImage(ivPhoto, user.getProfileSmallPictureUrl(), null);
						}
					}
				});
	    	}
	    	else
	    	{
	    		// Any size other than two, including zero or one, gets the group icon.
	    		holder.ivUserPhoto.setImageResource(R.drawable.ic_user_group);
	    	}
	    }
	   
		return convertView;
	}
	
	public static class ViewHolder {
		public View layoutHeaderDivider;
		public ImageView ivUserPhoto;
		public TextView tvDescription;
		public TextView tvLastMessage;
		public TextView tvLastTime;
	}
}
