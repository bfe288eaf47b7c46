package com.alrotia.callback;

import com.parse.ParseException;
import com.parse.ParseFile;

/**
 * The file is null when the upload failed; the exception then says why.
 */
public interface OnUploadCompletedListener {
    void onFileUploadFinished(ParseFile file, ParseException e);
}
