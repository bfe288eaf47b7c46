/*
 * Shows the settings screen for the signed-in user: done goes back, two rows open the
 * change-password and delete-account screens, and two switches mirror the user's location-service
 * and push-notification flags. Each switch change flips the flag on the cached current user and
 * saves it in the background behind the wait dialog; a failed save restores both the flag and the
 * switch. The listeners use the user read in onViewCreated, so they rely on that having run first.
 */
package com.alrotia.fragment.settings;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.User;

public class SettingsFragment extends BaseFragment {

    /**
     * Current Parse user at view creation; both switch listeners read and write their flags on
     * this one shared object.
     */
    User mUser;
    TextView tvDone;
    View layoutSecuritySettings, layoutDeleteAccount;
    SwitchCompat switchLocationServices, switchPushNotification;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUser = (User) ParseUser.getCurrentUser();

        //UI
        tvDone = (TextView) mRootView.findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });

        layoutSecuritySettings = (View)mRootView.findViewById(R.id.layoutSecuritySettings);
        layoutSecuritySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new ChangePasswordFragment());
            }
        });

        switchLocationServices = (SwitchCompat) mRootView.findViewById(R.id.switchLocationServices);
        // The starting state is set before the listener is attached, so it does not trigger a
        // save.
        switchLocationServices.setChecked(mUser.useLocationService());
        switchLocationServices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The switch put back after a failed save already matches the flag: nothing to save.
                if (isChecked == mUser.useLocationService()) {
                    return;
                }
                mWaitDialog.show();
                // Flipping the stored flag gives the same value as isChecked, since the guard
                // above made sure they differ; for example, a flag of false and isChecked of true
                // sets it to true.
                mUser.setUseLocationService(!mUser.useLocationService());
                mUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        mWaitDialog.dismiss();
                        // A failed save shows its error and puts the flag and the switch back.
                        if (e != null) {
                            showToastMessage(e.getMessage());
                            mUser.setUseLocationService(!isChecked);
                            // setChecked fires the listener again with the reverted value, which
                            // now equals the flag, so the guard returns without another save: a
                            // failed turn-on sets the flag to false and the switch to false, and
                            // the callback sees false == false.
                            switchLocationServices.setChecked(!isChecked);
                        }
                    }
                });
            }
        });

        switchPushNotification = (SwitchCompat) mRootView.findViewById(R.id.switchPushNotification);
        switchPushNotification.setChecked(mUser.usePushNotification());
        switchPushNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Same guard as the location switch, skipping the call made by the revert below.
                if (isChecked == mUser.usePushNotification()) {
                    return;
                }
                mWaitDialog.show();
                mUser.setUsePushNotification(!mUser.usePushNotification());
                mUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        mWaitDialog.dismiss();
                        if (e != null) {
                            showToastMessage(e.getMessage());
                            mUser.setUsePushNotification(!isChecked);
                            switchPushNotification.setChecked(!isChecked);
                        }
                    }
                });
            }
        });

        layoutDeleteAccount = (View)mRootView.findViewById(R.id.layoutDeleteAccount);
        layoutDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new DeleteAccountFragment());
            }
        });
    }

    /**
     * Only hides the loading layout supplied by the base fragment.
     */
    private void updateUI(){

        hideLoadingLayout();
    }
}
