package com.alrotia.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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
		
		if(fromUser != null)
		{
			try
			{
				// fetchIfNeeded loads the user's fields when only a pointer is held. If it throws,
				// the rest of this row is not updated.
				fromUser.fetchIfNeeded();
				String url = fromUser.getProfileSmallPictureUrl();
				ImageUtil.displayUserImage(holder.ivUserPhoto, url, null);
				
				// The name is wrapped in <b> and rendered with Html.fromHtml, so only the name
				// appears bold.
				String comment = String.format("<b>%s</b> %s", fromUser.getDisplayName(), item.convertTypeString());
				holder.tvComment.setText(Html.fromHtml(comment));
				Date when = item.getCreatedAt();
				String date2 = DateTimeFormatter.getTimeAgo(getContext(), when);
				holder.tvWhen.setText(date2);
				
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
