/*
 * Settings screen that checks the two password fields. When they are non-empty and match, it saves
 * the new password on the current Parse user in the background behind the wait dialog. On success
 * it shows a confirmation and goes back through MainActivity; on failure it shows the server's
 * message. The title, toast and dialog helpers come from BaseFragment.
 */
package com.alrotia.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.fragment.BaseFragment;

/**
 * Sets a new password on the signed-in user; the new password must be typed twice.
 */
public class ChangePasswordFragment extends BaseFragment {

    EditText etNewPassword, etConfirmPassword;
    TextView tvSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is kept so onViewCreated can find the fields in it.
        mRootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvTitle.setText(R.string.change_password);

        etNewPassword = (EditText) mRootView.findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) mRootView.findViewById(R.id.etConfirmPassword);

        tvSave = (TextView) mRootView.findViewById(R.id.tvSave);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        String password = etNewPassword.getText().toString();
        // Empty input is rejected first, so an empty pair never reaches the match check. That
        // check is exact, so spaces count: "abc" and "abc " do not match.
        if (password.isEmpty()) {
            showToastMessage(R.string.wrong_password_empty);
            return;
        }
        if (!password.equals(etConfirmPassword.getText().toString())) {
            showToastMessage(R.string.wrong_password_mismatch);
            return;
        }

        ParseUser user = ParseUser.getCurrentUser();
        // setPassword only changes the local object; the new password takes effect when the save
        // below succeeds.
        user.setPassword(password);

        mWaitDialog.show();
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                mWaitDialog.dismiss();
                if (e == null) {
                    showToastMessage(R.string.password_changed);
                    ((MainActivity) getActivity()).onBackPressed();
                } else {
                    showToastMessage(e.getMessage());
                }
            }
        });
    }
}
