/*
 * Lets the user name the camera before network selection, pre-filling the name from the arguments
 * when present and showing a picture chosen by the host activity's camera model. Next or the
 * keyboard's Done key trims the name, rejects it if empty, and, if the camera is connected, shows
 * an inline progress layout. It then sends the name, an empty description and the phone's default
 * time zone through DeviceWifiSetupManager.updateSettings. Next stays disabled while the request
 * is pending. Success moves to CamSetupWirelessNetworkFragment, and failure re-enables Next and
 * shows an error.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceSetupSettings;
import com.renriza.mobilesdk.DeviceWifiSetupManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.util.Utils;

import java.util.TimeZone;

/**
 * This fragment is used to allow users to
 * name their camera.
 */
public class CamSetupNameCameraFragment extends Fragment implements TextWatcher, View.OnClickListener {
    /**
     * Read from the "brandKey" argument in onCreate. It stays null when there are no arguments.
     */
    private String brandName;
    private EditText mCameraNameEditText;
    private TextView mValidationText;
    /**
     * This is a layout inside this fragment's view, not a dialog, and it is shown and hidden by
     * changing its visibility.
     */
    private View mProgressDialog;
    private Button nextButton;
    /**
     * Done on the keyboard takes the same path as the Next button.
     */
    private TextView.OnEditorActionListener mEditTextActionListener = (v, actionId, event) -> {
        boolean isKeyPressed = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) { // if action done is detected
            isKeyPressed = true;
            goToWirelessNetworkSelection();
        }
        return isKeyPressed;
    };

    private void getPassedArguments() {
        Bundle args = getArguments();
        if (args != null) {
            brandName = args.getString("brandKey");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cam_setup_name_your_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressDialog = view.findViewById(R.id.progress_layout);
        mValidationText = (TextView) view.findViewById(R.id.camera_setup_validation_text);
        mCameraNameEditText = (EditText) view.findViewById(R.id.camera_setup_name_edit_text);
        mCameraNameEditText.setOnEditorActionListener(mEditTextActionListener);
        mCameraNameEditText.addTextChangedListener(this);

        if (getArguments() != null) {
            // The name is filled in only when the arguments carry
            // BleCamSetupNameCameraFragment.TAG_DEVICE_NAME.
            String deviceName = getArguments().getString(BleCamSetupNameCameraFragment.TAG_DEVICE_NAME);
            if (deviceName != null) {
                mCameraNameEditText.setText(deviceName);

            }
        }
        displayCameraImage(view);

        TextView backArrow = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        nextButton = (Button) view.findViewById(R.id.camera_setup_next_button);

        backArrow.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * This method is responsible for displaying the camera image
     * based on current camera model that the user is setting up
     */
    public void displayCameraImage(View view) {
        // A null argument falls back to getView(), so this can be called after the view exists
        // without passing it in.
        View inflatedView;
        if (view == null)
            inflatedView = getView();
        else
            inflatedView = view;

        ImageView image = (ImageView) inflatedView.findViewById(R.id.camera_image);
        // The first model that matches decides the picture. Solar and Pro share one image, and an
        // unrecognised model hides the image.
        if (isModelLynxIndoor()) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.lynx_front);
        } else if (isModelLynxSolar() || isModelLynxPro()) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.lynx_solar_right_angle);
        } else if (isModelStuartCam()) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.stuart_front);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    public boolean isModelLynxIndoor() {
        return ((CameraSetupActivity) getActivity()).isModelLynxIndoor();
    }

    public boolean isModelLynxSolar() {
        return ((CameraSetupActivity) getActivity()).isModelLynxSolar();
    }

    public boolean isModelLynxPro() {
        return ((CameraSetupActivity) getActivity()).isModelLynxPro();
    }

    public boolean isModelStuartCam() {
        return ((CameraSetupActivity) getActivity()).isModelStuartCam();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_setup_back_arrow:
                // Back is delegated to the activity's own back handling rather than popping the
                // stack here.
                getActivity().onBackPressed();
                break;
            case R.id.camera_setup_next_button:
                goToWirelessNetworkSelection();
                break;
            default:
                break;
        }
    }

    private void goToWirelessNetworkSelection() {
        // After trimming, a name made only of spaces becomes empty and is rejected.
        String cameraName = mCameraNameEditText.getText().toString().trim();
        // When the camera is not connected, nothing is sent and no message is shown.
        if (isValidInput(cameraName) && ((CameraSetupActivity) getActivity()).isConnectedToCam()) {
            // call the post api to set camera name
            showWaitProgressBar(true);
            postCameraName(cameraName);
        }
    }

    /**
     * Showing assumes the view has been created. Hiding tolerates a progress layout that was never
     * assigned.
     */
    private void showWaitProgressBar(boolean enable) {
        if (enable) {
            mProgressDialog.setVisibility(View.VISIBLE);
        } else if (mProgressDialog != null) {
            mProgressDialog.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This method is used to send the camera name to the camera. Then once it is a success
     * it will proceed to the next fragment
     */
    private void postCameraName(String camName) { // method that will post the camera name information
        // The time zone sent is the device's default zone ID string, read at the moment the name
        // is posted.
        String timeZone = TimeZone.getDefault().getID();

        DeviceSetupSettings setupSettings = new DeviceSetupSettings();
        setupSettings.setName(camName);
        setupSettings.setDescr("");
        setupSettings.setTimeZone(timeZone);

        // The anonymous listener refers to this fragment. Each callback checks whether the
        // fragment is still added or the activity is alive before it touches the screen or moves
        // on.
        DeviceWifiSetupManager.updateSettings(setupSettings, new DeviceNativeSetupManager.SettingsUpdateListener() {
            @Override
            public void onSettingsUpdateSucceeded(DeviceSetupResponse setupResponse) {
                // means the camera accepted the information
                showWaitProgressBar(false);
                // Next is re-enabled before leaving, so it works again if the user returns. Once
                // the screen is gone, the screen change and the debug output are skipped.
                nextButton.setEnabled(true);
                if (!isAdded()) {
                    return;
                }
                proceedToNextFrag();
                if (!Utils.isActivityAlive(getActivity())) {
                    return;
                }
                if (setupResponse != null) {
                    ((CameraSetupActivity) getActivity()).showDebugInfo(setupResponse);
                }
            }

            @Override
            public void onSettingsUpdateFailed(int errorCode, ErrorResponse errorResponse) {
                // If the activity is gone, the failure is dropped without resetting the progress
                // layout or the button.
                if (!Utils.isActivityAlive(getActivity())) {
                    return;
                }
                showWaitProgressBar(false);
                nextButton.setEnabled(true);
                showValidation(R.string.error_camera_failed_set_name);
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof CameraSetupActivity) {
                    ((CameraSetupActivity) activity).showDebugInfo(errorResponse);
                }
            }
        });
        // disable the button so that the user won't click it again
        nextButton.setEnabled(false);
        // Hides the keyboard while the request runs. The debug output then records the settings
        // that were sent.
        Utils.hideKeyboard(getActivity(), nextButton);
        ((CameraSetupActivity) getActivity()).showDebugInfo(setupSettings);

    }

    /**
     * Replaces the content of R.id.container under the tag "wirelessNetwork", hiding the keyboard
     * first.
     */
    private void proceedToNextFrag() {
        Utils.hideKeyboard(getActivity(), mCameraNameEditText);
        BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container,
                getFragmentManager(),
                new CamSetupWirelessNetworkFragment(), "wirelessNetwork");
    }


    /**
     * This method will return true if
     * the passed cam name is not
     * empty
     */
    private boolean isValidInput(String cameraName) {
        // A name counts as invalid when Utils.isEmpty reports it empty, and the error then appears
        // in the validation text.
        if (Utils.isEmpty(cameraName)) {
            showValidation(R.string.error_camera_name_cannot_be_empty);
            return false;
        }
        return true;
    }

    private void showValidation(int validationCode) {
        mValidationText.setText(getString(validationCode));
        mValidationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The field is copied into a local variable and checked for null, so a text change before
        // the views are assigned is ignored. GONE removes the message's layout space entirely.
        TextView mValidationText = this.mValidationText;
        if (mValidationText != null) {
            mValidationText.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
