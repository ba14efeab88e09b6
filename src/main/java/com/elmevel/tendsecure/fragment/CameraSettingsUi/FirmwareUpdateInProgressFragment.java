/*
 * Shows a firmware-update screen for one device, with an HTML description and a progress bar. The
 * device is found by the deviceAlias extra of the hosting activity's intent, not by fragment
 * arguments. The shared update helper sets the bar's visibility when the view is built. Each
 * onResume copies the helper's progress status into the bar, or resets it to 0 when this device is
 * not upgrading.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.FirmwareUpdateUtil;

public class FirmwareUpdateInProgressFragment extends Fragment
        implements FragmentOnBackPressedListener {

    private ProgressBar mFirmwareUpdateProgress;
    private Device mDevice;

    /**
     * Takes no arguments, because the device comes from the activity intent.
     */
    public static FirmwareUpdateInProgressFragment newInstance() {
        FirmwareUpdateInProgressFragment fragment = new FirmwareUpdateInProgressFragment();
        return fragment;
    }

    private void getPassedArgument() {
        // Reads the host activity's intent extras, so the activity must have been started with a
        // deviceAlias extra for a device to be found.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            String deviceAlias = bundle.getString("deviceAlias");

            if (DevicesManager.getInstance() != null) {
                mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The device is resolved before the views are built, so the progress checks in onResume
        // have it.
        getPassedArgument();
        View convertView = inflater.inflate(R.layout.fragment_firmware_update_in_progress, container, false);
        initViews(convertView);

        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }


    private void initViews(View view) {
        TextView firmwareUpdateInprogressDesc = (TextView) view.findViewById(R.id.firmware_update_in_progress_desc);
        // Html.fromHtml renders the markup held in the string resource.
        firmwareUpdateInprogressDesc.setText(Html.fromHtml(getString(R.string.firmware_update_in_progress_desc)));
        mFirmwareUpdateProgress = (ProgressBar) view.findViewById(R.id.firmware_update_progressbar);

        FirmwareUpdateUtil.SHARED_INSTANCE
                .switchVisibility(getActivity(), mFirmwareUpdateProgress, null);
    }

    private void updateProgress() {

        // The helper holds one progress value. It is shown only when this device is the one
        // upgrading, and otherwise the bar reads 0.
        if (FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(mDevice)) {
            mFirmwareUpdateProgress.setProgress(FirmwareUpdateUtil.SHARED_INSTANCE.getProgressStatus());
        } else {
            mFirmwareUpdateProgress.setProgress(0);
        }
    }
}
