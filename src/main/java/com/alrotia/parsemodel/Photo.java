/*
 * Models a post in the Parse class Photo, which can be an image, a text post or a video, with its
 * owner, text, location, popularity points and an optional link to the post it reposts. File
 * getters return the file's URL, or null when the column is empty; getImage fetches the object
 * first if needed. doRepost copies an existing post into a new one owned by another user and saves
 * it with its own access list.
 */
package com.alrotia.parsemodel;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.callback.SaveCallbackWithObject;

/**
 * Photo has image and extra information about this photo *
 */
@ParseClassName("Photo")
public class Photo extends ParseObject{

    public static String FIELD_USER = "user";
    public static String FIELD_TEXT = "text";
    public static String FIELD_THUMBNAIL = "thumbnail";
    public static String FIELD_IMAGE = "image";
    public static String FIELD_UPDATED_AT = "updatedAt";
    public static String FIELD_CREATED_AT = "createdAt";
    public static String FIELD_POPULAR_POINTS = "popularPoints";
    public static String FIELD_REPOST = "repost";//org post
    public static String FIELD_TYPE = "type";
    public static String FIELD_FILE = "file";
    public static String FIELD_VIDEO_THUMBNAIL = "videoThumbnail";
    public static String FIELD_LOCATION = "location";

    /**
     * Values of the type column; isTextPost compares against TEXT, so a missing type counts as not
     * text.
     */
    public static String TEXT = "text";
    public static String VIDEO = "video";

    /**
     * Holds the last file getImage read, and is returned as is when a fetch fails.
     */
    ParseFile image;

    public Photo(){
        super();
    }

    public User getUser() {
        return  (User)getParseUser(FIELD_USER);
    }

    public Photo getRepost(){
        return (Photo) getParseObject(FIELD_REPOST);
    }

    public String getText(){
        return getString(FIELD_TEXT);
    }

    public String getType(){
        return getString(FIELD_TYPE);
    }

    public String getThumbnailImageUrl(){
        // The null check keeps a missing file from throwing; the caller gets null instead of a
        // URL.
        ParseFile file = getParseFile(FIELD_THUMBNAIL);
        return  file != null ? file.getUrl() : null;
    }

    public String getImageUrl(){
        ParseFile file = getParseFile(FIELD_IMAGE);
        return  file != null ? file.getUrl() : null;
    }

    public String getVideoThumbnailUrl(){
        ParseFile file = getParseFile(FIELD_VIDEO_THUMBNAIL);
        return  file != null ? file.getUrl() : null;
    }

    public String getFileUrl(){
        ParseFile file = getParseFile(FIELD_FILE);
        return  file != null ? file.getUrl() : null;
    }

    public String getLocation(){
        return getString(FIELD_LOCATION);
    }

    public ParseFile getThumbnail(){
        return getParseFile(FIELD_THUMBNAIL);
    }

    public int getPopularPoints(){
        return getInt(FIELD_POPULAR_POINTS);
    }

    public boolean isTextPost(){
        return getType() != null && getType().equals(TEXT);
    }

    public ParseFile getImage(){

        try {
            // fetchIfNeeded loads the object from the server only when its data is not yet
            // available, and it blocks the calling thread while doing so.
            image = fetchIfNeeded().getParseFile(FIELD_IMAGE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return image;
    }

    public void setUser(ParseUser user) {
        put(Photo.FIELD_USER, user);
    }

    public void setText(String value){
        put(Photo.FIELD_TEXT, value);
    }

    public void setImage(ParseFile file){
        put(Photo.FIELD_IMAGE, file);
    }

    public void setType(String value){
        put(Photo.FIELD_TYPE, value);
    }

    public void setVideoFile(ParseFile value){
        put(Photo.FIELD_FILE, value);
    }

    public void setVideoThumbnail(ParseFile value){
        put(Photo.FIELD_VIDEO_THUMBNAIL, value);
    }

    public void setLocation(String value){
        put(Photo.FIELD_LOCATION, value);
    }

    public void setThumbnail(ParseFile file){
        put(Photo.FIELD_THUMBNAIL, file);
    }

    public void setRepost(Photo photo){
        put(Photo.FIELD_REPOST, photo);
    }

    /**
     * Creates a new post owned by user that copies the original's columns; a non-empty text, the
     * user's comment, replaces the copied text. The callback gets the new post and the save error,
     * if any.
     */
    public static void doRepost(final Photo orgPost, final User user, final String text, final SaveCallbackWithObject saveCallback){
        final Photo post = new Photo();

        for(String key : orgPost.keySet()){
            // objectId and createdAt are left out so the copy is saved as a new row rather than
            // overwriting the original.
            if(!key.equals("objectId") && !key.equals("createdAt")){
                post.put(key, orgPost.get(key));
            }
        }
        post.setUser(user);
        if (text != null && !text.isEmpty()) post.setText(text);

        //set original post link
        post.setRepost(orgPost.getRepost() != null ? orgPost.getRepost() : orgPost);

        //post
        ParseACL defaultACL = new ParseACL();
        // Everyone can read the repost; the reposting user can change it, and so can the
        // original's owner, whose deleting the original deletes its reposts too.
        defaultACL.setPublicReadAccess(true);
        defaultACL.setWriteAccess(user, true);
        defaultACL.setWriteAccess(post.getRepost().getUser(), true);
        post.setACL(defaultACL);
        post.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The new post is passed even when the save failed, with e set; a null callback
                // simply skips notifying.
                if(saveCallback != null) saveCallback.done(post, e);
            }
        });
    }
}
