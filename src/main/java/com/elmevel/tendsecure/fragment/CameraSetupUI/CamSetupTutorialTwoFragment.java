/*
 * Second and final tutorial screen. The back arrow and the system back press pop to the previous
 * fragment. Done finishes the hosting activity with RESULT_CODE_DONE. Before that, it starts
 * AccountActivity when the flag forwarded from the first screen says the flow began on the splash
 * screen. The instruction text comes from a formatted string resource.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.CamSetupTutorialActivity;
import com.elmevel.tendsecure.activity.SplashActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;

/**
 * @description Second and last screen of the camera tutorial
 */

public class CamSetupTutorialTwoFragment extends Fragment implements View.OnClickListener, FragmentOnBackPressedListener {
    /**
     * Set only from the arguments built by the first screen. False if none were passed.
     */
    private boolean isFromSplash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArguments();
    }

    public void getPassedArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            isFromSplash = arguments.getBoolean(SplashActivity.IS_FROM_SPLASH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_tutorial_two, container, false);
        initViews(view);
        return view;
    }

    /**
     * Initializes UI views.
     *
     * @param view parent view
     */
    public void initViews(View view) {
        // back arrow
        TextView cameraSetupBackArrow = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        TextView doneView = (TextView) view.findViewById(R.id.done_text_view);

        cameraSetupBackArrow.setOnClickListener(this);
        doneView.setOnClickListener(this);

        // Calls setup instruction and set camera name
        String instruction = String.format(getString(R.string.cam_tutorial_setup_instruction_two), "Tend");
        // The format string's placeholder receives a fixed literal, so the text does not depend on
        // which camera is being set up.
        TextView instructionTextView = (TextView) view.findViewById(R.id.setup_instr_text);
        instructionTextView.setText(instruction);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_setup_back_arrow:

                // Popping returns to the previous back stack entry without finishing the activity.
                getFragmentManager().popBackStack();
                break;

            case R.id.done_text_view:

                // Starting AccountActivity before finishing mirrors the skip path on the first
                // screen.
                if (this.isFromSplash) {
                    Intent goToLoginIntent = new Intent(getActivity(), AccountActivity.class);
                    startActivity(goToLoginIntent);
                }

                // Return result as completed
                getActivity().setResult(CamSetupTutorialActivity.RESULT_CODE_DONE);
                // finish runs on both branches, after the result has been set.
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The system back press behaves like the back arrow instead of using the activity's
        // default.
        getFragmentManager().popBackStack();
    }
}
