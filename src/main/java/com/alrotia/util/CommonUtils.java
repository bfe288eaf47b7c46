package com.alrotia.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;
import com.alrotia.callback.OnUploadCompletedListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class CommonUtils {

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] readStream(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the bytes as a file on the Parse server. The listener gets the saved file, or null and
     * the error.
     */
    public static void uploadFileToParse(byte[] data, final OnUploadCompletedListener listener) {
        if (data == null) {
            listener.onFileUploadFinished(null, new ParseException(ParseException.OTHER_CAUSE, "No data to upload"));
            return;
        }
        final ParseFile file = new ParseFile("file", data, contentType(data));
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                listener.onFileUploadFinished(e == null ? file : null, e);
            }
        });
    }

    /**
     * A path that can be read as a file: the path of a file Uri, the media store's path of a
     * content Uri, or else a copy of the content in the cache folder. Null when none can be had.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
                    return cursor.getString(column);
                }
            } finally {
                cursor.close();
            }
        }

        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            File copy = new File(context.getCacheDir(), "content_" + System.currentTimeMillis());
            OutputStream out = new FileOutputStream(copy);
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            return copy.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The server names and serves the file by its type: pictures by their signature, video
     * containers (MP4, 3GP) by the "ftyp" box they start with.
     */
    private static String contentType(byte[] data) {
        if (data.length > 8 && new String(data, 4, 4).equals("ftyp")) {
            return "video/mp4";
        }
        try {
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
            if (type != null) {
                return type;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "application/octet-stream";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
