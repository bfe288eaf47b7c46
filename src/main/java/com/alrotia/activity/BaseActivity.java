package com.alrotia.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.parse.ParseUser;
import com.alrotia.control.WaitDialog;
import com.alrotia.parsemodel.User;

/**
 * Gives the app's screens the signed-in user (null when nobody is signed in) and a wait dialog.
 */
public class BaseActivity extends AppCompatActivity {

    protected User mUser;
    protected WaitDialog mWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = (User) ParseUser.getCurrentUser();
        mWaitDialog = new WaitDialog(this);
    }
}
