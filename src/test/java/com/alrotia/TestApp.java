package com.alrotia;

import android.Manifest;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android starts it (Robolectric picks TestApp for App): the permissions granted at
 * install time hold before onCreate, where the Parse SDK sets up its saveEventually queue.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        forgetFileProviderFolders();
        super.onCreate();
    }

    /**
     * Each test's app has new folders, but FileProvider keeps the folders of the first app it
     * served for the whole process, as a device's single app would.
     */
    private static void forgetFileProviderFolders() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
