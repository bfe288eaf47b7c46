/*
 * Edits an existing meeting. It loads the meeting by ID from Parse the same way as the detail
 * screen, fills the editable title, description, times and place, and on update checks the input,
 * copies it into the meeting, saves, and closes the screen on success. Start and end times come
 * from a date-time dialog into startDateTime and endDateTime. The place comes from the Google
 * Place Picker, started on the hosting activity; setLocation takes the picked Place and stores its
 * address and coordinates. The delete button removes the meeting and closes the screen. Members
 * are shown read-only, and chat and video calls use the full member list.
 */
package com.alrotia.fragment.meeting;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.adapter.LikersAdapter;
import com.alrotia.callback.OnDateTimeSelectedListener;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.User;
import com.alrotia.util.DateTimePickerDialog;
import com.alrotia.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fragment: Edit Meeting
 */

public class MeetingEditFragment extends BaseFragment {
    ImageView ivBack, ivUpdate, ivDelete, ivLocationPicker, ivChatting, ivVideoCall;
    EditText etTitle;
    EditText etDescription;
    TextView tvMembers, tvConnected;
    TextView tvStartTime;
    TextView tvEndTime;
    TextView tvLocation;

    /**
     * Edited start and end, first copied from the meeting; they are written back only in
     * onUpdateMeeting after validation.
     */
    Date startDateTime, endDateTime;
    GridView gvMembers;
    LikersAdapter mAdapter;

    Meeting mMeeting;
    String mMeetingID;
    ArrayList<User> mMembers;
    User me;
    /**
     * Edited place text and coordinates, first taken from the meeting and then replaced by
     * setLocation; they are saved only through onUpdateMeeting.
     */
    String mPlace;
    ParseGeoPoint mLocation;

    /**
     * The ID goes into the arguments bundle under PARAM_MEETING_ID, where onViewCreated reads it
     * back.
     */
    public static MeetingEditFragment createMeetingEditFragment(String meeting_id) {
        Bundle data = new Bundle();
        data.putString(PARAM_MEETING_ID, meeting_id);
        MeetingEditFragment frag = new MeetingEditFragment();
        frag.setArguments(data);
        return frag;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_edit_meeting, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        me = (User) ParseUser.getCurrentUser();

        if (getArguments() != null) {
            mMeetingID = getArguments().getString(PARAM_MEETING_ID);
        }

        ivBack = (ImageView) mRootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        ivUpdate = (ImageView) mRootView.findViewById(R.id.ivUpdate);
        ivUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUpdateMeeting();
            }
        });

        ivDelete = (ImageView) mRootView.findViewById(R.id.ivDelete);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The meeting is not loaded yet
                if (mMeeting == null) {
                    return;
                }
                // The wait dialog is dismissed in the callback whatever the result.
                mWaitDialog.show();
                // The screen is closed only when the delete succeeded.
                // Deleted as a batch of one: this SDK's deleteInBackground reports no failed delete.
                ParseObject.deleteAllInBackground(Collections.singletonList(mMeeting), new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        mWaitDialog.dismiss();
                        if (e == null) {
                            ((MainActivity) getActivity()).onBackPressed();
                        } else {
                            showToastMessage("Delete Error");
                        }
                    }
                });
            }
        });

        etTitle = (EditText) mRootView.findViewById(R.id.etTitle);
        etDescription = (EditText) mRootView.findViewById(R.id.etDescription);

        tvMembers = (TextView) mRootView.findViewById(R.id.tvMembers);
        tvConnected = (TextView) mRootView.findViewById(R.id.tvConnected);

        ivLocationPicker = (ImageView) mRootView.findViewById(R.id.ivLocationPicker);
        ivLocationPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    // Started on the activity, so the result arrives at the activity with
                    // PLACE_PICKER_REQUEST. If Play Services is missing or needs repair, the
                    // exception is only printed and no picker opens.
                    getActivity().startActivityForResult(builder.build(getActivity()), MainActivity.PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });

        tvStartTime = (TextView) mRootView.findViewById(R.id.tvStartTime);
        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the current start value. A choice updates the field and
                // label but not the meeting until it is saved.
                DateTimePickerDialog.showDateTimeDialog(getContext(), startDateTime, new OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(Date dateTime) {
                        startDateTime = dateTime;
                        tvStartTime.setText("Start: " + DateTimeUtils.convertDateTime(startDateTime));
                    }
                });
            }
        });

        tvEndTime = (TextView) mRootView.findViewById(R.id.tvEndTime);
        tvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start picker, for the end value.
                DateTimePickerDialog.showDateTimeDialog(getContext(), endDateTime, new OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(Date dateTime) {
                        endDateTime = dateTime;
                        tvEndTime.setText("End: " + DateTimeUtils.convertDateTime(endDateTime));
                    }
                });
            }
        });

        tvLocation = (TextView) mRootView.findViewById(R.id.tvLocation);

        ivChatting = (ImageView) mRootView.findViewById(R.id.ivChatting);
        ivChatting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMeeting != null) {
                    // Unlike the detail screen, the whole member list is passed, including the
                    // current user if a member. The cast expects an ArrayList.
                    ArrayList<User> members = (ArrayList<User>) mMeeting.getMember();
                    if (members != null && members.size() != 0) {
                        createConversation(members);
                    } else {
                        showToastMessage(R.string.no_members);
                    }
                }
            }
        });

        ivVideoCall = (ImageView) mRootView.findViewById(R.id.ivVideoCall);
        ivVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMeeting != null) {
                    ArrayList<User> members = (ArrayList<User>) mMeeting.getMember();
                    if (members != null && members.size() != 0) {
                        createVideoConversation(members);
                    } else {
                        showToastMessage(R.string.no_members);
                    }
                }
            }
        });

        //Members
        mAdapter = new LikersAdapter(getContext());
        gvMembers = (GridView) mRootView.findViewById(R.id.gvMembers);
        gvMembers.setAdapter(mAdapter);

        mMembers = new ArrayList<>();

        refresh();
    }

    @Override
    public void refresh() {
        showLoadingLayout();
        mMembers.clear();

        // requestMeeting runs one second after refresh, on the thread that called it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestMeeting();
            }
        }, 1000);
    }

    //Query
    void requestMeeting() {
        ParseQuery<Meeting> MeetingQuery = ParseQuery.getQuery("Meeting");
        // At most one meeting is returned, with creator and members included. On any error the
        // callback does nothing and the loading layout stays shown.
        MeetingQuery.whereEqualTo("objectId", mMeetingID);
        MeetingQuery.include("user");
        MeetingQuery.include("member");
        MeetingQuery.getFirstInBackground(new GetCallback<Meeting>() {
            @Override
            public void done(Meeting object, ParseException e) {
                if (e == null) {
                    mMeeting = object;
                    updateUI();
                }
            }
        });
    }

    private void updateUI() {
        hideLoadingLayout();

        //Title
        etTitle.setText(mMeeting.getTitle());

        //Time
        startDateTime = mMeeting.getStartTime();
        endDateTime = mMeeting.getEndTime();
        tvStartTime.setText("Start: " + DateTimeUtils.convertDateTime(startDateTime));
        tvEndTime.setText("End: " + DateTimeUtils.convertDateTime(endDateTime));

        //Description
        etDescription.setText(mMeeting.getDescription());

        //Members
        tvMembers.setText(String.valueOf(mMeeting.getLimit()));

        //Location
        mLocation = mMeeting.getLocation();
        mPlace = mMeeting.getPlace();
        tvLocation.setText(mPlace);

        updateMeetingDetails();
    }

    /**
     * Update Meeting
     */
    private void onUpdateMeeting() {
        String title = etTitle.getText().toString();
        // Checks run in order and the first failure shows its toast and returns. A 10:00 start
        // with a 09:00 end fails the time check; equal times pass, because after is false.
        if (title.isEmpty()) {
            showToastMessage("Please enter a title.");
            return;
        } else if (startDateTime == null || endDateTime == null || startDateTime.after(endDateTime)) {
            showToastMessage("Please select a valid time frame.");
            return;
        } else if (mLocation == null) {
            showToastMessage("Please select a meeting location.");
            return;
        }

        String description = etDescription.getText().toString();
        if (description.isEmpty()) {
            showToastMessage("Please input meeting description.");
            return;
        }

        // Setters run only after every check passes, so a rejected form leaves mMeeting as loaded.
        // The member limit is not edited here.
        mMeeting.setTitle(title);
        mMeeting.setDescription(description);
        mMeeting.setLocation(mLocation);
        mMeeting.setPlace(mPlace);
        mMeeting.setStartTime(startDateTime);
        mMeeting.setEndTime(endDateTime);

        mWaitDialog.show();
        mMeeting.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                mWaitDialog.dismiss();
                // On failure the screen stays open, and the new values remain set on the in-memory
                // mMeeting.
                if (e == null) {
                    ((MainActivity) getActivity()).onBackPressed();
                } else {
                    showToastMessage("Save Error");
                }
            }
        });
    }

    private void updateMeetingDetails() {
        // Refreshes only the grid and the connected count; this screen does no joining, so nothing
        // else is derived from the list.
        mMembers = (ArrayList<User>) mMeeting.getMember();
        mAdapter.setData(mMembers);
        List<User> members = mMeeting.getMember();
        if (members != null) {
            tvConnected.setText(String.valueOf(members.size()));
        }
    }

    /**
     * A null place is ignored. Otherwise the address becomes mPlace and the label, the icon
     * switches to the selected state, and the coordinates become a ParseGeoPoint; nothing is saved
     * until update.
     */
    public void setLocation(Place place) {
        if (place != null) {
            mPlace = place.getAddress().toString();
            ivLocationPicker.setImageResource(R.drawable.ic_location_selected);
            tvLocation.setText(mPlace);
            LatLng ll = place.getLatLng();
            mLocation = new ParseGeoPoint(ll.latitude, ll.longitude);
        }
    }
}
