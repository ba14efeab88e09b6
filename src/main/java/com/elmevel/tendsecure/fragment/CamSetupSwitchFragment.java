/*
 * Shows a camera setup screen that asks the user to flip a switch, then checks for it with a
 * countdown timer. A Done tap starts the timer and shows a progress view; each tick asks
 * APCamHelper whether the camera has left access point mode. The first success cancels the timer
 * and slides in the congratulation fragment; if the timer finishes first, a toast and red
 * validation text ask the user to check again. The mCountDownTimer field is non-null only while a
 * check runs, and every path that ends a check sets it back to null.
 */
package com.elmevel.tendsecure.fragment;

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
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.fragment.CameraSetupUI.CamSetupStuartCongratulationFragment;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.setup.APCamHelper;
import com.elmevel.tendsecure.util.CustomCountDownTimer;

public class CamSetupSwitchFragment extends Fragment implements View.OnClickListener, FragmentOnBackPressedListener {

    private View mProgressDialog;
    private TextView mValidationText;
    /**
     * Non-null only while a check is running; onClick relies on this to ignore extra Done taps.
     */
    private CustomCountDownTimer mCountDownTimer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cam_setup_switch, container, false);
         initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops pending timer callbacks, which would otherwise reach views that no longer exist.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroyView();
    }

    public void initViews(View root) {
        Button doneBtn = root.findViewById(R.id.done_button);
        doneBtn.setOnClickListener(this);
        TextView backArrow = root.findViewById(R.id.camera_setup_back_arrow);
        backArrow.setOnClickListener(this);
        mProgressDialog = root.findViewById(R.id.progress_layout);
        mValidationText = root.findViewById(R.id.validation_text);
        mValidationText.setText(getString(R.string.warning_flip_switch_msg));
        // Resets to the neutral colour, because a failed check leaves the validation_error colour.
        mValidationText.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_button:
                // Starts a check only when none is running, so repeated taps never stack timers.
                if (mCountDownTimer == null) {
                    startSwitchCheckTimer();
                }
                break;
            case R.id.camera_setup_back_arrow:
                getActivity().onBackPressed();
                break;
        }
    }

    private void checkIfSwitchFlipped() {
        if(isSwitchFlipped()) {
            // The non-null test makes only the first successful tick advance the screen, then
            // cancels the remaining ticks.
            if(mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
                showWaitProgressBar(false);
                handleDoneButton();
            }
        }
    }

    public void startSwitchCheckTimer() {
        showWaitProgressBar(true);
        // Each onTick checks the switch and onFinish checks once more, so a flip caught late still
        // advances.
        mCountDownTimer = new CustomCountDownTimer(8000, 1000) {
            @Override
            public void onTick(long l) {
                checkIfSwitchFlipped();
            }

            @Override
            public void onFinish() {
                showWaitProgressBar(false);
                if (isSwitchFlipped()) {
                    handleDoneButton();
                } else {
                    Toast.makeText(CamSetupSwitchFragment.this.getActivity(), getString(R.string.toast_double_check_switch), Toast.LENGTH_LONG).show();
                    mValidationText.setTextColor(ContextCompat.getColor(CamSetupSwitchFragment.this.getActivity(), R.color.validation_error));
                    mValidationText.setText(getString(R.string.warning_switch_not_flipped));
                }
                // Cleared after either outcome so the next Done tap can start a fresh check.
                mCountDownTimer = null;
            }
        };
        mCountDownTimer.start();
    }

    public void showWaitProgressBar(boolean enable) {
        if (enable) {
            mProgressDialog.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the progress view but keeps its layout space.
            mProgressDialog.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes a string resource id and also forces the text visible in case it was hidden.
     */
    public void showValidation(int missingText) {
        mValidationText.setText(getString(missingText));
        mValidationText.setVisibility(View.VISIBLE);
    }

    // The switch counts as flipped once the camera is no longer in access point mode.
    private boolean isSwitchFlipped() {
        return !APCamHelper.checkIsAPCam(getActivity());
    }

    public void handleDoneButton() {
        CamSetupStuartCongratulationFragment stuartCongratulationFragment = new CamSetupStuartCongratulationFragment();
        // Swaps this screen for the congratulation step in R.id.container under the tag
        // "stuartCongratulation".
        BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), stuartCongratulationFragment, "stuartCongratulation");
    }

    @Override
    public void onBackPressed() {
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached, so the result is only set while
        // attached.
        if(null != activity) {
            // Indicate that device setup has completed.
            Intent data = new Intent();
            // Sets RESULT_OK with deviceSetupStatus "completed" before finishing, for whoever
            // started this activity for a result.
            data.putExtra("deviceSetupStatus", "completed");
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
