/*
 * Collects the fields of a new meeting (title, member limit, start and end time, a place and a
 * description) and saves it as a Meeting record owned by the current user. The two time labels
 * open a date-time dialog that writes straight into startDateTime or endDateTime and updates the
 * label. setLocation takes a chosen Place and fills mPlace and mLocation. onSaveMeeting checks the
 * fields in a fixed order, stops at the first failure with a toast, then saves in the background
 * behind the wait dialog and goes back on success.
 */
package com.alrotia.fragment.meeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.callback.OnDateTimeSelectedListener;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimePickerDialog;
import com.alrotia.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;

public class AddMeetingFragment extends BaseFragment {

    User me;
    EditText etTitle, etMembers, etDescription;
    TextView tvDone, tvSave, tvStartTime, tvEndTime, tvLocation;
    ImageView ivLocationPicker;

    /**
     * Null until picked. Each is passed to the dialog as its current value on every open.
     */
    Date startDateTime, endDateTime;

    String mPlace;
    /**
     * Set together with mPlace in setLocation. Save checks only mLocation to decide whether a
     * location was chosen.
     */
    ParseGeoPoint mLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_add_meeting, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = (User)ParseUser.getCurrentUser();

        tvDone = (TextView)mRootView.findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });

        tvSave = (TextView)mRootView.findViewById(R.id.tvSave);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveMeeting();
            }
        });

        etTitle = (EditText)mRootView.findViewById(R.id.etTitle);
        etDescription = (EditText)mRootView.findViewById(R.id.etDescription);
        etMembers = (EditText)mRootView.findViewById(R.id.etMembers);

        ivLocationPicker = (ImageView)mRootView.findViewById(R.id.ivLocationPicker);
        ivLocationPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    // The picker is started through the activity, so its result arrives in the
                    // activity's onActivityResult under PLACE_PICKER_REQUEST. Play services
                    // failures are only printed, and the click has no other effect.
                    getActivity().startActivityForResult(builder.build(getActivity()), MainActivity.PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });

        tvStartTime = (TextView)mRootView.findViewById(R.id.tvStartTime);
        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DateTimePickerDialog.showDateTimeDialog(getContext(), startDateTime, new OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(Date dateTime) {
                        startDateTime = dateTime;
                        tvStartTime.setText("Start: " + DateTimeUtils.convertDateTime(startDateTime));
                    }
                });
            }
        });

        tvEndTime = (TextView)mRootView.findViewById(R.id.tvEndTime);
        tvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog.showDateTimeDialog(getContext(), endDateTime, new OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(Date dateTime) {
                        endDateTime = dateTime;
                        tvEndTime.setText("End: " + DateTimeUtils.convertDateTime(endDateTime));
                    }
                });
            }
        });

        tvLocation = (TextView)mRootView.findViewById(R.id.tvLocation);
    }

    private void onSaveMeeting() {
        String title = etTitle.getText().toString();
        if (title.isEmpty()) {
            showToastMessage("Please enter a title.");
            return;
        }

        String members = etMembers.getText().toString();
        // The short-circuit parses only non-empty text. The limit must be at least 2: "1" is
        // rejected and "2" passes.
        if (members.isEmpty() || Integer.parseInt(members) < 2) {
            showToastMessage("Please set members limit.");
            return;
        }

        // Both times are required. Equal start and end times pass, because after returns false for
        // equal dates.
        if (startDateTime == null || endDateTime == null || startDateTime.after(endDateTime)) {
            showToastMessage("Please select a valid time frame.");
            return;
        }

        if (mLocation == null) {
            showToastMessage("Please select a meeting location.");
            return;
        }

        String description = etDescription.getText().toString();
        if (description.isEmpty()) {
            showToastMessage("Please input meeting description.");
            return;
        }

        // The ACL is created for the current user, and the next two calls also open the record to
        // public read and write.
        ParseACL acl = new ParseACL(me);
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);

        Meeting meeting = new Meeting();
        meeting.setUser(me);
        meeting.setTitle(title);
        meeting.setDescription(description);
        meeting.setLocation(mLocation);
        meeting.setPlace(mPlace);
        // Parses the same text that was already checked above, so the value is at least 2.
        meeting.setLimit(Integer.parseInt(members));
        meeting.setStartTime(startDateTime);
        meeting.setEndTime(endDateTime);
        // The meeting starts with an empty member list.
        meeting.setMember(new ArrayList<>());
        meeting.setACL(acl);

        mWaitDialog.show();
        meeting.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Dismissed before the error check, so the wait dialog closes on both success and
                // failure.
                mWaitDialog.dismiss();

                if (e == null) {
                    showToastMessage("New Meeting is successfully saved.");
                    ((MainActivity)getActivity()).onBackPressed();

                } else {
                    showToastMessage("Save Error");
                }
            }
        });
    }

    public void setLocation(Place place) {
        // A null place keeps any previous selection unchanged.
        if (place != null) {
            mPlace = place.getAddress().toString();
            ivLocationPicker.setImageResource(R.drawable.ic_location_selected);
            tvLocation.setText(mPlace);

            LatLng ll = place.getLatLng();
            // Converts the picker's coordinates into the ParseGeoPoint stored on the meeting.
            mLocation = new ParseGeoPoint(ll.latitude, ll.longitude);
        }
    }
}
