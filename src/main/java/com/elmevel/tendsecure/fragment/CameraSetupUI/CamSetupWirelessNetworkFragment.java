/*
 * Shows the Wi-Fi networks a camera can see during setup, lets the user pick one and sends that
 * choice onward. Each resume starts an asynchronous scan through the device setup SDK, and
 * updateWifiList turns the result into mNetworkList with one row per SSID for the list adapter. A
 * row tap, or a scan entry that matches the camera's current SSID, sets mSelectedNetworkSSID and
 * mWirelessNetworkModel, and goToNextScreen needs both. Secure networks go to the password screen,
 * with WEP flags added where they apply. Open networks are posted straight to the camera, and
 * success moves on to account registration.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceSetupVisibleWifi;
import com.renriza.mobilesdk.DeviceSetupWifiSettings;
import com.renriza.mobilesdk.DeviceWifiSetupManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.adapter.WirelessNetworkAdapter;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.model.WirelessNetworkModel;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is the listener for clicks, row taps, checkbox changes and back presses, and it
 * tells its widgets apart by view id.
 */
public class CamSetupWirelessNetworkFragment extends Fragment implements FragmentOnBackPressedListener,
        View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "CamSetupWirelessNetworkFragment";
    /**
     * Sent as the security protocol when postCameraSSIDNonSecure configures an open network.
     */
    private static final String SECURITY_PROTOCOL_NONE = "NONE";
    /**
     * Compared with a network's security protocol to show the encryption-mode checkboxes and to
     * add the WEP flags in goToPasswordEditPage.
     */
    private static final String SECURITY_PROTOCOL_WEP = "WEP";
    private Button _nextButton;
    /**
     * Holds only the most recent dialog, because each showWaitProgressBar call replaces it, so
     * dismissProgress can close only that one.
     */
    private ProgressDialog mProgressDialog;

    private WirelessNetworkAdapter mAdapter;
    /**
     * Stays null until the user taps a row or updateWifiList auto-selects the camera's current
     * network, and goToNextScreen refuses to continue while it is null.
     */
    private String mSelectedNetworkSSID;
    private TextView mSSIDTextView;
    private TextView mValidationText;
    /**
     * Only the first retrieval shows the blocking progress dialog; later refreshes show just the
     * spinning icon.
     */
    private boolean isFirstTime = true;
    /**
     * Overwritten by the SSID the camera reports on each successful scan and by each row tap;
     * onResume shows it when nothing is selected.
     */
    private String mCurrentSSID = "";

    private RelativeLayout mEncryptModeLayout;
    private CheckBox mSharedEncryptCheckBox;
    private CheckBox mOpenEncryptCheckBox;

    /**
     * Rebuilt from scratch by updateWifiList on every scan result.
     */
    private ArrayList<WirelessNetworkModel> mNetworkList = new ArrayList<>();
    private ImageView mSpinnerImageView;
    private TextView mSearchStatus;
    /**
     * The selected network's model; its isSecure flag and protocol decide which path
     * goToNextScreen takes.
     */
    private WirelessNetworkModel mWirelessNetworkModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_setup_wireless_network, container, false);
        initViews(view);
        return view;
    }

    /**
     * A new scan starts on every resume, so coming back from the manual or password screen
     * refreshes the list; the field then shows the selected SSID first, or the camera's SSID
     * otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshVisibleWifiList();
        if (mSelectedNetworkSSID != null) {
            mSSIDTextView.setText(mSelectedNetworkSSID);
        } else if (mCurrentSSID != null) {
            mSSIDTextView.setText(mCurrentSSID);
        }
    }

    /**
     * Must run before onResume, because refreshVisibleWifiList animates mSpinnerImageView and the
     * scan callbacks write to the views found here.
     */
    public void initViews(View view) {
        mSpinnerImageView = (ImageView) view.findViewById(R.id.refresh_image_view);
        mSpinnerImageView.setOnClickListener(this);

        mSSIDTextView = (TextView) view.findViewById(R.id.camera_ssid_edit_text);
        // Pressing Done on the keyboard in this field calls goToNextScreen through
        // mEditTextActionListener.
        mSSIDTextView.setOnEditorActionListener(mEditTextActionListener);

        mValidationText = (TextView) view.findViewById(R.id.validation_text);

        mEncryptModeLayout = (RelativeLayout) view.findViewById(R.id.encryption_mode_container);
        mSearchStatus = (TextView) view.findViewById(R.id.onboard_wireless_search_status);
        mSharedEncryptCheckBox = (CheckBox) view.findViewById(R.id.shared_encryption_check_box);
        mOpenEncryptCheckBox = (CheckBox) view.findViewById(R.id.open_encryption_check_box);
        mSharedEncryptCheckBox.setOnCheckedChangeListener(this);
        mOpenEncryptCheckBox.setOnCheckedChangeListener(this);

        ListView list = (ListView) view.findViewById(R.id.onboard_wireless_network_list);
        list.setOnItemClickListener(this);

        TextView helpTextView = (TextView) view.findViewById(R.id.cannot_find_network_Text_view);
        helpTextView.setOnClickListener(this);

        TextView manualTextView = (TextView) view.findViewById(R.id.manual_setup_text_view);
        manualTextView.setOnClickListener(this);

        TextView backArrowTextView = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        _nextButton = (Button) view.findViewById(R.id.camera_setup_next_button);
        backArrowTextView.setOnClickListener(this);
        _nextButton.setOnClickListener(this);

        setAdapter(list);
    }

    /**
     * Every view creation starts with an empty list; rows appear only after updateWifiList fills
     * mNetworkList and notifies the adapter.
     */
    public void setAdapter(ListView list) {
        mAdapter = new WirelessNetworkAdapter(getActivity().getApplicationContext(), mNetworkList);
        list.setAdapter(mAdapter);
        mNetworkList.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row becomes the selection and is also copied into mCurrentSSID, so onResume
        // restores it.
        mWirelessNetworkModel = (WirelessNetworkModel) mAdapter.getItem(position);
        // Updated first, so that picking a WEP network shows the encryption-mode checkboxes and
        // picking any other network hides them.
        handleEncryptionModeLayoutVisibility(mWirelessNetworkModel);
        mSelectedNetworkSSID = ((WirelessNetworkModel) mAdapter.getItem(position)).getNetworkSsid();
        mSSIDTextView.setText(mSelectedNetworkSSID);
        mCurrentSSID = mSelectedNetworkSSID;
    }

    public void handleEncryptionModeLayoutVisibility(WirelessNetworkModel item) {
        // Only an exact "WEP" shows the layout; any other value, null included, hides it.
        if (SECURITY_PROTOCOL_WEP.equals(item.getSecurityProtocol())) {
            mEncryptModeLayout.setVisibility(View.VISIBLE);
        } else {
            mEncryptModeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The request runs asynchronously, and its callbacks can arrive after the fragment has left
     * its activity, so each one returns early unless the activity is alive and the fragment is
     * still added.
     */
    public void retrieveVisibleWifiList() {
        if (isFirstTime) {
            isFirstTime = false;
            showWaitProgressBar(getActivity(), getString(R.string.dialog_wait_retrieving_wifi_list));
        }
        DeviceWifiSetupManager.retrieveVisibleWifi(new DeviceNativeSetupManager.VisibleWifiRetrievalListener() {
            @Override
            public void onVisibleWifiRetrievalSucceeded(List<DeviceSetupVisibleWifi> visibleWifiList, String cameraSSID) {
                if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
                    return;
                }
                // The dialog and the spinner are stopped on both success and failure, so neither
                // keeps running after a result.
                dismissProgress();
                if(mSpinnerImageView != null){
                    mSpinnerImageView.clearAnimation();
                }
                mCurrentSSID = cameraSSID;
                LogUtils.println(TAG, "ERROR mCurrentSSID CRASH LOG. mCurrentSSID = " + mCurrentSSID + ", mSelectedNetworkSSID=" + mSelectedNetworkSSID);
                // If the camera reports a null SSID, equals throws; the catch only logs, the field
                // keeps its text and the list update below still runs.
                try {
                    // The field takes the camera's SSID only when the user has chosen nothing and
                    // the SSID is not exactly "asmtest". For example, a camera on "Home" with no
                    // selection shows "Home".
                    if (mSelectedNetworkSSID == null && !mCurrentSSID.equals("asmtest")) {
                        mSSIDTextView.setText(mCurrentSSID);
                    }
                } catch (Exception e) {
                    LogUtils.println(TAG, "ERROR mCurrentSSID CRASH LOG. Try Catch for retrieveVisibleWifiList");
                    LogUtils.println(TAG, "ERROR mCurrentSSID CRASH LOG. Try Catch for retrieveVisibleWifiList");
                    LogUtils.println(TAG, "ERROR mCurrentSSID CRASH LOG. Try Catch for retrieveVisibleWifiList");
                    LogUtils.println(TAG, "ERROR mCurrentSSID CRASH LOG. Try Catch for retrieveVisibleWifiList");
                }
                if (visibleWifiList != null) {
                    updateWifiList(visibleWifiList);
                }
            }

            @Override
            public void onVisibleWifiRetrievalFailed(int errorCode, ErrorResponse errorResponse) {
                if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
                    return;
                }
                // A failed scan leaves the old rows in place and only shows the error text under
                // them.
                dismissProgress();
                if (mSpinnerImageView != null) {
                    mSpinnerImageView.clearAnimation();
                }
                if (isAdded()) {
                    showValidation(R.string.error_wifi_retrieval_failed);
                }
            }
        });
    }

    public void startSpinningAnimation() {
        // A repeat count of 10 plays the rotation 11 times in all, unless a scan callback clears
        // it sooner.
        Animation spin = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
        spin.setRepeatCount(10);
        mSpinnerImageView.startAnimation(spin);
    }

    public void refreshVisibleWifiList() {
        // The spinner starts before the request, so it is already turning while the app waits for
        // the camera.
        startSpinningAnimation();
        retrieveVisibleWifiList();
    }

    public void showWaitProgressBar(Context context, String msg) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(msg);
        // Because the dialog cannot be cancelled, only dismissProgress closes it, and it stays
        // until a callback runs.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views whose ids are not listed here are ignored.
        switch (v.getId()) {
            case R.id.camera_setup_next_button:
                goToNextScreen();
                break;
            case R.id.camera_setup_back_arrow:
                getFragmentManager().popBackStack();
                break;
            case R.id.refresh_image_view:
                refreshVisibleWifiList();
                break;
            case R.id.manual_setup_text_view:
                showManualFrag();
                break;
            case R.id.cannot_find_network_Text_view:
                showHelpPopUp();
                break;
        }
    }

    private void showHelpPopUp() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_wireless_net_help, null);
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.help_txt).setView(view).setCancelable(false)
                .setNegativeButton(getString(R.string.ok_txt), null)
                .show();
    }

    private void showManualFrag() {
        CamSetupManualWirelessSetupFragment fragment = new CamSetupManualWirelessSetupFragment();
        // The manual-entry screen replaces this one under the tag "wirelessManualSetup".
        BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), fragment, "wirelessManualSetup");
    }

    public void goToNextScreen() {
        // Both the SSID and the model must be set, by a row tap or by auto-selection; text typed
        // into the SSID field is not read here.
        if (mSelectedNetworkSSID != null && mWirelessNetworkModel != null) {
            if (isValidInput(mSelectedNetworkSSID)) {
                if (mWirelessNetworkModel.isSecure()) {
                    goToPasswordEditPage(mSelectedNetworkSSID);
                } else {
                    // An open network is posted only while the activity reports a camera
                    // connection; otherwise the method returns without a message.
                    if (((CameraSetupActivity) getActivity()).isConnectedToCam()) {
                        postCameraSSIDNonSecure();
                    }
                }
            }
        } else {
            showValidation(R.string.error_choose_a_network);
        }
    }

    public void goToPasswordEditPage(String networkSsid) {
        // For a WEP network one of the two encryption boxes must be checked first; the error text
        // is shown instead of navigating.
        if (mEncryptModeLayout.getVisibility() == View.VISIBLE && (!mOpenEncryptCheckBox.isChecked() && !mSharedEncryptCheckBox.isChecked())) {
            showValidation(R.string.error_select_encryption_mode);
        } else {
            mValidationText.setVisibility(View.GONE);
            Utils.hideKeyboard(getActivity(), mSSIDTextView);
            Bundle bundle = new Bundle();
            bundle.putString(CameraSetupActivity.SSID_NAME, networkSsid);
            // The SSID is always passed on; WEP_MODE and WEP_OPEN are added only for WEP. Because
            // the boxes exclude each other, WEP_OPEN false means the shared box was checked.
            if (SECURITY_PROTOCOL_WEP.equals(mWirelessNetworkModel.getSecurityProtocol())) {
                bundle.putBoolean(CameraSetupActivity.WEP_MODE, true);
                bundle.putBoolean(CameraSetupActivity.WEP_OPEN, mOpenEncryptCheckBox.isChecked());
            }
            CamSetupNetworkPasswordFragment camSetupWirelessPasswordFragment = new CamSetupNetworkPasswordFragment();
            camSetupWirelessPasswordFragment.setArguments(bundle);
            BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(), camSetupWirelessPasswordFragment, "wirelessPassword");
        }
    }

    /**
     * Configures the camera for an open network with an empty password and the NONE protocol;
     * success goes to account registration, and failure shows a camera error message.
     */
    public void postCameraSSIDNonSecure() {
        showWaitProgressBar(getActivity(), getString(R.string.dialog_connecting_please_wait));
        DeviceSetupWifiSettings dwsh = new DeviceSetupWifiSettings();
        dwsh.setSsid(mSelectedNetworkSSID);
        dwsh.setPassword("");
        dwsh.setSecurityProtocol(SECURITY_PROTOCOL_NONE);

        DeviceWifiSetupManager.updateWifi(dwsh, new DeviceNativeSetupManager.WifiSettingsUpdateListener() {
            @Override
            public void onWifiSettingsUpdateSucceeded(DeviceSetupResponse response) {
                if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
                    return;
                }
                dismissProgress();
                // The Next button is enabled again after either result, but only when the fragment
                // is still attached.
                _nextButton.setEnabled(true);
                goToRegisterNewAccount();

                ((CameraSetupActivity) getActivity()).showDebugInfo(response);
            }

            @Override
            public void onWifiSettingsUpdateFailed(int errorCode, ErrorResponse errorResponse) {
                if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
                    return;
                }
                dismissProgress();
                _nextButton.setEnabled(true);

                showValidation(CameraErrors.generateCamErrorMsg(getActivity(), errorCode, errorResponse));
                ((CameraSetupActivity) getActivity()).showDebugInfo(errorResponse);
            }
        });

        // Disabled after the request has been sent, to block repeated posts while the update is
        // pending.
        _nextButton.setEnabled(false);
        ((CameraSetupActivity) getActivity()).showDebugInfo(dwsh);
    }

    /**
     * Besides returning false for an empty SSID, this shows the matching error text.
     */
    public boolean isValidInput(String ssidText) {
        if (Utils.isEmpty(ssidText)) {
            showValidation(R.string.error_ssid_empty);
            return false;
        }
        return true;
    }

    public void showValidation(int messageID) {
        showValidation(getString(messageID));
    }

    /**
     * Does nothing before initViews has found the validation view.
     */
    public void showValidation(String message) {
        if (mValidationText != null) {
            mValidationText.setText(message);
            mValidationText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns the scan into one row per non-empty SSID, keeping the strongest reading. For example,
     * A(40), B(70), A(55) gives [A(55), B(70)]: A maps to index 0, and 55 > 40 replaces it. An
     * equal strength keeps the earlier entry.
     */
    public void updateWifiList(List<DeviceSetupVisibleWifi> visibleWifiList) {
        if(visibleWifiList == null) {
            return;
        }

        Map<String, Integer> ssidPositionMapping = new HashMap<>();
        int size = visibleWifiList.size();
        // Always equals the current size of mNetworkList, so it is the index the next new SSID
        // will take.
        int networkId = 0;
        mNetworkList.clear();

        for (int i = 0; i < size; i++) {
            DeviceSetupVisibleWifi DeviceSetupVisibleWifi = visibleWifiList.get(i);
            if(DeviceSetupVisibleWifi.getSsid().isEmpty()) {
                continue;
            }

            String securityProtocol = DeviceSetupVisibleWifi.getSecurityProtocol();
            int signalStrength = DeviceSetupVisibleWifi.getStrength();
            String networkSsid = DeviceSetupVisibleWifi.getSsid();
            boolean isSecure = DeviceSetupVisibleWifi.getSecure();
            String ssidText = DeviceSetupVisibleWifi.getSsid();

            // When nothing is selected, the first scan entry that matches the camera's SSID
            // becomes the selection; later duplicates do not change it, because
            // mSelectedNetworkSSID is then set. This lets Next work without a tap.
            if (mCurrentSSID != null && mCurrentSSID.equals(ssidText) && mSelectedNetworkSSID == null) {
                mSelectedNetworkSSID = mCurrentSSID;
                mWirelessNetworkModel = new WirelessNetworkModel(ssidText, isSecure, signalStrength, securityProtocol);
                handleEncryptionModeLayoutVisibility(mWirelessNetworkModel);
            }

            // One entry per SSID, keeping the strongest signal
            if (!ssidPositionMapping.containsKey(networkSsid)) {
                ssidPositionMapping.put(networkSsid, networkId);
                mNetworkList.add(new WirelessNetworkModel(ssidText, isSecure, signalStrength, securityProtocol));
                networkId++;
            } else {
                int index = ssidPositionMapping.get(networkSsid);
                WirelessNetworkModel duplicate = mNetworkList.get(index);

                if (DeviceSetupVisibleWifi.getStrength() > duplicate.getSignalStrength()) {
                    mNetworkList.set(index, new WirelessNetworkModel(ssidText, isSecure, signalStrength, securityProtocol));
                }
            }
        }

        // The adapter refresh is posted to the UI thread.
        getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());

        // The "looking" text is shown at full opacity, then fades out over 500 ms after a 300 ms
        // delay; the listener then restores the title text.
        mSearchStatus.setText(R.string.onboard_wireless_network_list_title_looking);
        mSearchStatus.setAlpha(1);
        mSearchStatus.animate()
                .alpha(0)
                .setStartDelay(300)
                .setDuration(500)
                .setListener(mSearchStatusAnimatorListener);
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.shared_encryption_check_box:
                if (isChecked) {
                    mOpenEncryptCheckBox.setChecked(false);
                }
                break;
            case R.id.open_encryption_check_box:
                if (isChecked) {
                    mSharedEncryptCheckBox.setChecked(false);
                }
                break;
        }
    }

    public void goToRegisterNewAccount() {
        // Shown with replaceFragment rather than the slide-animation variant used for the other
        // screens.
        CamSetupAccountContainerFragment accountContainerFragment = new CamSetupAccountContainerFragment();

        BaseFragmentActivity.replaceFragment(R.id.container, getFragmentManager(), accountContainerFragment, "accountContainer");
    }

    /**
     * Only the end of the fade is handled; if the fade is cancelled, the status text keeps
     * whatever opacity it had reached.
     */
    Animator.AnimatorListener mSearchStatusAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mSearchStatus.setAlpha(1);
            mSearchStatus.setText(R.string.onboard_wireless_network_list_title);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private TextView.OnEditorActionListener mEditTextActionListener = (v, actionId, event) -> {
        boolean handled = false;
        // Only the Done action is consumed; any other action returns false and keeps its default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            goToNextScreen();
            handled = true;
        }
        return handled;
    };
}
