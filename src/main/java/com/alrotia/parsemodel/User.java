/*
 * Maps the Parse "_User" class onto typed getters and setters, each reading or writing one column
 * named by the FIELD_ constants through the inherited ParseUser get and put calls. Flags such as
 * push notification and location service are stored as strings: the setters write "YES" or an
 * empty string, and the readers treat only an exact "YES" as true. Picture columns hold ParseFile
 * values and are read back as URLs. Two users are equal when their objectIds match.
 */
package com.alrotia.parsemodel;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseUser;

/**
 * Ties this subclass to the "_User" class name, so user objects are handled as User.
 */
@ParseClassName("_User")
public class User extends ParseUser {
    public final static String FIELD_OBJECT_ID = "objectId";
    public final static String FIELD_HEADER_PICTURE = "headerPictureMedium";
    public final static String FIELD_PROFILE_PICTURE_MEDIUM = "profilePictureMedium";
    public final static String FIELD_PROFILE_PICTURE_SMALL = "profilePictureSmall";
    public final static String FIELD_DISPLAY_NAME = "displayName";
    public final static String FIELD_DISPLAY_NAME_LOWER = "displayName_lower";
    public final static String FIELD_USER_NAME = "username";
    public final static String FIELD_USER_NAME_FIX = "usernameFix";
    public final static String FIELD_USER_INFO = "UserInfo";
    public final static String FIELD_WEBSITE = "Website";
    public final static String FIELD_EMAIL="email";
    public static final String FIELD_LANGUAGE = "language";
    public static final String FIELD_LOCATION = "Location";
    public static final String FIELD_PUSH_NOTIFICATION = "pushnotification";
    public static final String FIELD_LOCATION_SERVICE = "locationServices";
    public static final String FIELD_FACEBOOKID = "facebookId";
    public static final String FIELD_QB_USERID = "qbUserID";
    public static final String FIELD_FIRST_LAUNCH = "firstLaunch";

    public static final String FIELD_READ_RECEIPT = "readreceipt";

    public User()
    {

    }

    /**
     * With flag true, seeds push notification and read receipt as "YES" and first launch as "Yes";
     * with false nothing is put. The seeded push value makes usePushNotification return true for a
     * new user.
     */
    public User(boolean flag){

        if(flag) {
            put(FIELD_PUSH_NOTIFICATION, "YES");
            put(FIELD_FIRST_LAUNCH, "Yes");
            put(FIELD_READ_RECEIPT,"YES");
        }

    }

    public String getUserName() {
        return getString(FIELD_USER_NAME);
    }

    public String getDisplayName() {
        return getString(FIELD_DISPLAY_NAME);
    }

    public int getQBUserID(){ return getInt(FIELD_QB_USERID); }

    /**
     * Returns the text before the first space, so "Ana Maria" gives "Ana"; a name with no space
     * comes back whole.
     */
    public String getFirstName() {
        String fullName = getDisplayName();
        if (!fullName.isEmpty() && fullName.contains(" ")) {
            fullName = fullName.split(" ")[0];
        }
        return fullName;
    }

    /**
     * Returns null when no file is stored under the column, otherwise the file's URL; the two
     * picture getters below follow the same rule.
     */
    public String getHeaderPictureUrl() {
        ParseFile file = getParseFile(FIELD_HEADER_PICTURE);
        return file != null ? file.getUrl() : null;
    }

    public String getProfileSmallPictureUrl() {
        ParseFile file = getParseFile(FIELD_PROFILE_PICTURE_SMALL);
        return file != null ? file.getUrl() : null;
    }

    public String getProfileMediumPictureUrl() {
        ParseFile file = getParseFile(FIELD_PROFILE_PICTURE_MEDIUM);
        return file != null ? file.getUrl() : null;
    }

    public String getBio() {
        return getString(FIELD_USER_INFO);
    }

    public String getCity() {
        return getString(FIELD_LOCATION);
    }

    public String getWebSite() {
        return getString(FIELD_WEBSITE);
    }

    @Override
    public String getEmail() {
        return getString(FIELD_EMAIL);
    }

    public String getLanguage() {
        return getString(FIELD_LANGUAGE);
    }

    public String getMention() {
        return "@" + getString(FIELD_USER_NAME_FIX);
    }

    /**
     * getString returns null for a missing column, and calling equals on null throws; the catch
     * then leaves the default false. Only the exact string "YES" gives true, which matches what
     * setUseLocationService writes.
     */
    public Boolean useLocationService()
    {
        Boolean flag =false;
        try {
            flag = getString(FIELD_LOCATION_SERVICE).equals("YES");
        }
        catch (Exception ex){}

        return flag;
    }

    /**
     * Same rule as useLocationService: a missing or non-"YES" value gives false.
     */
    public Boolean usePushNotification()
    {
        Boolean flag =false;
        try {
            flag = getString(FIELD_PUSH_NOTIFICATION).equals("YES");
        }
        catch (Exception ex){}

        return flag;
    }

    public void setUserName(String value) {
        put(FIELD_USER_NAME, value);
    }

    public void setDisplayName(String value) {
        put(FIELD_DISPLAY_NAME, value);
    }

    public void setDisplayNameLower(String value) {
        put(FIELD_DISPLAY_NAME_LOWER, value);
    }

    public void setQBUserID(int value){ put(FIELD_QB_USERID, value); }

    public void setMention(String value) {
        put(FIELD_USER_NAME_FIX, value);
    }

    public void setBio(String value) {
        put(FIELD_USER_INFO, value);
    }

    public void setCity(String value) {
        put(FIELD_LOCATION, value);
    }

    public void setWebsite(String value) {
        put(FIELD_WEBSITE, value);
    }

    @Override
    public void setEmail(String value) {
        put(FIELD_EMAIL, value);
    }

    public void setHeaderPicture (ParseFile file) {
        put(FIELD_HEADER_PICTURE, file);
    }

    public void setProfilePictureSmall (ParseFile file) {
        put(FIELD_PROFILE_PICTURE_SMALL, file);
    }

    public void setProfilePictureMedium (ParseFile file) {
        put(FIELD_PROFILE_PICTURE_MEDIUM, file);
    }

    /**
     * False is stored as an empty string rather than removing the column, so the column stays but
     * reads back as false.
     */
    public void setUseLocationService(boolean useLocationService) { put(FIELD_LOCATION_SERVICE,useLocationService?"YES":"");}

    public void setUsePushNotification(boolean usePushNotification) { put(FIELD_PUSH_NOTIFICATION,usePushNotification?"YES":"");}

    /**
     * Identity rests only on objectId; a null or non-User argument gives false.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (!(object instanceof User)) {
            return false;
        }

        User target = (User) object;

        sameSame = target.getObjectId().equals(getObjectId());

        return sameSame;
    }

}
