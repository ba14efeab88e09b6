/*
 * Shows the "one last step" screen before setup completes. It logs an analytics event on every
 * resume and picks an image and instruction text by device model. The model comes from a
 * "deviceTypeId" argument (for Lynx Indoor 2) or from CameraSetupActivity's model queries. On
 * Next, a CameraSetupActivity host gets the congratulations screen; any other host is treated as
 * BleCameraSetupActivity and gets BleCamSetupCompleteFragment with the same arguments.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

public class CamSetupLastStepInstructionFragment extends Fragment implements View.OnClickListener, FragmentOnBackPressedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_setup_last_step, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged in onResume rather than onCreateView, so returning to this screen logs the event
        // again.
        TendAmplitude.logEvent(Keys.amplitudeOnboardingOneLastStep);
    }

    public void initViews(View view) {
        ImageView cameraImageView = (ImageView) view.findViewById(R.id.camera_image_view);
        TextView instructionView = (TextView) view.findViewById(R.id.camera_setup_last_step_instruction);

        // determine the image to use
        if (Utils.isActivityAlive(getActivity())) {
            Bundle bundle = getArguments();
            // The argument must hold the int resource id of device_type_lynx_indoor2; a missing
            // key reads as 0 and does not match.
            if (bundle != null && bundle.getInt("deviceTypeId") == R.string.device_type_lynx_indoor2) {
                cameraImageView.setImageResource(R.drawable.screwdriver_phillips);
                instructionView.setText(R.string.camera_setup_screwdriver_message);
            }
            else if (getActivity() instanceof CameraSetupActivity) {
                CameraSetupActivity activity = (CameraSetupActivity) getActivity();
                // Lynx Indoor gets the screwdriver instructions and Solar or Pro get the
                // battery-charging text; other models keep the layout's defaults.
                if (activity.isModelLynxIndoor()) {
                    cameraImageView.setImageResource(R.drawable.screwdriver_phillips);
                    instructionView.setText(R.string.camera_setup_screwdriver_message);
                } else if (activity.isModelLynxSolar() || activity.isModelLynxPro()) {
                    cameraImageView.setImageResource(R.drawable.battery_charging);
                    instructionView.setText(R.string.camera_setup_charge_battery);
                }
            }
        }

        Button nextButton = (Button) view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next_button) {
            handleNextButton();
        }
    }

    public void handleNextButton() {
        // Same host check as initViews: the plain setup flow replaces this fragment with
        // congratulations.
        if (getActivity() instanceof CameraSetupActivity) {
            BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), new CamSetupCongratulationFragment(), "congratulations");
        } else {
            // Any other host is cast to BleCameraSetupActivity, so a third activity type would
            // throw here.
            BleCamSetupCompleteFragment bleCamSetupCompleteFragment = new BleCamSetupCompleteFragment();
            if (getArguments() != null) {
                // Passes the same arguments along, so values such as deviceTypeId reach the
                // completion screen.
                bleCamSetupCompleteFragment.setArguments(getArguments());
            }
            ((BleCameraSetupActivity) getActivity()).addFragment(bleCamSetupCompleteFragment, "complete");
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to the previous fragment without reporting any result.
        getFragmentManager().popBackStack();
    }
}
