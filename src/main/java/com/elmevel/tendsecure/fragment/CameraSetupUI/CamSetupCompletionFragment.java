/*
 * Waits for the user to flip the camera's switch, then ends setup. The done button starts a
 * countdown timer, and each tick checks isSwitchFlipped. As soon as that check passes, the timer
 * is cancelled and the activity finishes with RESULT_OK and a "deviceSetupStatus" extra of
 * "completed". If the timer ends before the check passes, a toast asks the user to re-check the
 * switch. mCountDownTimer is the shared state: it is non-null while a check is running, which
 * blocks a second start and lets the tick handler act.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.setup.APCamHelper;
import com.elmevel.tendsecure.util.CustomCountDownTimer;

public class CamSetupCompletionFragment extends Fragment implements View.OnClickListener, FragmentOnBackPressedListener {
    /**
     * Non-null only while a switch check runs; it is cleared on early success, in onFinish and in
     * onDestroyView.
     */
    private CustomCountDownTimer mCountDownTimer = null;
    private TextView mValidationText;
    /**
     * Progress overlay shown for the whole check window; it is toggled between VISIBLE and
     * INVISIBLE, never GONE.
     */
    private View mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_setup_completion, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops timer callbacks from touching views and getActivity() after the
        // view hierarchy is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroyView();
    }

    public void initViews(View view) {
        Button nextButton = (Button) view.findViewById(R.id.done_button);
        nextButton.setOnClickListener(this);

        TextView backButton = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        backButton.setOnClickListener(this);

        mProgressDialog = view.findViewById(R.id.progress_layout);

        mValidationText = (TextView) view.findViewById(R.id.validation_text);
        mValidationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.done_button) {
            // Ignores further taps while a timer exists, so only one check runs at a time.
            if (mCountDownTimer == null) {
                startSwitchCheckTimer();
            }
        } else if (id == R.id.camera_setup_back_arrow) {
            // Finishes without calling setResult here, unlike onBackPressed, which reports
            // completion.
            getActivity().finish();
        }
    }

    /*
    Is our camera connected to phone's AP still, or is camera connected to the phone's WLAN.
    */
    private boolean isSwitchFlipped() {
        return !APCamHelper.checkIsAPCam(getActivity());
    }


    private void checkIfSwitchFlipped() {
        if (isSwitchFlipped()) {
            // The null check makes the success path run once; after cancel and clearing, later
            // calls do nothing.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
                showWaitProgressBar(false);
                handleDoneButton();
            }
        }
    }

    public void startSwitchCheckTimer() {
        // check if user has flipped the switch, if so, update the UI
        showWaitProgressBar(true);
        // The 8000L and 1000L arguments set the check window and the interval between onTick
        // polls.
        mCountDownTimer = new CustomCountDownTimer(8000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                checkIfSwitchFlipped();
            }

            @Override
            public void onFinish() {
                showWaitProgressBar(false);
                // Checks once more at the end, because the switch may have been flipped after the
                // last tick.
                if (isSwitchFlipped()) {
                    handleDoneButton();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.toast_double_check_switch), Toast.LENGTH_LONG).show();
                }
                // Cleared last so a new tap on done can start a fresh check.
                mCountDownTimer = null;
            }
        };
        mCountDownTimer.start();
    }

    public void showWaitProgressBar(boolean show) {
        if (show) {
            mProgressDialog.setVisibility(View.VISIBLE);
        } else {
            mProgressDialog.setVisibility(View.INVISIBLE);
        }
    }

    public void showValidation(int stringResId) {
        mValidationText.setText(getString(stringResId));
        mValidationText.setVisibility(View.VISIBLE);
    }

    public void handleDoneButton() {
        Activity activity = getActivity();
        // The activity can be null when a late timer callback arrives after the fragment is
        // detached; then nothing happens.
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra("deviceSetupStatus", "completed");
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // System back counts as completion and returns the same OK result as a detected switch
        // flip.
        handleDoneButton();
    }
}
