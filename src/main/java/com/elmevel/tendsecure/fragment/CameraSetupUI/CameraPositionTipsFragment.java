/*
 * Shows camera-mounting tips inside one of three host activities and adjusts its buttons and title
 * to whichever host it is in. In the camera-setup hosts, initViews wires the next button, and
 * onClick sends it to handleNextButton, which moves on to CamSetupLastStepInstructionFragment. In
 * the face-recognition host, it wires the create-profile button and back arrow instead, and
 * handleCreateProfileButton opens AddNewProfileNameFragment with the deviceId argument. onResume
 * calls refreshActionBarTitle, which reads getView(), so it relies on onCreateView having already
 * returned a view.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.activity.FaceRecognitionActivity;
import com.elmevel.tendsecure.fragment.FaceRecognitionUI.AddNewProfileNameFragment;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

/**
 * Camera Position Tip fragment to show users how to properly mount their cameras.
 */
public class CameraPositionTipsFragment extends Fragment implements View.OnClickListener,
        FragmentOnBackPressedListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initViews(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActionBarTitle();
        TendAmplitude.logEvent(Keys.amplitudeOnboardingCameraPosition);
    }

    private View initViews(LayoutInflater inflater, ViewGroup container) {
        // This default inflation means a view is returned even when the host is none of the three
        // activity types; in that case no click listener is attached at all.
        View rootView = inflater.inflate(R.layout.fragment_camera_position_tips_lynx_solar, container, false);

        if (getActivity() != null && getActivity() instanceof CameraSetupActivity) {
            CameraSetupActivity setupActivity = (CameraSetupActivity) getActivity();
            // If the host is finishing, the default view is kept, but the buttons below are still
            // hidden and wired.
            if (setupActivity != null && !setupActivity.isFinishing()) {

                if (setupActivity.isModelLynxIndoor()) {
                    rootView = inflater.inflate(R.layout.fragment_camera_position_tips_lynx_solar, container, false);
                } else if (setupActivity.isModelLynxSolar()) {
                    rootView = inflater.inflate(R.layout.fragment_camera_position_tips_lynx_solar, container, false);
                }
            }

            // Setup hosts hide the create-profile button and use next. The face-recognition branch
            // does the reverse.
            rootView.findViewById(R.id.create_profile_button).setVisibility(View.GONE);
            Button nextButton = (Button) rootView.findViewById(R.id.next_button);
            nextButton.setOnClickListener(this);
        } else if (getActivity() != null && getActivity() instanceof BleCameraSetupActivity) {
            BleCameraSetupActivity activity = (BleCameraSetupActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                rootView = inflater.inflate(R.layout.fragment_camera_position_tips_lynx_solar, container, false);
            }
            // Runs even when the BLE host is finishing, on the view inflated before the branch.
            rootView.findViewById(R.id.create_profile_button).setVisibility(View.GONE);
            Button nextButton = (Button) rootView.findViewById(R.id.next_button);
            nextButton.setOnClickListener(this);
        } else if (getActivity() != null && getActivity() instanceof FaceRecognitionActivity) {
            rootView = inflater.inflate(R.layout.fragment_camera_position_tips_lynx_solar, container, false);
            rootView.findViewById(R.id.next_button).setVisibility(View.GONE);
            Button createProfileButton = (Button) rootView.findViewById(R.id.create_profile_button);
            createProfileButton.setOnClickListener(this);
            // Only this host gets a back-arrow listener. For the setup hosts,
            // refreshActionBarTitle hides the arrow instead.
            rootView.findViewById(R.id.camera_setup_back_arrow).setOnClickListener(this);
        }
        return rootView;
    }

    private void refreshActionBarTitle() {
        // Setup hosts show an in-layout title and hide the back arrow. Any other AppCompatActivity
        // gets its action-bar title text set instead.
        if (getActivity() instanceof CameraSetupActivity || getActivity() instanceof BleCameraSetupActivity) {
            getView().findViewById(R.id.camera_setup_cam_position_tips_title).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.camera_setup_back_arrow).setVisibility(View.GONE);
        } else if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if (appCompatActivity.getSupportActionBar() != null) {
                // Requires the support action bar to have a custom view containing
                // custom_action_bar_title; otherwise this lookup fails.
                TextView titleView = (TextView) appCompatActivity.getSupportActionBar().getCustomView()
                        .findViewById(R.id.custom_action_bar_title);
                titleView.setText(R.string.camera_position_tips_frag_title);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Ids without a case here are ignored.
        switch (view.getId()) {
            case R.id.camera_setup_back_arrow:
                getFragmentManager().popBackStack();
                break;

            case R.id.next_button:
                handleNextButton();
                break;

            case R.id.create_profile_button:
                handleCreateProfileButton();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In either setup host this does nothing, so a back press does not leave this screen. In
        // other hosts it pops the fragment back stack.
        if (!(getActivity() instanceof CameraSetupActivity || getActivity() instanceof BleCameraSetupActivity)) {
            getFragmentManager().popBackStack();
        }
    }

    private void handleNextButton() {
        Fragment instructionFragment = new CamSetupLastStepInstructionFragment();
        Bundle args = getArguments();
        // Forwards this fragment's arguments as they are, so the next step receives the same setup
        // parameters.
        instructionFragment.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        if (getActivity() instanceof CameraSetupActivity) {
            // Only the plain setup host uses an animated replace under "lastStepInstruction"; the
            // BLE host adds the fragment through its own addFragment under "finalProcess". Any
            // other host does nothing.
            BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, fragmentManager, instructionFragment, "lastStepInstruction");
        } else if (getActivity() instanceof BleCameraSetupActivity) {
            ((BleCameraSetupActivity) getActivity()).addFragment(instructionFragment, "finalProcess");
        }
    }

    private void handleCreateProfileButton() {
        Bundle args = getArguments();
        // Stays null when there are no arguments, and null is then passed on under "deviceId".
        String deviceId = null;
        if (args != null) {
            deviceId = args.getString("deviceId");
        }

        AddNewProfileNameFragment addImageFragment = new AddNewProfileNameFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        addImageFragment.setArguments(bundle);
        // Uses the activity's support fragment manager. Adding to the back stack lets a later
        // popBackStack return to these tips.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, addImageFragment, "addImageFrag");
        ft.addToBackStack("addImageFrag");
        ft.commit();
    }
}
