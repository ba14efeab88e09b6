package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceSetupManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CamSetupTutorialActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.setup.DeviceSetupHelper;
import com.elmevel.tendsecure.util.Utils;

/**
 * Lets user to choose their camera type by choosing models based on instruction.
 */

public class BleCamSetupChooseModelByInstructionFragment extends BleCamSetupBaseFragment
        implements FragmentOnBackPressedListener, View.OnClickListener, DeviceSetupManager.DeviceDetectionListener {

    /**
     * String resource id of the device name chosen on the previous page. Stays 0 when there are no
     * arguments, and then neither image button gets a listener.
     */
    private int deviceNameId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Key set by BleCamSetupChooseTypeFragment.moveToChooseByInstructionPage. A missing
            // key yields 0.
            deviceNameId = bundle.getInt(BleCamSetupChooseTypeFragment.SELECTED_DEVICE_NAME_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_device_model_by_instruction, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView backBtn = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        backBtn.setOnClickListener(this);

        // Init views to choose Minion Cam or Stuart Cam.
        if (deviceNameId == R.string.device_type_minion_cam || deviceNameId == R.string.device_type_stuart_cam) {
            // Only the Stuart/Minion and Lynx Indoor/Indoor 2 ids set up the buttons. For any
            // other id, both image buttons are left without click listeners.
            initViewsForMinionModels(view);
        } else if ((deviceNameId == R.string.device_type_lynx_indoor || deviceNameId == R.string.device_type_lynx_indoor2)){
            initViewsForLynxIndoorModels(view);
        }
    }

    /** Set up views on the fragment. **/
    private void initViewsForMinionModels(View view) {
            // imageButton1 is always the Stuart / Lynx Indoor slot and imageButton2 the Minion /
            // Lynx Indoor 2 slot. onClick depends on this positional mapping.
            TextView instruction = (TextView) view.findViewById(R.id.choose_device_model_instruction);
        instruction.setText(R.string.cam_choose_device_type_by_mouth);

        // Set up Stuart button.
        ImageButton stuartButton = (ImageButton) view.findViewById(R.id.imageButton1);
        stuartButton.setImageResource(R.drawable.stuart_mouths);
        stuartButton.setOnClickListener(this);

        // Set up Minion button.
        ImageButton minionButton = (ImageButton) view.findViewById(R.id.imageButton2);
        minionButton.setImageResource(R.drawable.minion_mouths);
        minionButton.setOnClickListener(this);
    }

    private void initViewsForLynxIndoorModels(View view) {
        TextView instruction = (TextView) view.findViewById(R.id.choose_device_model_instruction);
        instruction.setText(R.string.cam_choose_device_type_by_model_number);

        // Set up Lynx Indoor button.
        ImageButton lynxIndoorButton = (ImageButton) view.findViewById(R.id.imageButton1);
        lynxIndoorButton.setImageResource(R.drawable.lynx_indoor_back_1);
        lynxIndoorButton.setOnClickListener(this);

        // Set up Lynx Indoor 2 button.
        ImageButton lynxIndoor2Button = (ImageButton) view.findViewById(R.id.imageButton2);
        lynxIndoor2Button.setImageResource(R.drawable.lynx_indoor_back_2);
        lynxIndoor2Button.setOnClickListener(this);
    }

    /**    [===============================================================================================================================      ]
     *     [====== Functions which move user to device setup after Stuart, Minion, or LynxIndoor/LynxIndoor2 is chosen by the user. =====      ]
     *     [===============================================================================================================================      ]
     */

    /**
     *  Called when the user selects Stuart cam.
     */
    private void onSelectStuartCam() {
        if (deviceNameId == R.string.device_type_stuart_cam) {
            DeviceSetupHelper.bindProcessToWifi(getActivity());
            DeviceSetupHelper.detectDevice(getActivity(), this);
        } else {
            showAlert(R.string.ble_device_type_not_match);
        }
    }

    /**
     * Called when the user selects Minion cam.
     */
    private void onSelectMinionCam() {
        if (deviceNameId == R.string.device_type_minion_cam) {
            goToSwitchUpPage(R.string.device_type_minion_cam);
        } else {
            showAlert(R.string.ble_device_type_not_match);
        }
    }

    /**
     * Wi-Fi detection path used for Stuart and Lynx Indoor. The process is bound before detection
     * starts. The result comes back through onDeviceDetectionSucceeded or onDeviceDetectionFailed
     * below.
     */
    private void goToApCamSetup() {
        DeviceSetupHelper.bindProcessToWifi(getActivity());
        DeviceSetupHelper.detectDevice(getActivity(), this);
    }

    /**
     * Called when the user selects Lynx Indoor 2 cam.
     */
    private void onSelectLynxIndoor2Cam() {
        goToBleSetup(R.string.device_type_lynx_indoor2);
    }

    /**
     * Moves to the switch up page for all BLE device types.
     */
    private void onSelectAllBLEDevices() {
        goToSwitchUpPage(R.string.device_type_all_ble);
    }

    /**
     * Moves to the switch up page for the given device type.
     */
    private void goToSwitchUpPage(int deviceTypeId) {
        // Move to switch up page.
        Bundle bundle = new Bundle();
        // Same "deviceTypeId" key as goToBleSetup and the choose type fragment use for the next
        // page.
        bundle.putInt("deviceTypeId", deviceTypeId);
        Fragment fragment = new BleCamSetupSwitchUpFragment();
        fragment.setArguments(bundle);
        moveToFragment(fragment, "switchUp");
    }

    /**
     * Started on the activity with request code 1, so the result goes to the activity's
     * onActivityResult, not this fragment. Does nothing while detached.
     */
    public void goToCameraSetupActivity(String brandKey) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent cameraSetupActiviy = new Intent(activity, CameraSetupActivity.class);
            cameraSetupActiviy.putExtra("brandKey", brandKey);
            activity.startActivityForResult(cameraSetupActiviy, 1);
        }
    }

    /**
     * This is entry point if Bluetooth set up is necessary. E.g. Minion or Lynx Indoor 2.
     */
    private void goToBleSetup(int deviceTypeId) {
        // Move to bluetooth on-boarding.
        Fragment fragment = new BleCamSetupDetectDeviceFragment();
        Bundle bundle = new Bundle();
        // Argument read by the detect device fragment, e.g. R.string.device_type_minion_cam or
        // R.string.device_type_lynx_indoor2.
        bundle.putInt("deviceTypeId", deviceTypeId);
        fragment.setArguments(bundle);
        moveToFragment(fragment, "detectDevice");
    }

    /**
     * [===============================================================================================================================      ]
     * [===================================================== Implementations. ========================================================      ]
     * [===============================================================================================================================      ]
     */

    @Override
    public void onDeviceDetectionSucceeded(String brandKey, String model) {
        // Detection reports asynchronously and may finish after the user has left. Results are
        // ignored once the activity is no longer alive.
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        // Move to the hardware setup activity.
        goToCameraSetupActivity(brandKey);
    }

    @Override
    public void onDeviceDetectionFailed(DeviceSetupManager.DetectionFailureReason reason) {
        // Every failure reason leads to the same tutorial screen.
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        Intent intent = new Intent(getActivity(), CamSetupTutorialActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        // What a button means depends on deviceNameId. For Lynx, both buttons proceed. For Stuart
        // or Minion, only the matching button proceeds and the other shows a mismatch alert. With
        // any other id, a click does nothing.
        switch (v.getId()) {
            case R.id.camera_setup_back_arrow:
                // Goes through the activity's back handling, which may end in onBackPressed below,
                // rather than popping directly.
                getActivity().onBackPressed();
                break;
            case R.id.imageButton1:
                if (deviceNameId == R.string.device_type_lynx_indoor ||
                        deviceNameId == R.string.device_type_lynx_indoor2) {
                    // When the user chooses Lynx Indoor models in Device list page.
                    // User can choose either Lynx Indoor or Lynx Indoor 2 cam
                    handleImageButtonClick(R.string.device_type_lynx_indoor);
                } else if (deviceNameId == R.string.device_type_stuart_cam) {
                    // When the user chooses Stuart Cam in Device list page.
                    handleImageButtonClick(R.string.device_type_stuart_cam);
                } else if (deviceNameId == R.string.device_type_minion_cam) {
                    // User tried to choose between Stuart and Minion when only Minion device is chosen in the beginning.
                    showAlert(R.string.ble_device_type_not_match);
                }
                break;
            case R.id.imageButton2:
                if (deviceNameId == R.string.device_type_lynx_indoor ||
                        deviceNameId == R.string.device_type_lynx_indoor2) {
                    // When the user chooses Lynx Indoor models in Device list page.
                    // User can choose either Lynx Indoor or Lynx Indoor 2 cam
                    handleImageButtonClick(R.string.device_type_lynx_indoor2);
                } else if (deviceNameId == R.string.device_type_minion_cam) {
                    // When the user chooses Minion cam in Device list page.
                    handleImageButtonClick(R.string.device_type_minion_cam);
                } else if (deviceNameId == R.string.device_type_stuart_cam) {
                    // User tried to choose between Stuart and Minion when only Stuart device is chosen in the beginning.
                    showAlert(R.string.ble_device_type_not_match);
                }
                break;
        }
    }

    /** This moves user to the proper set up page based on device type and chosen cam model. */
    private void handleImageButtonClick(int deviceTypeId) {
        // Lynx Indoor and Stuart use Wi-Fi detection. Lynx Indoor 2 and Minion go to the BLE
        // detect device page. Unknown ids do nothing.
        switch (deviceTypeId) {
            case R.string.device_type_lynx_indoor:
                goToApCamSetup();
                break;
            case R.string.device_type_lynx_indoor2:
                goToBleSetup(R.string.device_type_lynx_indoor2);
                break;
            case R.string.device_type_minion_cam:
                goToBleSetup(R.string.device_type_minion_cam);
                break;
            case R.string.device_type_stuart_cam:
                goToApCamSetup();
                break;
            default:
                break;
        }
    }
};
