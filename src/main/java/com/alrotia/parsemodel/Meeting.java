/*
 * Models a row of the Parse class Meeting: an organiser user, a title and description, start and
 * end dates, a place name and geo location, a member limit and the list of member users. Each
 * getter reads one column named by a FIELD_ constant and each setter puts the value locally; the
 * account-deletion flow finds a user's meetings through the user column.
 */
package com.alrotia.parsemodel;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

@ParseClassName("Meeting")
public class Meeting extends ParseObject{

    public static final String FIELD_USER = "user";
    public static final String FIELD_START_TIME = "start";
    public static final String FIELD_END_TIME = "end";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_PLACE = "place";
    /**
     * The limit is stored as an int; getInt yields 0 when the column is missing, so an unset limit
     * reads as 0.
     */
    public static final String FIELD_LIMIT = "limit";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_MEMBER = "member";

    public User getUser(){
        return (User) getParseUser(FIELD_USER);
    }

    public String getTitle(){
        return getString(FIELD_TITLE);
    }

    public String getDescription(){
        return getString(FIELD_DESCRIPTION);
    }

    public int getLimit(){
        return getInt(FIELD_LIMIT);
    }

    public Date getStartTime(){
        return getDate(FIELD_START_TIME);
    }

    public Date getEndTime(){
        return getDate(FIELD_END_TIME);
    }

    public ParseGeoPoint getLocation(){
        return getParseGeoPoint(FIELD_LOCATION);
    }

    public String getPlace(){
        return getString(FIELD_PLACE);
    }

    /**
     * Returns the stored list as List<User> without a check; it holds whatever was put with
     * setMember.
     */
    public List<User> getMember(){
        return getList(FIELD_MEMBER);
    }

    public void setUser(User value){
        put(FIELD_USER, value);
    }

    public void setTitle(String value){
        put(FIELD_TITLE, value);
    }

    public void setDescription(String value){
        put(FIELD_DESCRIPTION, value);
    }

    public void setLimit(int value){
        put(FIELD_LIMIT, value);
    }

    public void setStartTime(Date value){
        put(FIELD_START_TIME, value);
    }

    public void setEndTime(Date value){
        put(FIELD_END_TIME, value);
    }

    public void setLocation(ParseGeoPoint value){
        put(FIELD_LOCATION, value);
    }

    public void setPlace(String value){
        put(FIELD_PLACE, value);
    }

    public void setMember(List<User> value){
        put(FIELD_MEMBER, value);
    }
}
