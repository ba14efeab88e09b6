/*
 * Collects a camera name, checks that it is not blank once trimmed, and sends it over Bluetooth
 * with the device's default time zone through DeviceBluetoothSetupManager.updateSettings. When the
 * camera confirms, it opens the wireless network selection page and forwards only the device type
 * id. pageStatus moves IDLE → COMMANDING → DONE, or back to IDLE on failure. If the link drops and
 * comes back while still COMMANDING, the name is sent again. The arguments Bundle is read without
 * a null check in onViewCreated, onResume and getCameraImage, so the fragment expects to be given
 * one.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.renriza.mobilesdk.DeviceBluetoothSetupManager;
import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.DeviceSetupSettings;
import com.renriza.mobilesdk.ErrorResponse;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BleCamSetupNameCameraFragment extends BleCamSetupBaseFragment implements TextWatcher, View.OnClickListener,
        BleCamConnectionListener {

    /**
     * Only COMMANDING causes a resend when the camera reconnects, so the state must be set before
     * each send and reset on every result.
     */
    private enum PageStatus {
        IDLE,
        COMMANDING,
        DONE
    }

    private EditText    mCameraNameEditText;
    private TextView    mValidationText;
    private PageStatus  pageStatus  = PageStatus.IDLE;

    /**
     * Argument keys for the prefilled name and the model string, which picks both the image and
     * the analytics attribute.
     */
    public static String TAG_DEVICE_NAME = "deviceName";
    public static String TAG_SYSTEM_MODEL = "systemModel";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ble_cam_setup_name_your_camera, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView backArrow = (TextView)view.findViewById(R.id.camera_setup_back_arrow);
        backArrow.setOnClickListener(this);

        displayCameraImage(view);

        mCameraNameEditText = (EditText)view.findViewById(R.id.camera_setup_name_edit_text);
        mCameraNameEditText.setOnEditorActionListener(mEditTextActionListener);
        mCameraNameEditText.addTextChangedListener(this);

        // When mValidationText is still null, the setText below fires afterTextChanged, which is
        // why that callback checks for null.
        String deviceName = getArguments().getString(TAG_DEVICE_NAME);
        if(deviceName != null)
        {
            mCameraNameEditText.setText(deviceName);
        }

        mValidationText = (TextView)view.findViewById(R.id.camera_setup_validation_text);

        Button nextButton = (Button)view.findViewById(R.id.camera_setup_next_button);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        JSONObject attr = new JSONObject();
        String systemModel = getArguments().getString(TAG_SYSTEM_MODEL);

        // A missing or whitespace-only model is replaced by the default text, so the attribute
        // always has a value.
        if (systemModel == null || systemModel.trim().length() == 0) {
            systemModel = Keys.amplitudeDefaultText;
        }

        try {
            attr.putOpt(Keys.amplitudeCameraSystemModelKey, systemModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TendAmplitude.logEvent(Keys.amplitudeOnboardingCameraName, attr);
    }

    private void displayCameraImage(View view) {
        // A null view falls back to getView(), which lets a caller refresh the image after
        // creation.
        View rootView = (view != null)? view : getView();

        int imageResource = 0;
        ImageView image = (ImageView)rootView.findViewById(R.id.camera_image);

        imageResource = getCameraImage();
        // 0 means no model matched, so the view is removed from the layout instead of leaving an
        // empty image.
        if (imageResource == 0) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageResource(imageResource);
            image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the image resource for the camera being setup.
     * @return If 0 is returned no image should be displayed.
     */
    private int getCameraImage() {
        int imageResource = 0;

        // The "" default keeps the String switch from receiving null, which would throw; any model
        // not listed leaves 0.
        String systemModel = getArguments().getString(TAG_SYSTEM_MODEL, "");
        switch(systemModel) {
            case "Imogen-X860-III":
                imageResource = R.drawable.minion_front;
                break;
            case "Imogen-X860-IV":
                imageResource = R.drawable.flexi_front;
                break;
            case "Imogen-AIT8328-II":
                imageResource = R.drawable.lynx_front;
                break;
        }

        return imageResource;
    }

    /**
     * Only the keyboard's Done action is consumed; other actions return false and get default
     * handling.
     */
    private TextView.OnEditorActionListener mEditTextActionListener = (v, actionId, event) -> {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            goToWirelessNetworkSelection();
            handled = true;
        }
        return handled;
    };

    /**
     * For example "  Porch " is sent as "Porch", while "   " trims to empty and shows the error.
     * When isConnectedToCam() is false, nothing is sent and no message is shown.
     */
    public void goToWirelessNetworkSelection() {
        String inputValue = mCameraNameEditText.getText().toString();
        inputValue = inputValue.trim();

        if (!isValidInput(inputValue)) {
            showValidation(R.string.error_camera_name_cannot_be_empty);
        } else {
            boolean isConnectedToCam = isConnectedToCam();
            if (isConnectedToCam) {
                Utils.hideKeyboard(getActivity(), mCameraNameEditText);
                showProgressDialog(R.string.dialog_please_wait);
                postCameraName(inputValue);
            }
        }
    }

    public boolean isValidInput(String value) {
        return !Utils.isEmpty(value);
    }

    /**
     * COMMANDING is set before the request so that a disconnect during it leads to a resend. The
     * time zone is sent as a zone ID string, and the description as an empty string.
     */
    public void postCameraName(String name) {
        showDebugInfo("Set Name => " + name);
        pageStatus = PageStatus.COMMANDING;

        String timezone = TimeZone.getDefault().getID();
        DeviceSetupSettings deviceSettings = new DeviceSetupSettings();

        deviceSettings.setName(name);
        deviceSettings.setDescr("");
        deviceSettings.setTimeZone(timezone);

        DeviceBluetoothSetupManager.updateSettings(deviceSettings, mUpdateSettingsListener);
    }

    /**
     * Both callbacks dismiss the please-wait dialog. Success marks DONE and navigates, while
     * failure returns to IDLE, so a later reconnect does not resend. Any exception while building
     * the error message is only printed.
     */
    private DeviceNativeSetupManager.SettingsUpdateListener mUpdateSettingsListener = new DeviceNativeSetupManager.SettingsUpdateListener() {
        @Override
        public void onSettingsUpdateSucceeded(DeviceSetupResponse response) {
            showDebugInfo("Set Name <= Success");
            pageStatus = PageStatus.DONE;

            dismissProgressDialog();

            proceedToNextFrag();
        }

        @Override
        public void onSettingsUpdateFailed(int errorCode, ErrorResponse error) {
            dismissProgressDialog();
            pageStatus = PageStatus.IDLE;
            try {
                String errorMessage = CameraErrors.generateCamErrorMsg(getActivity(), errorCode, error);
                showValidation(errorMessage);
                showDebugInfo("Set Name <= Failure\n" + "   " + "<Message> " + errorMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only deviceTypeId is carried forward; the name and model arguments are not. getInt yields 0
     * if the key is absent.
     */
    public void proceedToNextFrag() {
        BleCamSetupWirelessNetworkFragment fragment = new BleCamSetupWirelessNetworkFragment();
        if (getArguments() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("deviceTypeId", getArguments().getInt("deviceTypeId"));
            fragment.setArguments(bundle);
        }

        moveToFragment(fragment, "wirelessNetwork");
    }

    public void showValidation(int res) {
        showValidation(getString(res));
    }

    /**
     * The message stays visible until the next edit hides it in afterTextChanged.
     */
    public void showValidation(String str){
        mValidationText.setText(str);
        mValidationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(mValidationText != null)
        {
            mValidationText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the setup flag, then finishes the whole activity instead of popping to an earlier
     * page.
     */
    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(getActivity(), mCameraNameEditText);
        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);
        getActivity().finish();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.camera_setup_back_arrow:
                // The back arrow goes through the activity's back handling rather than calling
                // onBackPressed here directly.
                getActivity().onBackPressed();
                break;
            case R.id.camera_setup_next_button:
                goToWirelessNetworkSelection();
                break;
        }
    }

    @Override
    public boolean isNeedReconnect() {
        return true;
    }

    @Override
    public void onDeviceConnectionChanged(int gattStatus, int status) {
        // 2: connected, 0: disconnected
        if(status == 2)
        {
            // Dismissing here also closes the please-wait dialog of an outstanding send. The
            // resend below reopens it and posts the current field text again.
            dismissProgressDialog();

            if(pageStatus == PageStatus.COMMANDING)
            {
                goToWirelessNetworkSelection();
            }
        }
        else if(status == 0)
        {
            // Any status other than 2 or 0 is ignored.
            showProgressDialog(R.string.ble_device_reconnecting);
        }
    }

}
