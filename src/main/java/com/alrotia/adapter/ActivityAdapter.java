package com.alrotia.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.alrotia.R;
import com.alrotia.callback.OnItemSelectedListener;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimeFormatter;
import com.alrotia.util.ImageUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each row shows the sender's photo, the bold sender name followed by the activity type text, and
 * the relative time.
 */
public class ActivityAdapter<T> extends ArrayAdapter<Activity>{
	private Context mContext;
	private LayoutInflater mInflater;
	private OnItemSelectedListener mOnItemSelectedListener;
	
	public ActivityAdapter(Context context, OnItemSelectedListener onItemSelectedListener) {
		super(context, R.layout.list_item_activity);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnItemSelectedListener = onItemSelectedListener;
	}
	
	/**
	 * Replaces all items. A null list leaves the adapter empty.
	 */
	public void setData(ArrayList<Activity> data) {
		clear();
		if (data != null) {
			addAll(data);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// Rows are inflated once and their views cached in a ViewHolder tag. Recycled rows reuse
		// them.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_activity, null);
			holder = new ViewHolder();
			
			holder.rootView = convertView;
			holder.ivUserPhoto = (ImageView) convertView.findViewById(R.id.ivUserPhoto);
			holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			holder.tvWhen = (TextView) convertView.findViewById(R.id.tvWhen);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Activity item = getItem(position);
		final User fromUser = item.getFromUser();
		
		// The row is cleared first, so a recycled row never keeps the previous item's sender, time
		// or click target when this one's sender cannot be shown.
		ImageUtil.displayUserImage(holder.ivUserPhoto, null, null);
		holder.tvComment.setText("");
		holder.tvWhen.setText("");
		holder.rootView.setOnClickListener(null);
		
		if(fromUser != null && !fromUser.isDataAvailable())
		{
			// A sender held only as a pointer is fetched in the background, not on the UI thread;
			// once it has loaded the rows are bound again. A failed fetch leaves the row cleared.
			fromUser.fetchIfNeededInBackground(new GetCallback<User>() {
				@Override
				public void done(User user, ParseException e) {
					if (e == null) {
						notifyDataSetChanged();
					}
				}
			});
		}
		else if(fromUser != null)
		{
			try
			{
				// The sender's fields are already loaded here, so fetchIfNeeded returns at once.
				fromUser.fetchIfNeeded();
				String url = fromUser.getProfileSmallPictureUrl();
				ImageUtil.displayUserImage(holder.ivUserPhoto, url, null);
				
				// The name is wrapped in <b> and rendered with Html.fromHtml, so only the name
				// appears bold.
				String comment = String.format("<b>%s</b> %s", fromUser.getDisplayName(), item.convertTypeString());
				holder.tvComment.setText(Html.fromHtml(comment));
				Date when = item.getCreatedAt();
				String timeAgo = DateTimeFormatter.getTimeAgo(getContext(), when);
				holder.tvWhen.setText(timeAgo);
				
				// The listener is replaced on every bind so a click reports this row's user and
				// not a recycled one.
				holder.rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mOnItemSelectedListener != null)
							mOnItemSelectedListener.onItemSelected(fromUser);
					}
				});
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
	    
		return convertView;
	}
	
	public static class ViewHolder {
		public View rootView;
		
		public TextView tvComment;
		public TextView tvWhen;
		public ImageView ivUserPhoto;
	}
}
