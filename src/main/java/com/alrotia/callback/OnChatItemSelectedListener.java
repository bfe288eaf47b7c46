package com.alrotia.callback;

import android.widget.ImageView;

import com.alrotia.fbmodel.MessageItem;

/**
 * Long press on a chat message; the adapter offers it only on the user's own messages.
 */
public interface OnChatItemSelectedListener {
    void onItemLongSelected(MessageItem message, ImageView userPhoto);
}
