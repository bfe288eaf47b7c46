/*
 * Holds four prebuilt option sets and picks one per public method: cached plain images, cached
 * user photos with the placeholder, user photos with both caches off, and cached user photos drawn
 * as a white-bordered circle. Each method hands the URL, view, options and listener to the shared
 * ImageLoader and returns; loading happens later and reports through the listener.
 */
package com.alrotia.util;

import android.graphics.Color;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alrotia.R;

/**
 * Loads remote images into views through Universal Image Loader, which App initialises. User
 * photos show ic_user_photo_empty while loading, for a missing URL and on failure.
 */
public class ImageUtil {

    private static final DisplayImageOptions IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Returns a new builder on each call, so the three user option sets share the placeholders but
     * not their cache or displayer settings.
     */
    private static DisplayImageOptions.Builder userImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_user_photo_empty)
                .showImageForEmptyUri(R.drawable.ic_user_photo_empty)
                .showImageOnFail(R.drawable.ic_user_photo_empty);
    }

    private static final DisplayImageOptions USER_IMAGE_OPTIONS = userImageOptions()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * With memory and disk caching off, every display reads the URL again instead of a stored
     * copy.
     */
    private static final DisplayImageOptions USER_IMAGE_NO_CACHE_OPTIONS = userImageOptions()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .build();

    /**
     * CircleBitmapDisplayer draws the bitmap clipped to a circle with a white stroke of width 4.
     */
    private static final DisplayImageOptions USER_IMAGE_BORDER_OPTIONS = userImageOptions()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer(Color.WHITE, 4))
            .build();

    public static void displayImage(ImageView view, String url, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url, view, IMAGE_OPTIONS, listener);
    }

    public static void displayUserImage(ImageView view, String url, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url, view, USER_IMAGE_OPTIONS, listener);
    }

    /**
     * For a local file that was just replaced at the same path.
     */
    public static void displayUserImageWithNoCache(ImageView view, String url, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url, view, USER_IMAGE_NO_CACHE_OPTIONS, listener);
    }

    public static void displayUserImageWithBorder(ImageView view, String url, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url, view, USER_IMAGE_BORDER_OPTIONS, listener);
    }
}
