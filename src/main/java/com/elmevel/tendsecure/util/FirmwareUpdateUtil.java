/*
 * Starts a firmware upgrade through DevicesManager and shows its progress on a shared bar. Callers
 * first bind an activity and bar with switchVisibility, then call upgradeFirmware.
 * onFirmwareUpgradeSucceeded then starts a polling thread that raises progressStatus while the
 * device reports an upgrade in progress. It also arms a four-minute watcher that checks whether
 * the device is back online. Success forces progressStatus to 100, and if the device stays offline
 * through periodicDeviceCheck, the bar is hidden. All these threads share the single instance's
 * progressStatus.
 */
package com.elmevel.tendsecure.util;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;

import java.util.ArrayList;
import java.util.List;

public enum FirmwareUpdateUtil implements DevicesManager.FirmwareUpgradeListener{
     SHARED_INSTANCE;

    private static final String TAG = FirmwareUpdateUtil.class.getSimpleName();
    private Activity mParentActivity;
    private int progressStatus;
    private ProgressBar mFirmwareUpdateProgress;
    /**
     * Built when the enum is initialised, so it binds to the Looper of the thread that first uses
     * SHARED_INSTANCE; progress updates are posted there.
     */
    private Handler mProgressBarHandler = new Handler();

    private List<String> devicesUpdating = new ArrayList<String>();

    /**
     * Must run before an upgrade is tracked, because the poller and handleFWUpgradeFailed read
     * these fields. The max of 100 matches the 0 to 100 scale of progressStatus.
     */
    public void switchVisibility(Activity parentActivity, ProgressBar progressBar, TextView txtMsg) {
        this.mFirmwareUpdateProgress = progressBar;
        this.mParentActivity = parentActivity;
        this.mFirmwareUpdateProgress.setMax(100);
    }

    public boolean isUpgradingFW(Device device) {
        return device != null && device.getStatus() != null && device.getStatus().isFirmwareUpgradeInProgress();
    }

    public void upgradeFirmware(final Device device) {
        if (device == null || device.getDeviceId() == null) {
            LogUtils.println(TAG, "This device is NULL, Cannot upgrade FW ");
            return;
        }

        LogUtils.println("----- upgradeFirmware: deviceId=" + device.getDeviceId());

        // The SDK answers through the listener methods at the end; only onFirmwareUpgradeSucceeded
        // starts tracking.
        DevicesManager.getInstance().upgradeFirmware(device, this);
    }

    private void updateDevice(final String deviceId) {
        progressStatus = 0;
        assignWatcher(deviceId);
        new Thread(new Runnable() {
            public void run() {
                while (progressStatus < 100) {
                    // getProgressValue pauses about 3.8 s and updates progressStatus itself; with
                    // the 100 ms sleep below, each step takes about 3.9 s.
                    progressStatus = getProgressValue(deviceId);
                    // Update the progress bar
                    mProgressBarHandler.post(new Runnable() {
                        public void run() {
                            if (mFirmwareUpdateProgress != null) {
                                mFirmwareUpdateProgress.setProgress(progressStatus);
                            }
                        }
                    });
                    try {
                        // Sleep for 100 milliseconds.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Adds one per call, after a 3.8 s pause, while the device still reports an upgrade in
     * progress. A missing device, a missing status or a finished upgrade jumps the value to 100,
     * which ends the poll loop. Going from 0 to 100 one step at a time takes about 100 × 3.9 s =
     * 390 s.
     */
    private int getProgressValue(String deviceId) {
        LogUtils.println(TAG, "In Progress state =====> " + progressStatus);
        Device device = DevicesManager.getInstance().getDeviceById(deviceId);
        if (device != null && device.getStatus() != null && device.getStatus().isFirmwareUpgradeInProgress() ) {
            try {
                Thread.sleep(3800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            progressStatus++;
        } else {
            LogUtils.println(TAG, "firmware upgrade is done!");
            progressStatus = 100;
        }
        return progressStatus;
    }

    public int getProgressStatus() {
        return progressStatus;
    }

    /*
    Assign a watcher/timer here to see if the device is back online after the upgrade
     */
    private void assignWatcher(final String deviceId) {
        // Runs once, 240000 ms after updateDevice, on the Looper of the thread that called it.
        // Setting 100 lets the poll loop's own check end that loop.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isFWUpgradeFinishedSuccessfully(deviceId)) {
                    // It is done, so finish updated this device.
                    progressStatus = 100;
                } else {
                    // More check on the device before reporting to user
                    // that something went wrong with the firmware upgrade.
                    periodicDeviceCheck(deviceId);
                }
            }
        }, 240000); // 4 minutes
    }

    private void periodicDeviceCheck(final String deviceId) {
        new Thread(new Runnable() {
            public void run() {
                int i = 0;
                // i runs from 0 to 8, so there are at most nine 15 s waits (135 s), and setting i
                // to 9 on success leaves early. A failure is therefore reported about 4 min + 135
                // s after tracking began.
                while (i <= 8) {
                    LogUtils.println(TAG, " loop # = " + i);
                    i++;
                    try {
                        Thread.sleep(1000 * 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isFWUpgradeFinishedSuccessfully(deviceId)) {
                        progressStatus = 100;
                        i = 9;
                    }
                }
                if (!isFWUpgradeFinishedSuccessfully(deviceId)) {
                    handleFWUpgradeFailed();
                }
            }
        }).start();
    }

    private boolean isFWUpgradeFinishedSuccessfully(String deviceId) {
        Device device = DevicesManager.getInstance().getDeviceById(deviceId);
        return device != null && device.getStatus() != null && device.getStatus().isOnline();
    }

    private void handleFWUpgradeFailed() {
        // This runs on a background thread, so the view change goes through runOnUiThread;
        // mParentActivity must already be set by switchVisibility.
        this.mParentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mFirmwareUpdateProgress != null) {
                    mFirmwareUpdateProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    // ===========================================================================
    // Override FirmwareUpgradeListener Method(s)
    // ===========================================================================

    @Override
    public void onFirmwareUpgradeSucceeded(String deviceId) {
        LogUtils.println(TAG, "Firmware Upgrade API Successfully Called. Firmware Updating...");
        updateDevice(deviceId);
    }

    @Override
    public void onFirmwareUpgradeFailed(String deviceId, int code, ErrorResponse error) {
        // A failure is only logged: no tracking starts and the bar is left as it is.
        LogUtils.println(TAG, "Firmware Upgrade failed, Error error response: " + error);
    }
}
