/*
 * Shows a titleless translucent dialog with a dotted progress indicator and a camera picture
 * chosen by the "deviceTypeId" argument. onCreateView picks the picture set and shows its first
 * image. onResume starts the progress and, when the set holds more than one image, starts a
 * self-reposting Runnable that changes the picture every second; onPause stops both. The Runnable
 * and the lifecycle methods share the image index, which is kept across pause and resume.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.view.TendDottedProgress;

/**
 * contain a dotted-circle progress
 * used for display password status
 *
 */

public class BleCamSetupPasswordDialogProgressFrag extends DialogFragment {

    /**
     * Milliseconds passed to postDelayed between picture changes.
     */
    private static final int IMAGE_SWAP_DELAY = 1000;

    @BindView(R.id.progress)
    TendDottedProgress _progress;

    private ImageView cameraImageView;
    private int[] cameraImageResources = {R.drawable.lynx_front};
    /**
     * Counts swaps without wrapping, and the modulo is applied where the image is chosen. For
     * example, with four images, ticks 1 to 4 show images 2, 3 and 4, then image 1 again (4 % 4 =
     * 0).
     */
    private int currentFlexiImageIndex = 0;
    private Handler cameraImageHandler = new Handler();
    /**
     * Reposts itself after each swap, so one postDelayed in onResume starts a chain that runs
     * until one removeCallbacks in onPause ends it.
     */
    private Runnable cameraImageSwapRunnable = new Runnable() {
        @Override
        public void run() {
            if (cameraImageView != null && cameraImageResources != null) {
                currentFlexiImageIndex++;
                // set image
                cameraImageView.setImageResource(cameraImageResources[currentFlexiImageIndex % cameraImageResources.length]);

                // schedule next image swap in one second
                cameraImageHandler.postDelayed(this, IMAGE_SWAP_DELAY);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called in onCreate so the style is set before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ble_password_progress, container, false);
        ButterKnife.bind(this, view);

        // get image resource too
        int deviceTypeId = 0;
        // Without arguments the id stays 0 and the default lynx_front image is used.
        if (getArguments() != null) {
            deviceTypeId = getArguments().getInt("deviceTypeId");
        }
        switch (deviceTypeId) {
            case R.string.device_type_flexi_cam:
                cameraImageResources = new int[] {
                        R.drawable.flexi_front_1,
                        R.drawable.flexi_front_2,
                        R.drawable.flexi_front_3,
                        R.drawable.flexi_front_4,
                };
                break;

            case R.string.device_type_minion_cam:
                cameraImageResources = new int[] {R.drawable.minion_front};
                break;

            default:
                cameraImageResources = new int[]{R.drawable.lynx_front};
        }
        cameraImageView = (ImageView) view.findViewById(R.id.imageView);
        cameraImageView.setImageResource(cameraImageResources[0]);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        _progress.startProgress();

        // kick off the image swap?
        if (cameraImageResources != null && cameraImageResources.length > 1) {
            // Single-image sets skip the swap, so nothing is posted and nothing needs removing in
            // onPause.
            cameraImageHandler.postDelayed(cameraImageSwapRunnable, IMAGE_SWAP_DELAY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _progress.stopProgress();

        // stop image swap?
        if (cameraImageResources != null && cameraImageResources.length > 1) {
            cameraImageHandler.removeCallbacks(cameraImageSwapRunnable);
        }
    }
}
