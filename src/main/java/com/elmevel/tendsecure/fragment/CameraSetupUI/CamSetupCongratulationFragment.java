/*
 * Shows the congratulations screen with a camera picture chosen by model. The done button or a
 * back press finishes the hosting activity with RESULT_OK and "deviceSetupStatus" set to
 * "completed". The model queries cast the host to CameraSetupActivity, so this fragment only works
 * inside that activity.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.Utils;

public class CamSetupCongratulationFragment extends Fragment implements View.OnClickListener, FragmentOnBackPressedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_setup_congratulations, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        Button nextButton = (Button) view.findViewById(R.id.done_button);
        nextButton.setOnClickListener(this);

        ImageView cameraImageView = (ImageView) view.findViewById(R.id.camera_image_view);

        // determine the image to use
        CameraSetupActivity activity = (CameraSetupActivity) getActivity();
        // The image is changed only while the activity is alive; for other models, the image from
        // the layout stays.
        if (Utils.isActivityAlive(activity)) {
            // Both Lynx Indoor variants share the front view, while Solar and Pro share the
            // right-angle view.
            if (activity.isModelLynxIndoor() || activity.isModelLynxIndoor2()) {
                cameraImageView.setImageResource(R.drawable.lynx_front);
            }
            else if (activity.isModelLynxSolar() || activity.isModelLynxPro()) {
                cameraImageView.setImageResource(R.drawable.lynx_solar_right_angle);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.done_button) {
            handleDoneButton();
        }
    }

    public void handleDoneButton() {
        Activity activity = getActivity();
        // Null when the fragment is detached; then the tap does nothing.
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra("deviceSetupStatus", "completed");
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like done, so leaving this screen always reports completion.
        handleDoneButton();
    }
}
