/*
 * First of two tutorial screens. The next button opens the second screen and forwards the
 * from-splash flag read from the arguments. Skip and the back arrow both finish the hosting
 * activity, and skip also sets RESULT_CODE_SKIP. When the flow was started from the splash screen,
 * both exits also start AccountActivity.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CamSetupTutorialActivity;
import com.elmevel.tendsecure.activity.SplashActivity;

/**
 * @description First screen of the camera tutorial
 */

public class CamSetupTutorialOneFragment extends Fragment implements View.OnClickListener {

    /**
     * False unless the arguments carry SplashActivity.IS_FROM_SPLASH as true. Read in onCreate,
     * before any click can use it.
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
        View view = inflater.inflate(R.layout.fragment_cam_tutorial_one, container, false);
        initViews(view);
        return view;
    }

    /**
     * Initializes UI views.
     *
     * @param view parent view
     */
    public void initViews(View view) {
        // next button
        Button nextButton = (Button) view.findViewById(R.id.camera_setup_next_button);

        // skip button
        TextView skipButton = (TextView) view.findViewById(R.id.cam_tutorial_skip);

        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // back arrow
        TextView cameraSetupBackArrow = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        cameraSetupBackArrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_setup_next_button:
                goToTutorialTwo();
                break;

            case R.id.cam_tutorial_skip:

                // Skip finishes with the skip result code.
                handleSkipButton(true);
                break;

            case R.id.camera_setup_back_arrow:

                // The back arrow finishes too but sets no result, so the caller gets the default
                // cancelled result.
                handleSkipButton(false);
                break;
        }
    }

    /**
     * When the flow came from splash, starts AccountActivity first. Then it sets the skip result
     * only on the skip path and finishes in both cases.
     */
    public void handleSkipButton(boolean finishWithSkip) {
        // If onboarding is used go back to login page when setup is completed or skipped.
        if (this.isFromSplash) {
            Intent goToLoginIntent = new Intent(getActivity(), AccountActivity.class);
            startActivity(goToLoginIntent);
        }
        if (finishWithSkip) {
            // Return result as skipped
            getActivity().setResult(CamSetupTutorialActivity.RESULT_CODE_SKIP);
        }
        getActivity().finish();
    }

    public void goToTutorialTwo() {
        Bundle bundle = new Bundle();
        // Without this forwarding, the second screen would read the flag as false and would not
        // open AccountActivity on Done.
        bundle.putBoolean(SplashActivity.IS_FROM_SPLASH, isFromSplash);

        CamSetupTutorialTwoFragment camSetupTutorialTwoFragment = new CamSetupTutorialTwoFragment();
        camSetupTutorialTwoFragment.setArguments(bundle);

        // goes to the next page
        BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container,
                getFragmentManager(),
                camSetupTutorialTwoFragment,
                "tutorialTwo");
    }

}
