/*
 * Shows the firmware-update screen for one device, found by the alias passed in the launching
 * intent. If the device object does not yet hold firmware info, onCreate shows a wait dialog and
 * asks DevicesManager for it, with this activity as the listener. updateViews draws the screen at
 * once and again on success, unless the activity is already destroyed. Release notes come either
 * from a web page, built from a URL with query parameters and a session cookie, or from native
 * text views with the versions and importance level. Starting an upgrade, or resuming while one is
 * running, replaces the whole content with an in-progress fragment. While the activity lives it
 * stays registered on EventBus, so a logout event closes it.
 */
package com.elmevel.tendsecure.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FirmwareInfo;
import com.renriza.mobilesdk.FirmwareUpgradeAvailable;
import com.renriza.mobilesdk.UpgradeImportanceLevel;
import com.renriza.util.RenrizaCookieManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.FirmwareUpdateInProgressFragment;
import com.elmevel.tendsecure.util.FirmwareUpdateUtil;
import com.elmevel.tendsecure.util.Utils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FirmwareUpdateActivity extends AppCompatActivity implements View.OnClickListener,
        DevicesManager.FirmwareInfoListener{
    /**
     * Set once in getPassedExtra. It stays null when there are no extras, the alias is unknown or
     * DevicesManager has no instance, and then updateViews and retrieveFirmwareInfo return at
     * once.
     */
    private Device mDevice;
    private TextView mUpdatingFirmwareMsg;
    /**
     * Result code set in updateFW before the upgrade starts, so the caller receives it whenever
     * this activity later finishes.
     */
    public static final int FINISH_FW_UPGRADING = 6;
    private Button mUpdateFirmwareBtn;
    private ProgressDialog mProgressDialog;
    /**
     * Set in onDestroy and read by the success callback, because the firmware info request is
     * asynchronous and may complete after the activity is gone.
     */
    private boolean mDestroyed;
    int progressStatus = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: getPassedExtra must run before retrieveFirmwareInfo and updateViews,
        // since both read mDevice. updateViews runs even while info is still being fetched, which
        // draws blank placeholders until the success callback redraws.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        initActionBar();
        getPassedExtra();
        retrieveFirmwareInfo();
        updateViews();
    }

    private void getPassedExtra() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String selectedDeviceAlias = b.getString("deviceAlias");
            if (DevicesManager.getInstance() != null) {
                this.mDevice = DevicesManager.getInstance().getDeviceByAlias(selectedDeviceAlias);
            }
        }
    }

    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            Utils.setActionbarSettings(mActionBar);
            View v = mActionBar.getCustomView();
            TextView mHeaderTextview = (TextView) v.findViewById(R.id.custom_action_bar_title);
            mHeaderTextview.setText(getString(R.string.update_firmware));
            TextView backArrow = (TextView) v.findViewById(R.id.actionbar_back_arrow);
            backArrow.setOnClickListener(this);
        }
    }

    private void updateViews() {
        // Without a device nothing is bound, and the button keeps no click listener.
        if (mDevice == null) {
            return;
        }
        mUpdatingFirmwareMsg = (TextView) findViewById(R.id.update_firmware_text_msg);
        mUpdateFirmwareBtn = (Button) findViewById(R.id.update_firmware_btn);
        if (mUpdateFirmwareBtn != null) {
            mUpdateFirmwareBtn.setOnClickListener(this);
            String messageString;
            TextView descriptionTextView = (TextView)findViewById(R.id.firmware_update_description);
            // With battery level 20 and threshold 25 the button is disabled and the message is
            // formatted with 25. Level 25 is also blocked, because the comparison uses <=.
            if (isCameraBatteryLevelTooLow()) {
                mUpdateFirmwareBtn.setEnabled(false);
                int batteryLevelThreshold = mDevice.getStatus().getPower().getBatteryLevelThresholdForFirmwareUpgrade();
                messageString = String.format(getString(R.string.updating_firmware_low_battery_alert_msg), batteryLevelThreshold);
            }
            else {
                mUpdateFirmwareBtn.setEnabled(true);
                messageString = getString(R.string.update_firmware_warning);
            }
			descriptionTextView.setText(messageString);
        }

        String impLevelString;
        String currentVersionString;
        String newVersionString;
        String releaseNotesString;
        TextView dialogCurrentVersion = (TextView) findViewById(R.id.firmware_update_current_version_textview);
        TextView dialogNewVersion = (TextView) findViewById(R.id.firmware_update_new_version_textview);
        TextView dialogImportance = (TextView) findViewById(R.id.firmware_update_importance_level_textview);
        TextView dialogReleasenotes = (TextView) findViewById(R.id.firmware_update_release_notes);

        FirmwareInfo fwInfo = null;
        if (mDevice.getHardware() != null) {
            fwInfo = mDevice.getHardware().getFirmwareInfo();
        }
        // Firmware info is read from the device's hardware each time, so the second call after a
        // successful retrieval picks up what the request filled in.
        if (fwInfo != null) {
            currentVersionString = fwInfo.getCurrentVersion();
            FirmwareUpgradeAvailable fwAvailable = fwInfo.getUpgradeAvailable();

            // When no upgrade is available, neither the web view nor the native views are changed,
            // and they keep their layout state.
            if (fwAvailable != null) {
                WebView releaseNotesWebView = (WebView) findViewById(R.id.release_notes_webview);

                LinearLayout releaseNotesNativeViews = (LinearLayout) findViewById(R.id.release_notes_native_views);

                String releaseNotesUrl = fwAvailable.getReleaseNotesUrl();

                if (releaseNotesUrl != null) {
                    releaseNotesNativeViews.setVisibility(View.GONE);
                    releaseNotesWebView.setVisibility(View.VISIBLE);
                    releaseNotesWebView.getSettings().setJavaScriptEnabled(true);
                    // The device id, a fixed partner id and the default locale (for example en_US)
                    // are appended as query parameters, so the page can tailor its notes.
                    releaseNotesUrl = releaseNotesUrl.concat("?deviceId=" + mDevice.getDeviceId() + "&partnerId=" + "Tend" + "&locale=" + Locale.getDefault().toString());
                    // Set cookie for WebView
                    if (!RenrizaCookieManager.isCookieEnabled(releaseNotesUrl)) {
                        // The session cookie is set only when one is not already present for this
                        // URL, and before loadUrl so the request carries it.
                        RenrizaCookieManager.setSessionCookieForWebView(releaseNotesUrl);
                    }
                    releaseNotesWebView.loadUrl(releaseNotesUrl);
                } else {
                    releaseNotesNativeViews.setVisibility(View.VISIBLE);
                    releaseNotesWebView.setVisibility(View.GONE);

                    newVersionString = fwAvailable.getVersion();
                    releaseNotesString = fwAvailable.getReleaseNotesPlainText();
                    UpgradeImportanceLevel upgradeImportanceLevel = fwAvailable.getImportanceLevel();
                    // Stays empty for NORMAL, where the importance view is hidden anyway.
                    impLevelString = "";

                    // A switch on a null enum throws NullPointerException, so a missing level is
                    // mapped to NORMAL first.
                    if (upgradeImportanceLevel == null) {
                        upgradeImportanceLevel = UpgradeImportanceLevel.NORMAL;
                    }

                    switch (upgradeImportanceLevel) {
                        case CRITICAL:
                            impLevelString = getString(R.string.firmware_update_importance_level_critical);
                            dialogImportance.setVisibility(View.VISIBLE);
                            break;
                        case IMPORTANT:
                            impLevelString = getString(R.string.firmware_update_importance_level_important);
                            dialogImportance.setVisibility(View.VISIBLE);
                            break;
                        case NORMAL:
                        default:
                            dialogImportance.setVisibility(View.GONE);
                            break;
                    }
                    // Nulls become empty strings; otherwise String.format would print the word
                    // null into the version labels.
                    if(currentVersionString == null)
                        currentVersionString = "";
                    if(newVersionString == null)
                        newVersionString = "";
                    dialogCurrentVersion.setText(String.format(getString(R.string.firmware_update_current_version), currentVersionString));
                    dialogNewVersion.setText(String.format(getString(R.string.firmware_update_new_version), newVersionString));
                    dialogImportance.setText(String.format(getString(R.string.firmware_update_importance_level), impLevelString));
                    dialogReleasenotes.setText(releaseNotesString);
                }
            }
        } else {
            // This is the first-draw state while retrieval is pending, and it stays if retrieval
            // fails.
            dialogCurrentVersion.setText(String.format(getString(R.string.firmware_update_current_version), ""));
            dialogNewVersion.setText(String.format(getString(R.string.firmware_update_new_version), ""));
            dialogImportance.setText(String.format(getString(R.string.firmware_update_importance_level), ""));
            dialogReleasenotes.setText("");
        }
    }

    private void retrieveFirmwareInfo() {
        if (mDevice == null) {
            return;
        }

        FirmwareInfo fwInfo = null;
        if (mDevice.getHardware() != null) {
            fwInfo = mDevice.getHardware().getFirmwareInfo();
        }
        // The request is made only when no info is cached. The dialog has no cancel listener and
        // cannot be closed by an outside touch, so it stays until one of the two listener
        // callbacks dismisses it.
        if (fwInfo == null) {
            // Show progress dialog
            showProgressDialog(R.string.dialog_please_wait, null);
            DevicesManager.getInstance().retrieveFirmwareInfo(mDevice.getDeviceId(), this);
        }
    }

    private boolean isCameraBatteryLevelTooLow() {
        // Any missing status, power, level or threshold counts as not too low, which leaves the
        // update button enabled.
        if (mDevice != null && mDevice.getStatus() != null && mDevice.getStatus().getPower() != null) {
            Integer batteryLevel = mDevice.getStatus().getPower().getBatteryLevel();
            Integer batteryThreshHold = mDevice.getStatus().getPower().getBatteryLevelThresholdForFirmwareUpgrade();
            return (batteryLevel != null && batteryThreshHold != null && batteryLevel <= batteryThreshHold);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning to this screen during an upgrade shows the
        // in-progress fragment again.
        checkInitialState();
        // onResume can run many times, while unregistering happens only in onDestroy, so
        // registering is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so a late success callback skips redrawing. The dialog is
        // dismissed because a dialog still showing when its activity is destroyed is reported as a
        // leaked window.
        mDestroyed = true;
        dismissProgressDialog();
        mProgressDialog = null;
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * On Log out finished. Get out of firmware update activity
     */
    @Subscribe
    public void onEvent(OnLogOutFinishedEvent event) {
        finish();
    }
    private void checkInitialState() {
        // Asks the shared FirmwareUpdateUtil whether this device is upgrading, so that state
        // outlives this activity.
        if (FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(mDevice)) {
            showFirmwareUpdateInProgressFragment();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_firmware_btn:
                updateFW();
                break;
            case R.id.actionbar_back_arrow:
                finish();
                break;
        }
    }

    private void updateFW() {
        // The result is set first, then the upgrade starts, then the UI switches. Nothing here
        // waits for the upgrade to finish.
        setResult(FINISH_FW_UPGRADING);
        FirmwareUpdateUtil.SHARED_INSTANCE.upgradeFirmware(mDevice);
        showFirmwareUpdateInProgressFragment();
    }

    private void showFirmwareUpdateInProgressFragment() {
        FirmwareUpdateInProgressFragment mCurant = FirmwareUpdateInProgressFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replacing android.R.id.content covers the whole form, and without a back-stack entry the
        // back key leaves the activity instead of returning to the form.
        ft.replace(android.R.id.content, mCurant).commit();
    }


    public void showProgressDialog(int message, DialogInterface.OnCancelListener onCancelListener) {
        // One dialog instance is reused. A listener is set only when one is given, so an earlier
        // listener stays attached.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        String msgToBeDisplayed = getString(message);
        mProgressDialog.setMessage(msgToBeDisplayed);
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (onCancelListener != null) {
            mProgressDialog.setOnCancelListener(onCancelListener);
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // The instance is kept for reuse; only onDestroy drops it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onFirmwareInfoRetrievalSucceeded(String deviceId) {
        // Dismissed before the destroyed check, so the dialog is closed in both cases. The device
        // id argument is not used.
        dismissProgressDialog();
        if (mDestroyed) {
            return;
        }
        updateViews();
    }

    @Override
    public void onFirmwareInfoRetrievalFailed(String s, int i, ErrorResponse errorResponse) {
        // On failure only the dialog goes away; the views keep the placeholders from the first
        // draw.
        dismissProgressDialog();
    }
}
