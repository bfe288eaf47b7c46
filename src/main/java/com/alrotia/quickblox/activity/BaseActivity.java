package com.alrotia.quickblox.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quickblox.sample.core.gcm.GooglePlayServicesHelper;
import com.quickblox.sample.core.utils.SharedPrefsHelper;

/**
 * Base of the call screens: the saved QuickBlox user and the Play services helper.
 */
public class BaseActivity extends AppCompatActivity {

    protected SharedPrefsHelper sharedPrefsHelper;
    protected GooglePlayServicesHelper googlePlayServicesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        googlePlayServicesHelper = new GooglePlayServicesHelper();
    }
}
