/*
 * Application entry point that, once per process in onCreate, records itself as the shared
 * instance, registers the Parse model subclasses, connects Parse, starts the image loader and
 * creates the QuickBlox request executor that getQbResRequestExecutor hands out.
 */
package com.alrotia;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseObject;
import com.quickblox.sample.core.CoreApp;
import com.alrotia.parsemodel.Activity;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.Photo;
import com.alrotia.parsemodel.SensitiveData;
import com.alrotia.parsemodel.User;
import com.alrotia.quickblox.util.QBResRequestExecutor;

/**
 * Sets up the Parse SDK against the backend named in the resources, the Parse models and the image
 * loader.
 */
public class App extends CoreApp {

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static App instance;

    private QBResRequestExecutor qbResRequestExecutor;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The subclasses are registered before Parse.initialize, as the Parse SDK requires, so
        // queries return these model types rather than plain ParseObject.
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(Photo.class);
        ParseObject.registerSubclass(Activity.class);
        ParseObject.registerSubclass(Meeting.class);
        ParseObject.registerSubclass(SensitiveData.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        qbResRequestExecutor = new QBResRequestExecutor();
    }

    public QBResRequestExecutor getQbResRequestExecutor() {
        return qbResRequestExecutor;
    }
}
