/*
 * Feeds a list of Photo posts to PostItemView, which builds or reuses each row. The adapter only
 * holds the posts, the activity list and the fragment, and every row view receives the same
 * activity list and fragment.
 */
package com.alrotia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alrotia.R;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.fragment.PostItemView;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Photo;

import java.util.ArrayList;

public class PostsAdapter<T> extends ArrayAdapter<Photo> {

	private Context mContext;
	private ArrayList<Activity> mActivities;
	private BaseFragment parentFragment;
	
	public PostsAdapter(Context context, BaseFragment fragment) {
		super(context, R.layout.list_item_post);
		mContext = context;
		parentFragment = fragment;
	}
	
	public void setData(ArrayList<Photo> data, ArrayList<Activity> activities) {
		clear();
		if (data != null) {
			addAll(data);
		}
		// Replaced even when data is null, while the post list stays empty in that case.
		mActivities = activities;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Photo post = getItem(position);
		// Each bind creates a new PostItemView and hands it the recycled convertView; PostItemView
		// decides whether to reuse it.
		PostItemView iv = new PostItemView(parentFragment, convertView, post, mActivities);
		return iv.getView();
	}
}
