package com.alrotia.fbmodel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One user's row of a conversation under "Conversations" in the Firebase tree. Every member has
 * their own row; the rows of one conversation share groupId.
 */
public class Conversation implements Serializable {

    public String recentId;
    public String userId;
    public String groupId;
    public ArrayList<String> members;
    public String description;
    public String lastUser;
    public String lastMessage;
    public int counter;
    public String date;

    public Conversation() {
        // Needed to read rows back with DataSnapshot.getValue(Conversation.class)
    }

    public String getUserId() {
        return userId;
    }

    public String getDescription() {
        return description;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getDate() {
        return date;
    }
}
