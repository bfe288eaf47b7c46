/*
 * Models a row of the Parse class SensitiveData, which holds one user's email, gender, birthday
 * and pin apart from the user record and is linked to it by a user pointer. Account deletion finds
 * these rows by that pointer and removes them just before the user.
 */
package com.alrotia.parsemodel;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("SensitiveData")
public class SensitiveData extends ParseObject {

    public static String FIELD_USER = "user";
    public static String FIELD_EMAIL = "email";
    public static String FIELD_GENDER = "gender";
    public static String FIELD_BIRTHDAY = "birthday";
    public static String FIELD_PIN = "pin";

    /**
     * Gender values defined here; setGender stores any string given, and the birthday is kept as a
     * string too.
     */
    public static String MALE = "male";
    public static String FEMALE = "female";

    public SensitiveData(){
        super();
    }

    public User getUser(){
        return (User) getParseUser(FIELD_USER);
    }

    public String getEmail(){
        return getString(FIELD_EMAIL);
    }

    public String getGender(){return getString(FIELD_GENDER);}

    public String getBirthday(){return getString(FIELD_BIRTHDAY);}

    public String getPin(){
        return getString(FIELD_PIN);
    }

    //----------------------------------------------------------------------------------------------
    public void setUser(User user){
        put(FIELD_USER, user);
    }

    public void setEmail(String value){
        put(FIELD_EMAIL, value);
    }

    public void setGender(String value){
        put(FIELD_GENDER, value);
    }

    public void setBirthday(String value){
        put(FIELD_BIRTHDAY, value);
    }

    public void setPin(String value){
        put(FIELD_PIN, value);
    }
}
