/*
 * Hosts the face-recognition screens in a single container and picks the first one from a launch
 * extra. onCreate reads the device id, BIPA restriction flag and library count from the extras,
 * then forwardFrag replaces the container with the matching fragment. The device id, plus the
 * restriction flag for the library, is passed on as arguments, and a tag that matches no screen
 * closes the activity. A custom action bar supplies the title view and a back arrow routed to
 * onBackPressed, and a logout event closes the screen.
 */
package com.elmevel.tendsecure.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.fragment.FaceRecognitionUI.AddNewProfileNameFragment;
import com.elmevel.tendsecure.fragment.FaceRecognitionUI.LibraryFragment;
import com.elmevel.tendsecure.fragment.FaceRecognitionUI.ManagePhotosFragment;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FaceRecognitionActivity extends BaseFragmentActivity implements View.OnClickListener{

    public static final String CAM_POSITION_TIPS_FRAG = "camPositionTipsFrag";
    public static final String ADD_NAME_FRAG = "addNameFrag";
    public static final String ADD_IMAGE_FRAG = "addImageFrag";
    public static final String BUNDLE_FORWARD_FRAG = "faceForwardFrag";
    public static final String LIBRARY_FRAG = "libraryFrag";
    private TextView mTitleTextView;
    private TextView mBackArrowTextView;

    private String deviceId;
    private boolean isBipaRestricted = false;
    private int faceLibCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_recognition);

        initActionBar();
        // This String overload writes to the view found by initActionBar, so it must run after
        // initActionBar or the title stays blank.
        setTitle(getString(R.string.face_recognition_lib_title));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // take in the params
            String forwardFrag = extras.getString(BUNDLE_FORWARD_FRAG);
            deviceId = extras.getString("deviceId");
            isBipaRestricted = extras.getBoolean("isBipaRestricted", false);
            faceLibCount = extras.getInt("faceLibCount", 0);

            // After recreation the fragment manager restores the earlier fragment and back stack,
            // so forwarding again would stack a duplicate screen.
            if (savedInstanceState == null) {
                forwardFrag(forwardFrag);
            }
        }

        TendAmplitude.logEvent(Keys.amplitudeFaceDetectionList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on each resume but removal only in onDestroy, so the check prevents
        // a second register, and logout events still arrive while the activity is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(OnLogOutFinishedEvent event) {
        finish();
    }



    public void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Utils.setActionbarSettings(actionBar);
            // getCustomView is used without a null check, so once setActionbarSettings returns,
            // the action bar must have a custom view holding both ids.
            View v = actionBar.getCustomView();
            mTitleTextView = (TextView) v.findViewById(R.id.custom_action_bar_title);
            mBackArrowTextView = (TextView) v.findViewById(R.id.actionbar_back_arrow);
            mBackArrowTextView.setOnClickListener(this);
        }
    }

    /**
     * Title changes are silently ignored until initActionBar has found the title view.
     */
    public void setTitle(final String title) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    public void forwardFrag(String fragTag) {
        Fragment frag = null;
        // The add-name test is a separate if, followed by an if/else-if chain that ADD_NAME_FRAG
        // never matches, so its fragment is kept. A tag such as CAM_POSITION_TIPS_FRAG matches no
        // branch, frag stays null and the activity finishes.
        if (ADD_NAME_FRAG.equals(fragTag)) {
            frag = new AddNewProfileNameFragment();

            Bundle args = new Bundle();
            args.putString("deviceId", deviceId);
            frag.setArguments(args);
        }
        if (ADD_IMAGE_FRAG.equals(fragTag)) {
            // ManagePhotosFragment gets no arguments, unlike the other two screens.
            frag = new ManagePhotosFragment();
        } else if (LIBRARY_FRAG.equals(fragTag)) {
            frag = new LibraryFragment();

            Bundle args = new Bundle();
            args.putString("deviceId", deviceId);
            args.putBoolean("isBipaRestricted", isBipaRestricted);
            frag.setArguments(args);
        }
        if (frag != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the container view with this fragment,
            // and add the transaction to the back stack
            transaction.replace(R.id.container, frag, fragTag);
            // Each call pushes a back-stack entry named by the tag, so back undoes one screen at a
            // time.
            transaction.addToBackStack(fragTag);
            // Commit the transaction
            transaction.commit();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow is handled, and it takes the same path as the system back key.
        switch (view.getId()) {
            case R.id.actionbar_back_arrow:
                onBackPressed();
                break;
        }

    }
}
