/*
 * Full-screen translucent dialog shown while the password request is in flight. It holds a camera
 * picture chosen by the hosting activity's model checks and an animated dotted progress view. The
 * animation runs only between onResume and onPause.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.view.TendDottedProgress;

public class CamSetupPasswordDialogProgressFrag extends DialogFragment {
    @BindView(R.id.progress)
    TendDottedProgress _progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE with a translucent no-title theme lets the dialog cover the screen
        // without a title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_progress, container, false);

        CameraSetupActivity activity = (CameraSetupActivity) getActivity();
        if (Utils.isActivityAlive(activity)) {

            // For Lynx Indoor
            int camIconDrawableId = R.drawable.lynx_front;

            if (activity.isModelLynxIndoor()) {
                camIconDrawableId = R.drawable.lynx_front;
            } else if (activity.isModelLynxSolar() || activity.isModelLynxPro()) {
                camIconDrawableId = R.drawable.lynx_solar_right_angle;
            } else if (activity.isModelStuartCam()){
                camIconDrawableId = R.drawable.stuart_front;
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setImageResource(camIconDrawableId);
        }

        // Binding sets _progress, which onResume and onPause use. It runs whether or not the image
        // was set.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        _progress.startProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        _progress.stopProgress();
    }
}
