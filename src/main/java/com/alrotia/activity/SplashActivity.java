/*
 * Start screen that shows one of two panels: the licence agreement until the user accepts it,
 * which is saved through Pref, and otherwise the log-in form. Accepting, or starting with the
 * agreement already saved, runs goOn, which goes straight to MainActivity when Parse still holds a
 * signed-in user. Logging in runs in the background behind the wait dialog. Success also leads to
 * MainActivity, and this screen then finishes so that back does not return to it.
 */
package com.alrotia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.util.Pref;

/**
 * First screen. The licence agreement shows until it is agreed; then a signed-in user goes on to
 * MainActivity and anyone else gets the log-in form.
 */
public class SplashActivity extends BaseActivity {

    View layoutAgreement;
    View layoutLogin;
    EditText etEmail;
    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        layoutAgreement = findViewById(R.id.layoutAgreement);
        layoutLogin = findViewById(R.id.layoutLogin);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);

        findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before goOn, so the agreement is not shown again on later starts.
                Pref.setAgreed(SplashActivity.this);
                goOn();
            }
        });
        // Declining leaves the app; the agreement shows again on the next start.
        findViewById(R.id.btnDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        findViewById(R.id.tvSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashActivity.this, SignUpActivity.class));
            }
        });

        // The click handlers are set first, so both panels work whichever one this shows.
        if (Pref.getAgreed(this)) {
            goOn();
        } else {
            layoutAgreement.setVisibility(View.VISIBLE);
            layoutLogin.setVisibility(View.GONE);
        }
    }

    private void goOn() {
        // The cached Parse session decides: with one, no log-in is needed.
        if (ParseUser.getCurrentUser() != null) {
            goToMainActivity();
        } else {
            layoutAgreement.setVisibility(View.GONE);
            layoutLogin.setVisibility(View.VISIBLE);
        }
    }

    private void doLogin() {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        // Only empty fields are caught here; whitespace and wrong credentials are left to Parse,
        // and its error message is shown.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.wrong_login_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        mWaitDialog.show();
        // The email is the user name, as SignUpActivity stores it.
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // Dismissed before either branch, so the spinner does not outlive the request.
                mWaitDialog.dismiss();
                if (e == null) {
                    goToMainActivity();
                } else {
                    Toast.makeText(SplashActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash screen from the back stack.
        finish();
    }
}
