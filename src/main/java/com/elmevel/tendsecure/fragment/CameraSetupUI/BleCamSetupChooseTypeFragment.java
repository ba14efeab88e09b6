/*
 * Lists the supported camera models, maps a tapped row to a device-name string resource id, and
 * picks the next setup step from that id. Models with look-alike variants open
 * BleCamSetupChooseModelByInstructionFragment. BLE-capable or unmapped ids open
 * BleCamSetupDetectDeviceFragment with a "deviceTypeId" argument. Any other model binds the
 * process to Wi-Fi and starts device detection, with this fragment as the listener. Detection
 * success launches CameraSetupActivity with the reported brandKey, and failure opens the setup
 * tutorial. onSelectDevice is a second entry path, for selections coming from a pager adapter
 * listener.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renriza.mobilesdk.DeviceSetupManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CamSetupTutorialActivity;
import com.elmevel.tendsecure.activity.CameraSetupActivity;
import com.elmevel.tendsecure.adapter.BleDevicePagerAdaper;
import com.elmevel.tendsecure.adapter.CommonSettingsAdapter;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.setup.DeviceSetupHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.TendTextView;

import java.util.ArrayList;

/** Lets user select cam type from the list. */
public class BleCamSetupChooseTypeFragment extends BleCamSetupBaseFragment
        implements BleDevicePagerAdaper.OnSelectDeviceTypeListener, FragmentOnBackPressedListener,
        View.OnClickListener, AdapterView.OnItemClickListener,
        DeviceSetupManager.DeviceDetectionListener {

    /**
     * Row ids stored in each CameraSettingsModel; onItemClick switches on them to get a string
     * resource id. No row is built for OTHER or LYNX_INDOOR2, but the switch still has cases for
     * them.
     */
    private final static String CAMERA_MODEL_OTHER = "otherModel";
    private final static String CAMERA_MODEL_FLEXI = "flexi";
    private final static String CAMERA_MODEL_MINION = "minion";
    private final static String CAMERA_MODEL_LYNX_INDOOR = "lynxIndoor";
    private final static String CAMERA_MODEL_LYNX_INDOOR2 = "lynxIndoor2";
    private final static String CAMERA_MODEL_LYNX_SOLAR = "lynxSolar";
    private final static String CAMERA_MODEL_LYNX_PRO = "lynxPro";
    private final static String CAMERA_MODEL_STUART = "stuart";
    /**
     * Bundle key under which the chosen device-name id is passed to
     * BleCamSetupChooseModelByInstructionFragment, which reads it back in onCreate.
     */
    public static String SELECTED_DEVICE_NAME_ID = "selectedDeviceNameId";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_device_type, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TendTextView backBtn = (TendTextView) view.findViewById(R.id.camera_setup_back_arrow);
        backBtn.setOnClickListener(this);

        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fires on every resume, so coming back to this page from a later fragment logs the event
        // again.
        TendAmplitude.logEvent(Keys.amplitudeOnboardingSelectCameraType);
    }

    private void initViews(View view) {
        ListView cameraModels = (ListView) view.findViewById(R.id.camera_model_list);
        setCommonSettingsAdapter(cameraModels);
        // Row taps reach onItemClick, which resolves the tapped row through the adapter set just
        // above.
        cameraModels.setOnItemClickListener(this);
    }

    /**
     * Sets up the list view with list of cameras supported.
     */
    private void setCommonSettingsAdapter(ListView listView) {
        CommonSettingsAdapter commonSettingsAdapter = new CommonSettingsAdapter(getActivity(),
                getCameraCommonSettingsModel());
        commonSettingsAdapter.setRowHeightFactor(1.5);
        listView.setAdapter(commonSettingsAdapter);
    }

    /**
     * Describes each bullet list item when choosing camera model
     */
    private ArrayList<CameraSettingsModel> getCameraCommonSettingsModel() {
        // Add order is display order: Lynx Indoor, Lynx Solar, Lynx Pro, Stuart, Minion, Flexi.
        // Every row is an enabled single-line image-and-text row.
        ArrayList<CameraSettingsModel> listData = new ArrayList<CameraSettingsModel>();

        // LynxIndoor
        CameraSettingsModel lynxIndoor = new CameraSettingsModel(CAMERA_MODEL_LYNX_INDOOR);
        lynxIndoor.setType("imageAndTextSingleLine");
        lynxIndoor.setImageResourceId(R.drawable.lynx_front);
        lynxIndoor.setHeadLine(getString(R.string.device_type_lynx_indoor));
        lynxIndoor.setEnabled(true);
        listData.add(lynxIndoor);

        // Lynx Solar
        CameraSettingsModel lynxSolar = new CameraSettingsModel(CAMERA_MODEL_LYNX_SOLAR);
        lynxSolar.setType("imageAndTextSingleLine");
        lynxSolar.setImageResourceId(R.drawable.lynx_solar_right_angle);
        lynxSolar.setHeadLine(getString(R.string.device_type_lynx_solar));
        lynxSolar.setEnabled(true);
        listData.add(lynxSolar);

        // Lynx Pro
        CameraSettingsModel lynxPro = new CameraSettingsModel(CAMERA_MODEL_LYNX_PRO);
        lynxPro.setType("imageAndTextSingleLine");
        // Lynx Pro shows the same image as Lynx Solar.
        lynxPro.setImageResourceId(R.drawable.lynx_solar_right_angle);
        lynxPro.setHeadLine(getString(R.string.device_type_lynx_pro));
        lynxPro.setEnabled(true);
        listData.add(lynxPro);

        // Stuart
        CameraSettingsModel stuart = new CameraSettingsModel(CAMERA_MODEL_STUART);
        stuart.setType("imageAndTextSingleLine");
        stuart.setImageResourceId(R.drawable.stuart_front);
        stuart.setHeadLine(getString(R.string.device_type_stuart_cam));
        stuart.setEnabled(true);
        listData.add(stuart);

        // Minion
        CameraSettingsModel minion = new CameraSettingsModel(CAMERA_MODEL_MINION);
        minion.setType("imageAndTextSingleLine");
        minion.setImageResourceId(R.drawable.minion_front);
        minion.setHeadLine(getString(R.string.device_type_minion_cam));
        minion.setEnabled(true);
        listData.add(minion);


        // Flexi cam
        CameraSettingsModel flexi = new CameraSettingsModel(CAMERA_MODEL_FLEXI);
        flexi.setType("imageAndTextSingleLine");
        flexi.setImageResourceId(R.drawable.flexi_front);
        flexi.setHeadLine(getString(R.string.device_type_flexi_cam));
        flexi.setEnabled(true);
        listData.add(flexi);

        return listData;
    }

    /**
     * Flexi skips the instruction page and goes straight to detection. Every other id goes to the
     * instruction page, including Lynx Solar and Lynx Pro, which onItemClick instead sends to
     * Wi-Fi detection.
     */
    @Override
    public void onSelectDevice(int deviceNameId) {
        // Flexi cams will not have mouth instruction page.
        if (deviceNameId == R.string.device_type_flexi_cam) {
            Fragment fragment = new BleCamSetupDetectDeviceFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("deviceTypeId", deviceNameId);
            fragment.setArguments(bundle);
            moveToFragment(fragment, "detectDevice");
        } else {
            moveToChooseByInstructionPage(deviceNameId);
        }
    }

    // Saves the name id of camera type and  moves to either choose camera by mouth or model based on device type
    private void moveToChooseByInstructionPage(int deviceNameId) {
        Bundle bundle = new Bundle();
        // The receiving fragment compares this id against the device_type string resources to
        // decide which pair of model buttons to show.
        bundle.putInt(SELECTED_DEVICE_NAME_ID, deviceNameId);
        Fragment fragment = new BleCamSetupChooseModelByInstructionFragment();
        fragment.setArguments(bundle);
        // The transaction is handed to the host activity's addFragment, and failures are only
        // logged by the base class.
        moveToFragment(fragment, "chooseCameraTypeByMouth");
    }

    @Override
    public void onBackPressed() {
        // This overrides the base class's back-stack pop, so back from this page closes the whole
        // setup activity.
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_setup_back_arrow:
                // Sends the arrow through the activity's own back handling instead of calling this
                // fragment's onBackPressed directly.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null row is ignored, and so is a row whose id is null.
        CameraSettingsModel settingsModel = (CameraSettingsModel) parent.getItemAtPosition(position);
        if (settingsModel != null) {
            String itemId = settingsModel.getId();
            if (itemId == null) {
                return;
            }
            // Stays 0 for CAMERA_MODEL_OTHER or any id the switch does not list; 0 is sent on to
            // detection below.
            int deviceNameId = 0;
            switch (itemId) {
                case CAMERA_MODEL_LYNX_INDOOR:
                case CAMERA_MODEL_LYNX_INDOOR2:
                    deviceNameId = R.string.device_type_lynx_indoor;
                    break;
                case CAMERA_MODEL_LYNX_SOLAR:
                    deviceNameId = R.string.device_type_lynx_solar;
                    break;
                case CAMERA_MODEL_LYNX_PRO:
                    deviceNameId = R.string.device_type_lynx_pro;
                    break;
                case CAMERA_MODEL_STUART:
                    deviceNameId = R.string.device_type_stuart_cam;
                    break;
                case CAMERA_MODEL_MINION:
                    deviceNameId = R.string.device_type_minion_cam;
                    break;
                case CAMERA_MODEL_FLEXI:
                    deviceNameId = R.string.device_type_flexi_cam;
                    break;
                case CAMERA_MODEL_OTHER:
                    break;
            }
            // Need to choose Mouth position to determine which camera it is.
            if (deviceNameId == R.string.device_type_lynx_indoor || deviceNameId == R.string.device_type_lynx_indoor2
                    || deviceNameId == R.string.device_type_stuart_cam || deviceNameId == R.string.device_type_minion_cam) {
                // For example, tapping Stuart gives device_type_stuart_cam and opens the
                // instruction page. There the user tells the models apart by mouth shape or model
                // number.
                moveToChooseByInstructionPage(deviceNameId);
            } else {
                // For example, Flexi passes isBleSupported and opens the detect-device fragment
                // with its id. An unmapped row opens it with deviceTypeId 0.
                if (deviceNameId == 0 || isBleSupported(deviceNameId)) {
                    Fragment fragment = new BleCamSetupDetectDeviceFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("deviceTypeId", deviceNameId);
                    fragment.setArguments(bundle);
                    moveToFragment(fragment, "detectDevice");
                } else {
                    // Other cams are not BLE devices, so they won't need more instructions.
                    DeviceSetupHelper.bindProcessToWifi(getActivity());
                    // Reached from the list only by Lynx Solar and Lynx Pro. The process is bound
                    // to Wi-Fi first, and the result returns through the two detection callbacks
                    // below.
                    DeviceSetupHelper.detectDevice(getActivity(), this);
                }
            }
        }
    }

    private boolean isBleSupported(int deviceNameId) {
        // Minion and Lynx Indoor 2 are already routed to the instruction page in onItemClick, so
        // from the list only Flexi makes this true.
        return (deviceNameId == R.string.device_type_minion_cam
                || deviceNameId == R.string.device_type_flexi_cam
                || deviceNameId == R.string.device_type_lynx_indoor2);
    }

    /**
     * [===============================================================================================================================       ]
     * [====================================================== Implementations ========================================================       ]
     * [===============================================================================================================================       ]
                   */

    private void goToCameraSetupActivity(String brandKey) {
        // Skips the launch when the fragment is detached. It calls the activity's
        // startActivityForResult with request code 1, so the result goes to the activity's
        // onActivityResult, not this fragment's.
        Activity activity = getActivity();
        if (activity != null) {
            Intent cameraSetupActiviy = new Intent(activity, CameraSetupActivity.class);
            cameraSetupActiviy.putExtra("brandKey", brandKey);
            activity.startActivityForResult(cameraSetupActiviy, 1);
        }
    }

    @Override
    public void onDeviceDetectionSucceeded(String brandKey, String model) {
        // Detection reports back asynchronously, so the activity may be gone by then; the result
        // is then dropped.
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        // Move to the hardware setup activity.
        goToCameraSetupActivity(brandKey);
    }

    @Override
    public void onDeviceDetectionFailed(DeviceSetupManager.DetectionFailureReason reason) {
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        // The failure reason is not examined: any detection failure opens the tutorial screen.
        Intent intent = new Intent(getActivity(), CamSetupTutorialActivity.class);
        startActivity(intent);
    }
}
