/*
 * Lists contacts by display name, with a check mark on the selected ones. The caller holds the
 * selection in a map from list position to a flag and passes it in with the data. A tap only
 * reports the position to the listener; the adapter itself never changes the map.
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
import com.alrotia.callback.OnItemSelectedListener;
import com.alrotia.parsemodel.User;

import java.util.ArrayList;
import java.util.Map;

public class ContactsAdapter<T> extends ArrayAdapter<User> {

	private Context mContext;
	private LayoutInflater mInflater;
	private OnItemSelectedListener mListener;
	/**
	 * Keyed by row position, not by user, so it no longer matches if the order of users changes; a
	 * missing key counts as unselected.
	 */
	private Map<Integer, Boolean> mSelectedUsers;
	
	public ContactsAdapter(Context context, OnItemSelectedListener listener) {
		super(context, R.layout.list_item_contact);
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
	}
	
	public void setData(ArrayList<User> data, Map<Integer, Boolean> selectedUsers) {
		clear();
		if (data != null) {
			addAll(data);
			// The map is only replaced when data is non-null.
			mSelectedUsers = selectedUsers;
		}		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
        ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_contact, null);
			
			holder = new ViewHolder();
			holder.rootView = convertView;
			holder.tvUserName = (TextView)convertView.findViewById(R.id.tvUserName);
			holder.ivCheck = (ImageView)convertView.findViewById(R.id.ivCheck);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final User user = getItem(position);
		holder.tvUserName.setText(user.getDisplayName());
		
		// Example: with {2=true, 3=false}, only row 2 shows the check mark.
		boolean selection = (mSelectedUsers.containsKey(position) && mSelectedUsers.get(position));
		holder.ivCheck.setVisibility(selection ? View.VISIBLE : View.GONE);
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The position is final, so each click reports the row this view was last
					// bound to.
					mListener.onItemSelected(position);
				}
			}			
		});
		
		return convertView;
	}
	
	public static class ViewHolder {
		public View rootView;
		public TextView tvUserName;
		public ImageView ivCheck;
	}
}
