/*
 * Two-step image flow driven by activity results. A camera capture or a gallery pick comes back to
 * onActivityResult, which then asks for a 600×600 square crop. The cropped result, or the
 * uncropped picture when no crop screen exists, goes to the listener as a file Uri. Capture and
 * crop outputs are new JPEG files in the cache's photos folder, shared with other apps through a
 * FileProvider Uri. mCaptureFile and mCropFile carry state from the start of a request to its
 * result, so the same instance must receive the results.
 */
package com.alrotia.phototaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.alrotia.R;
import com.alrotia.util.CommonUtils;

import java.io.File;

/**
 * Gets a picture from the camera or the gallery, has it cropped when the device offers a crop
 * screen, and hands the listener a file Uri of the result. The owning activity must pass its
 * onActivityResult calls on.
 */
public class PhotoTaker {

    public interface OnCropFinishListener {
        /**
         * This class does not use the return value.
         */
        boolean OnCropFinish(Uri uri);
    }

    /**
     * Distinct request codes let onActivityResult tell which step returned; the owner has to
     * forward the results to it.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 3101;
    private static final int REQUEST_PICK_IMAGE = 3102;
    private static final int REQUEST_CROP = 3103;

    /**
     * The authority passed to FileProvider.getUriForFile; it has to be the one the app's provider
     * declares.
     */
    private static final String FILE_PROVIDER = "com.alrotia.fileprovider";

    private final Activity mActivity;
    private OnCropFinishListener mCropFinishListener;
    private File mCaptureFile;
    private File mCropFile;

    public PhotoTaker(Activity activity) {
        mActivity = activity;
    }

    public void setCropfinishListener(OnCropFinishListener listener) {
        mCropFinishListener = listener;
    }

    public void doShowDialog() {
        new AlertDialog.Builder(mActivity)
                .setItems(R.array.photo_sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 of the photo_sources array is the camera; any other choice picks
                        // from the gallery.
                        if (which == 0) {
                            doImageCapture();
                        } else {
                            doPickImage();
                        }
                    }
                })
                .show();
    }

    public void doImageCapture() {
        mCaptureFile = newFile("capture");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full picture to this Uri, so write permission is granted for
        // it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri(mCaptureFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_IMAGE_CAPTURE);
    }

    public void doPickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        start(intent, REQUEST_PICK_IMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed step ends the flow quietly, and the listener is not called.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // The capture file is passed along so it can be used directly if the device has no
            // crop screen.
            doCrop(contentUri(mCaptureFile), mCaptureFile);
        } else if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
            // A gallery pick has no file of its own, so null makes doCrop resolve a path from the
            // Uri.
            doCrop(data.getData(), null);
        } else if (requestCode == REQUEST_CROP) {
            finish(mCropFile);
        }
    }

    /**
     * Without a crop screen on the device the picture is used as it is.
     */
    private void doCrop(Uri source, File sourceFile) {
        // The timestamp gives each crop a fresh file name, so earlier results are not overwritten.
        mCropFile = newFile("crop");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect and a 600 by 600 output make every crop a square.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri(mCropFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Checked first because startActivityForResult throws when no app handles the crop action.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivityForResult(intent, REQUEST_CROP);
        } else if (sourceFile != null) {
            finish(sourceFile);
        } else {
            // When no path can be resolved, the listener is never called.
            String path = CommonUtils.getPathFromUri(mActivity, source);
            if (path != null) {
                finish(new File(path));
            }
        }
    }

    private void finish(File file) {
        if (mCropFinishListener != null) {
            mCropFinishListener.OnCropFinish(Uri.fromFile(file));
        }
    }

    private void start(Intent intent, int requestCode) {
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.error_no_photo_app, Toast.LENGTH_SHORT).show();
        }
    }

    private File newFile(String prefix) {
        // mkdirs does nothing when the folder already exists.
        File folder = new File(mActivity.getCacheDir(), "photos");
        folder.mkdirs();
        // For example capture_<millis>.jpg or crop_<millis>.jpg.
        return new File(folder, prefix + "_" + System.currentTimeMillis() + ".jpg");
    }

    private Uri contentUri(File file) {
        return FileProvider.getUriForFile(mActivity, FILE_PROVIDER, file);
    }
}
