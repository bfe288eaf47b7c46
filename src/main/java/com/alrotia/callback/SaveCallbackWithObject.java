package com.alrotia.callback;

import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Like SaveCallback, but hands back the object that was saved.
 */
public interface SaveCallbackWithObject {
    void done(ParseObject object, ParseException e);
}
