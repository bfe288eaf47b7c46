/*
 * Models a row of the Parse class Activity, an event from one user to another such as a follow,
 * like or comment, with an optional photo, a type string and text content. Accessors read and
 * write columns through the FIELD_ name constants, which queries elsewhere reuse; account deletion
 * removes rows where the user is on either side. convertTypeString turns the type into the phrase
 * shown after a user's name.
 */
package com.alrotia.parsemodel;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Activity of user such like follow, like, comment *
 */
@ParseClassName("Activity")
public class Activity extends ParseObject {

    /**
     * Column names used both by the accessors here and by queries that filter on them.
     */
    public static String FIELD_FROM_USER = "fromUser";//from user
    public static String FIELD_TO_USER = "toUser";//to user
    public static String FIELD_PHOTO = "photo";// photo
    public static String FIELD_TYPE = "type";//type
    public static String FIELD_CONTENT = "content";//content

    public static String FIELD_CREATED_AT = "createdAt";
    public static String FIELD_UPDATED_AT = "updatedAt";

    /**
     * Values stored in the type column; convertTypeString also recognises further types, such as
     * mention and repost, that have no constant here.
     */
    public static String FOLLOW = "follow";
    public static String COMMENT = "comment";
    public static String COMMENT_POST = "comment-post";
    public static String COMMENT_COMMON = "comment-";
    public static String LIKE = "like";
    public static String LIKE_POST = "like-post";
    public static String LIKE_VIDEO = "like-video";
    public static String DISLIKE = "dislike";

    public Activity(){
        super();
    }

    public User getFromUser() {
        return  (User) getParseUser(FIELD_FROM_USER);
    }

    public User getToUser() {
        return  (User) getParseUser(FIELD_TO_USER);
    }

    public String getType(){
        return getString(FIELD_TYPE);
    }

    public String getContent(){
        return getString(FIELD_CONTENT);
    }

    public Photo getPhoto() {
        return  (Photo) get(FIELD_PHOTO);
    }
    /**
     * Setters only change the local object; nothing reaches the server until it is saved.
     */
    public void setFromUser(ParseUser fromUser) {
        put(Activity.FIELD_FROM_USER, fromUser);
    }

    public void setToUser(ParseUser toUser) {
        put(Activity.FIELD_TO_USER, toUser);
    }

    public void setPhoto(Photo parsePhoto) {
        put(Activity.FIELD_PHOTO, parsePhoto);
    }

    public void setType(String type){
        put(Activity.FIELD_TYPE, type);
    }

    public void setContent(String content){
        put(Activity.FIELD_CONTENT, content);
    }

    /**
     * Matches the type exactly against each known value in turn, so type like-video gives liked
     * your video; a type outside the list returns the empty string rather than raising an error.
     */
    public String convertTypeString(){
        String type = this.getType();
        String whatString = "";
        if (type.equals("follow")) {
            whatString = "started following you";
        }
        else if (type.equals("like")) {
            whatString = "liked your photo";
        }
        else if (type.equals("like-video")) {
            whatString = "liked your video";
        }
        else if (type.equals("like-post")) {
            whatString = "liked your post";
        }
        else if (type.equals("dislike")) {
            whatString = "disliked your photo";
        }
        else if (type.equals("dislike-video")) {
            whatString = "disliked your video";
        }
        else if (type.equals("dislike-post")) {
            whatString = "disliked your post";
        }
        else if (type.equals("comment")) {
            whatString = "commented on your photo";
        }
        else if (type.equals("comment-video")) {
            whatString = "commented on your video";
        }
        else if (type.equals("comment-post")) {
            whatString = "commented on your post";
        }
        else if (type.equals("mention")) {
            whatString = "mentioned you in a comment";
        }
        else if (type.equals("joined")) {
            whatString = "joined Zugo";
        }
        else if (type.equals("repost")) {
            whatString = "reposted your photo";
        }
        else if (type.equals("repost-video")) {
            whatString = "reposted your video";
        }
        else if (type.equals("repost-post")) {
            whatString = "reposted your post";
        }

        return whatString;
    }
}
