/*
 * User list callbacks: select or follow by position, unfollow by Activity record.
 */
package com.alrotia.callback;

import com.alrotia.parsemodel.Activity;

public interface OnUserSelectedListener {
    void onItemSelected(int position);

    void onItemFollowed(int position);

    void onItemUnFollowed(Activity unFollowingActivity);
}
