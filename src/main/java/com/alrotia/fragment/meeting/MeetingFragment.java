/*
 * Lists meetings that have not yet ended within a chosen radius of the device's location, and
 * opens an edit or a details screen for a tapped meeting. Every slider change and every refresh
 * clears the list, waits one second on a Handler and then runs requestMeetings. That method reads
 * the location, queries Parse and hands the answer to the adapter through updateUI. An answer is
 * used only if the slider still shows the radius it was asked for, so mMeetings and the adapter
 * follow the latest radius.
 */
package com.alrotia.fragment.meeting;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.alrotia.R;
import com.alrotia.activity.MainActivity;
import com.alrotia.adapter.MeetingAdapter;
import com.alrotia.callback.OnItemSelectedListener;
import com.alrotia.fragment.BaseFragment;
import com.alrotia.parsemodel.Meeting;
import com.alrotia.parsemodel.User;
import com.alrotia.util.MyLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeetingFragment extends BaseFragment {

    ImageView ivMenu;
    ImageView ivPost;
    SeekBar sbDistance;
    ListView lvMeeting;

    /**
     * The signed-in user, read in onViewCreated; the selection listener compares each meeting's
     * owner with it.
     */
    User me;
    MeetingAdapter mAdapter;
    ArrayList<Meeting> mMeetings;

    /**
     * A meeting whose user equals the signed-in user opens in MeetingEditFragment, and any other
     * opens in MeetingDetailsFragment; both screens are built from the meeting's object id only.
     */
    OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(Object meeting) {
            Meeting selectedMeeting = (Meeting) meeting;
            if(selectedMeeting.getUser().equals(me)){
                addFragment(MeetingEditFragment.createMeetingEditFragment(selectedMeeting.getObjectId()));
            }
            else {
                addFragment(MeetingDetailsFragment.createMeetingDetailsFragment(selectedMeeting.getObjectId()));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_meeting, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        me = (User) ParseUser.getCurrentUser();

        ivMenu = (ImageView) mRootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).doMenuToggle();
            }
        });

        ivPost = (ImageView) mRootView.findViewById(R.id.ivPost);
        ivPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new AddMeetingFragment());
            }
        });

        sbDistance = (SeekBar) mRootView.findViewById(R.id.sbDistance);
        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress starts at 0, so the radius is one mile more: progress 0 searches 1 mile
                // and progress 4 searches 5 miles. This runs for every change, whether it comes
                // from the user or not.
                int miles = progress + 1;
                refresh(miles);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mAdapter = new MeetingAdapter <>(getContext(), mOnItemSelectedListener);
        lvMeeting = (ListView)mRootView.findViewById(R.id.lvMeeting);
        lvMeeting.setAdapter(mAdapter);

        // mMeetings must exist before refresh runs, because refresh clears it at once.
        mMeetings = new ArrayList<>();

        refresh();
    }

    @Override
    public void refresh() {
        // The radius the seek bar shows, also when coming back from another screen.
        refresh(sbDistance.getProgress() + 1);
    }

    public void refresh(final int rangeInMiles){
        // The loading layout stays up until updateUI runs, or until requestMeetings finds no
        // location.
        showLoadingLayout();
        mMeetings.clear();
        // Each call posts its own delayed query and none is cancelled, so several quick slider
        // moves send several queries; only the answers for the radius the slider shows fill the
        // list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestMeetings(rangeInMiles);
            }
        }, 1000);
    }

    void requestMeetings(final int rangeInMiles){
        MyLocation myLocation = MyLocation.getInstance(getContext());
        Location location = myLocation.getLocation();

        // Without a location no query runs, and updateUI will not be reached, so the loading
        // layout is taken down here.
        if(location == null) {
            hideLoadingLayout();
            showToastMessage("Can't get your location, please turn on your location service.");
            return;
        }

        ParseGeoPoint gp = new ParseGeoPoint(location.getLatitude(), location.getLongitude());

        ParseQuery<Meeting> MeetingQuery = new ParseQuery<>("Meeting");
        // The query asks for meetings whose location lies within rangeInMiles of the device and
        // whose end is later than now. They come earliest start first, at most 1000 rows, with
        // user and member included so each row arrives with those objects fetched.
        MeetingQuery.whereWithinMiles("location", gp, rangeInMiles);
        MeetingQuery.whereGreaterThan("end", new Date());
        MeetingQuery.addAscendingOrder("start");
        MeetingQuery.setLimit(1000);
        MeetingQuery.include("user");
        MeetingQuery.include("member");
        MeetingQuery.findInBackground(new FindCallback<Meeting>() {
            public void done(List<Meeting> meetings, ParseException e) {
                // Stale answer check: if the slider moved from 2 to 5 miles meanwhile, the 2-mile
                // answer (rangeInMiles 2, progress + 1 is 5) is dropped and the 5-mile query fills
                // the list.
                if (rangeInMiles != sbDistance.getProgress() + 1) {
                    return;
                }
                // An error still falls through: the message is shown and the list is filled from
                // whatever meetings holds, or with an empty list when it is null.
                if (e != null) {
                    showToastMessage(e.getMessage());
                }
                // keep a list so the next refresh can clear it
                mMeetings = meetings != null ? (ArrayList) meetings : new ArrayList<Meeting>();

                updateUI();
            }
        });
    }

    private void updateUI() {
        hideLoadingLayout();
        mAdapter.setData(mMeetings);
    }
}
