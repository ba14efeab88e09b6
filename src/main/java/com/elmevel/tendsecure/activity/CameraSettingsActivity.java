/*
 * Shows and edits the settings of one camera, found through the "deviceAlias" intent extra; the
 * screen closes at once if no device matches. On creation the check methods copy the device's
 * current state into shared preferences and into the list header, and getCameraSettingsModel then
 * builds the rows from those preference values and from capability checks. Tapping a row opens an
 * option screen, product support, a delete dialog or highlight generation; a RESULT_OK return
 * rebuilds the rows. Name edits are sent on Done or in onPause and announced with an EventBus
 * event, and a logout event closes the screen.
 */
package com.elmevel.tendsecure.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.AccessGrant;
import com.renriza.mobilesdk.BattLvNotificationSettings;
import com.renriza.mobilesdk.CamSettings;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceSettings;
import com.renriza.mobilesdk.DeviceStatus;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FirmwareInfo;
import com.renriza.mobilesdk.FirmwareUpgradeAvailable;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MicSettings;
import com.renriza.mobilesdk.PowerSettings;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.UsersManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.CameraSettingsAdapter;
import com.elmevel.tendsecure.events.ASOnCameraSettingChangeEvent;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.fragment.CameraSettingsUi.TimezoneFragment;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.util.DeviceSettingsHelper;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.theme.H2TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as three listeners at once: list row taps, action-bar and firmware button clicks, and the
 * delete callbacks that DevicesManager delivers after deleteCamera.
 */
public class CameraSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, DevicesManager.DeviceDeleteListener {

    private static final String TAG = "CameraSettingsActivity";
    /**
     * Each SETTINGS_ value is stored as a row's model id in getCameraSettingsModel and matched in
     * the onItemClick switch. Rows whose id has no case there, such as the switch and slider rows,
     * do nothing in onItemClick when tapped.
     */
    private static final String SETTINGS_SPEAKER_VOLUME = "speaker_volume";
    private static final String SETTINGS_HIGHLIGHTS = "highlights";
    private static final String SETTINGS_BATTERY_LEVEL_NOTIFICATIONS = "battery_level_notifications";
    private static final String SETTINGS_LIVE_TIMESTAMP = "live_timestamp";
    private static final String SETTINGS_RECORDING_TIMESTAMP = "recording_timestamp";
    private static final String SETTINGS_MOTION_DETECTION = "motion_detection";
    private static final String SETTINGS_AUDIO_ALERTS = "audio_alerts";
    private static final String SETTINGS_SHARING = "sharingSettings";
    private static final String SETTINGS_ROTATION = "rotation";
    private static final String SETTINGS_NIGHT_VISION = "night_vision";
    private static final String SETTINGS_TIMEZONE = "timezone";
    private static final String SETTINGS_PRODUCT_SUPPORT = "product_support";
    private static final String SETTINGS_DELETE_CAMERA = "delete_camera";


    /**
     * Bound by ButterKnife.bind in onCreate; initViews still checks it for null before building
     * the list.
     */
    @BindView(R.id.camera_settings_list)
    ListView _listView;

    /**
     * Assigned only in addHeader when canUpdateFirmware is true, and checkFirmwareVersion touches
     * it only after the same check passes.
     */
    private Button mUpdateFirmwareBtn;
    private EditText mCamNameEditText;
    private CameraSettingsAdapter mSettingsAdapter;
    private TextView mFirmwareVersionStatus;
    private Device mDevice;
    /**
     * Name last sent or read from the device; both save paths compare the edited text against it
     * so an unchanged name is not sent again.
     */
    private String mCameraDisplayName;

    /**
     * Only the Done action saves, through the validating updateCameraName(String); other actions
     * return false so the default editor handling still runs.
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateCameraName(mCamNameEditText.getText().toString().trim());
                handled = true;
            }
            return handled;
        }
    };

    /**
     * The early return after finish skips initViews, so no later setup step runs with a null
     * mDevice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_settings);
        ButterKnife.bind(this);

        initActionBar();

        if (getPassedExtras() == null) {
            finish();
            return;
        }

        initViews();

        TendAmplitude.logEvent(Keys.amplitudeCameraSettings);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The registration is guarded because onResume runs every time the screen comes back, and
        // EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Rebuilds the rows on each resume so labels written to preferences while another screen
        // was open are shown.
        notifyAdapter();
    }

    /**
     * Undoes the registration made in onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Saves a typed but unconfirmed name before leaving, so the edit is not lost when the user
     * never pressed Done.
     */
    @Override
    protected void onPause() {
        updateCameraName();
        super.onPause();
    }

    /**
     * Quiet variant used from onPause: no toast and no keyboard handling, and it skips empty or
     * unchanged names. The null check covers the case where addHeader never ran.
     */
    private void updateCameraName() {
        if (mCamNameEditText == null)
            return;

        String camName = mCamNameEditText.getText().toString().trim();
        if (!Utils.isEqual(camName, mCameraDisplayName) && !camName.isEmpty()) {
            DeviceUpdateUtil.SHARED_INSTANCE.updateCameraName(mDevice, camName);
            mCameraDisplayName = camName;
            EventBus.getDefault().post(new ASOnCameraSettingChangeEvent());

        }
    }


    /**
     * Stores the looked-up device in mDevice as a side effect. It returns null when there are no
     * extras, when DevicesManager has no instance, or when the alias lookup gives null, and
     * onCreate treats any of these as failure.
     */
    private Device getPassedExtras() {
        Bundle args = getIntent().getExtras();
        if (args == null)
            return null;

        String alias = args.getString("deviceAlias");
        if (DevicesManager.getInstance() == null)
            return null;

        mDevice = DevicesManager.getInstance().getDeviceByAlias(alias);
        return mDevice;
    }

    /**
     * The title and back arrow come from the custom view that Utils.setActionbarSettings installs.
     * The arrow is routed to onClick, which finishes the screen.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Utils.setActionbarSettings(actionBar);
            View customView = actionBar.getCustomView();

            TextView tv = (TextView) customView.findViewById(R.id.custom_action_bar_title);
            tv.setText(getString(R.string.camera_settings_title));

            TextView closeIcon = (TextView) customView.findViewById(R.id.actionbar_back_arrow);
            closeIcon.setOnClickListener(this);
        }
    }

    /**
     * Order matters here. addHeader must run first because checkDisplayName and
     * checkFirmwareVersion write into header views created there. getInitialSettings must run
     * before setAdapter because the rows read the preference values that the check methods write.
     */
    private void initViews() {
        if (_listView != null) {
            addHeader(_listView);
            _listView.setOnItemClickListener(this);
            getInitialSettings(mDevice);
            setAdapter(_listView);

            /** Blank footer after the last item **/
            _listView.addFooterView(new View(CameraSettingsActivity.this), null, true);
        }
    }

    /**
     * The firmware section is looked up with the activity's findViewById, not in the freshly
     * inflated header, so it may be null; both visibility changes are guarded.
     */
    private void addHeader(ListView listView) {

        View header = getLayoutInflater().inflate(R.layout.camera_settings_list_header, null);
        View updateFWLayout = findViewById(R.id.firmware_update_settings);

        if (DeviceSettingsHelper.canUpdateFirmware(mDevice)) {
            if (updateFWLayout != null)
                updateFWLayout.setVisibility(View.VISIBLE);

            // The button and status text are bound and wired only for devices that allow firmware
            // updates; otherwise both fields stay null.
            mUpdateFirmwareBtn = (Button) header.findViewById(R.id.update_firmware_btn);
            mFirmwareVersionStatus = (TextView) header.findViewById(R.id.firmware_version_text);
            mUpdateFirmwareBtn.setOnClickListener(this);
        } else {
            if (updateFWLayout != null)
                updateFWLayout.setVisibility(View.GONE);
        }

        H2TextView cameraDnTitleTextView = (H2TextView) header.findViewById(R.id.camera_display_name_text_view);
        mCamNameEditText = (EditText) header.findViewById(R.id.camera_display_name_text);

        if (DeviceSettingsHelper.canUpdateDisplayName(mDevice)) {
            cameraDnTitleTextView.setVisibility(View.VISIBLE);
            mCamNameEditText.setVisibility(View.VISIBLE);

            // mCameraDisplayName is normally still null at this point. checkDisplayName fills in
            // the real name afterwards through getInitialSettings.
            mCamNameEditText.setText(mCameraDisplayName);
            mCamNameEditText.setOnEditorActionListener(mEditorActionListener);
        } else {
            cameraDnTitleTextView.setVisibility(View.GONE);
            mCamNameEditText.setVisibility(View.GONE);
        }

        listView.addHeaderView(header);
    }

    /**
     * Copies the device's state into shared preferences and header views. A null device is skipped
     * entirely.
     */
    private void getInitialSettings(Device device) {
        if (device != null) {
            checkMotionDetection(device);
            checkFirmwareVersion(device);
            checkDisplayName(device);
            checkCameraSettings(device);
            checkAudioAlerts(device);
            checkTimezone(device);
        }
    }

    /**
     * The Done-key path. It validates with toasts, hides the keyboard, sends the name, then
     * updates the cached name so the later onPause check sees no change and does not send it
     * again.
     */
    private void updateCameraName(String camName) {
        if (isValidInput(camName)) {
            Utils.hideKeyboard(CameraSettingsActivity.this, mCamNameEditText);
            DeviceUpdateUtil.SHARED_INSTANCE.updateCameraName(mDevice, camName);
            mCameraDisplayName = camName;
            EventBus.getDefault().post(new ASOnCameraSettingChangeEvent());

        }
    }

    /**
     * For example, with a current name of "Porch", entering "Porch" shows the same-name toast and
     * nothing is sent; entering an empty string shows the empty-name toast.
     */
    private boolean isValidInput(String camName) {
        if (Utils.isEmpty(camName)) {
            makeToastMsg(R.string.error_camera_name_cannot_be_empty);
            return false;
        }
        if (Utils.isEqual(camName, mCameraDisplayName)) {
            makeToastMsg(R.string.error_camera_name_cannot_be_same);
            return false;
        }
        return true;
    }

    private void makeToastMsg(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * The adapter receives the device along with the rows, which notifyAdapter later replaces
     * through updateItems.
     */
    private void setAdapter(ListView listView) {
        mSettingsAdapter = new CameraSettingsAdapter(this, mDevice, getCameraSettingsModel());
        listView.setAdapter(mSettingsAdapter);
    }

    /**
     * Builds rows in a fixed order, each added only when DeviceSettingsHelper reports the
     * capability. Most descriptions and switch positions come from preference values written by
     * the check methods.
     */
    private ArrayList<CameraSettingsModel> getCameraSettingsModel() {
        ArrayList<CameraSettingsModel> cameraSettingsModels = new ArrayList<>();
        cameraSettingsModels.clear();

        if (DeviceSettingsHelper.hasSpeakVolume(mDevice)) {
            String model = SETTINGS_SPEAKER_VOLUME;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.speaker_volume));
            settingsModel.setType("slider");
            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasPetHighlights(mDevice)) {
            String model = SETTINGS_HIGHLIGHTS;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.high_lights_txt));
            settingsModel.setType("text");
            settingsModel.setDescription(getString(R.string.generate_highlights));
            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasBatteryLevelNotification(mDevice)) {
            String model = SETTINGS_BATTERY_LEVEL_NOTIFICATIONS;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setType("switch");
            // The switch starts off unless every level of the settings chain exists and push
            // notifications are enabled.
            if (mDevice.getSettings() != null && mDevice.getSettings().getPowerSettings() != null && mDevice.getSettings()
                    .getPowerSettings().getBattLvNotificationSettings() != null &&
                    mDevice.getSettings().getPowerSettings().getBattLvNotificationSettings().isPushNotificationEnabled
                    ()) {
                settingsModel.setDefaultSwitchPosition(true);
            }

            // Missing PowerSettings and battery notification objects are created so the toggle can
            // be stored, but a null DeviceSettings aborts without any change. The whole device
            // settings object is then sent through updateDeviceSettings.
            settingsModel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                DeviceSettings deviceSettings = mDevice.getSettings();
                if (deviceSettings == null) return;
                PowerSettings powerSettings = deviceSettings.getPowerSettings();
                if (powerSettings == null) {
                    powerSettings = new PowerSettings();
                    deviceSettings.setPowerSettings(powerSettings);
                }

                BattLvNotificationSettings battLvNotificationSettings = powerSettings.getBattLvNotificationSettings();
                if (battLvNotificationSettings == null) {
                    battLvNotificationSettings = new BattLvNotificationSettings();
                    powerSettings.setBattLvNotificationSettings(battLvNotificationSettings);
                }

                battLvNotificationSettings.setPushNotificationEnabled(isChecked);
                DeviceUpdateUtil.SHARED_INSTANCE.updateDeviceSettings(mDevice);
            });

            settingsModel.setHeadLine(getString(R.string.battery_level_notifications));
            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasLiveTimeStamp(mDevice)) {
            String model = SETTINGS_LIVE_TIMESTAMP;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.live_timestamp_txt));
            // Reads the value that checkCameraSettings stored from the device's camera settings
            // during creation.
            settingsModel.setDefaultSwitchPosition(SharedPrefsHelper.getLiveTimestampStatus(this));
            settingsModel.setType("switch");

            // Updates the device and mirrors the value into preferences so the next rebuild shows
            // the same position. If camera settings are missing, neither is changed.
            settingsModel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                DeviceSettings deviceSettings = mDevice.getSettings();
                if (deviceSettings == null) return;

                CamSettings camSettings = deviceSettings.getCamSettings();
                if (camSettings == null) return;
                camSettings.setBurnInTimestampLive(isChecked);
                DeviceUpdateUtil.SHARED_INSTANCE.updateDeviceSettings(mDevice);
                SharedPrefsHelper.setLiveTimestampStatus(CameraSettingsActivity.this, isChecked);
            });

            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasRecordingTimeStamp(mDevice)) {
            String model = SETTINGS_RECORDING_TIMESTAMP;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.recording_timestamp_txt));
            settingsModel.setDefaultSwitchPosition(SharedPrefsHelper.getRecordingTimestampStatus(this));
            settingsModel.setType("switch");

            settingsModel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                DeviceSettings deviceSettings = mDevice.getSettings();
                if (deviceSettings == null) return;

                CamSettings camSettings = deviceSettings.getCamSettings();
                if (camSettings == null) return;
                camSettings.setBurnInTimestampRecording(isChecked);
                DeviceUpdateUtil.SHARED_INSTANCE.updateDeviceSettings(mDevice);
                SharedPrefsHelper.setRecordingTimestampStatus(CameraSettingsActivity.this, isChecked);
            });

            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasMotionDetection(mDevice)) {
            String model = SETTINGS_MOTION_DETECTION;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.motion_detection_text));
            settingsModel.setType("text");
            // The enabled or disabled label written by checkMotionDetection.
            settingsModel.setDescription(SharedPrefsHelper.getMotionDetectionMode(this));
            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasSharing(mDevice)) {
            String model = SETTINGS_SHARING;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.sharing));
            settingsModel.setType("text");
            // Computed live from access grants and the friends list, not from preferences.
            settingsModel.setDescription(getSharedUsersString());
            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasMicEvents(mDevice)) {
            String model = SETTINGS_AUDIO_ALERTS;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.audio_alerts));
            settingsModel.setDescription(SharedPrefsHelper.getAudioAlertMode(this));
            settingsModel.setType("text");
            cameraSettingsModels.add(settingsModel);
        }


        if (DeviceSettingsHelper.hasIr(mDevice)) {
            String model = SETTINGS_NIGHT_VISION;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.night_vision));
            settingsModel.setDescription(SharedPrefsHelper.getNightVisionMode(this));
            settingsModel.setType("text");
            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasRotation(mDevice)) {
            String model = SETTINGS_ROTATION;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.rotation));
            settingsModel.setDescription(SharedPrefsHelper.getRotationMode(this));
            settingsModel.setType("text");
            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasTimeZone(mDevice)) {
            String model = SETTINGS_TIMEZONE;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.time_zone));
            TimezoneFragment tf = new TimezoneFragment();
            // A TimezoneFragment is created only to turn the stored timezone id into its display
            // name.
            settingsModel.setDescription(tf.getTimeZoneDisplayName(SharedPrefsHelper.getTimezoneId(this)));
            settingsModel.setType("text");
            cameraSettingsModels.add(settingsModel);
        }

        if (DeviceSettingsHelper.hasProductSupport(mDevice)) {
            String modelName = DeviceSettingsHelper.getDeviceModel(mDevice);
            // Falls back to the unknown-model label when the helper cannot name the model.
            if (modelName == null)
                modelName = getString(R.string.unkwon_model);

            String model = SETTINGS_PRODUCT_SUPPORT;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.product_support));
            settingsModel.setDescription(modelName);
            settingsModel.setType("text");
            cameraSettingsModels.add(settingsModel);
        }

        // For the user's own camera, the delete row appears only when a status is present and
        // reports offline; a null status hides it. A camera shared by others always gets the row.
        if (mDevice.isMyDevice()) {
            DeviceStatus status = mDevice.getStatus();
            if (status != null && !status.isOnline()) {
                String model = SETTINGS_DELETE_CAMERA;
                CameraSettingsModel settingsModel = new CameraSettingsModel(model);
                settingsModel.setHeadLine(getString(R.string.delete_camera));
                settingsModel.setDescription(getString(R.string.delete_camera_info));
                settingsModel.setType("text");
                cameraSettingsModels.add(settingsModel);
            }
        } else {
            String model = SETTINGS_DELETE_CAMERA;
            CameraSettingsModel settingsModel = new CameraSettingsModel(model);
            settingsModel.setHeadLine(getString(R.string.delete_camera));
            settingsModel.setDescription(getString(R.string.delete_camera_info));
            settingsModel.setType("text");
            cameraSettingsModels.add(settingsModel);
        }

        return cameraSettingsModels;
    }

    /**
     * Returns friend aliases that hold an ACTIVE grant on this device, sorted and joined with ",
     * ". It returns an empty string when the device, grants or friends are missing, or when any
     * exception occurs, such as a missing current user.
     */
    private String getSharedUsersString() {
        String userNamesStr = "";
        try {
            Device device = DevicesManager.getInstance().getDeviceByAlias(mDevice.getDeviceAlias());
            if (device == null) return userNamesStr;

            List<AccessGrant> accessGrants = AccessControlManager.getInstance().getAccessGrantList();
            if (accessGrants == null) return userNamesStr;

            List<RenrizaUser> friendsList = FriendsManager.getInstance().getFriends();
            if (friendsList == null || friendsList.size() == 0) return userNamesStr;

            Set<String> ownersUserIdsSet = new HashSet<>();
            // Seeding the set with the current user's id skips the user's own grant. Because add
            // returns false for repeats, each user is listed at most once.
            ownersUserIdsSet.add(UsersManager.getInstance().getCurrentUser().getUserId());
            List<String> sharedUsers = new ArrayList<>();

            for (AccessGrant ag : accessGrants) {
                if (ag.getDeviceId() == null) continue;

                // Device ids are compared ignoring case, and grants without a device id are
                // skipped.
                if (ag.getDeviceId().equalsIgnoreCase(device.getDeviceId()) && ag.getStatus() == AccessGrant.Status
                        .ACTIVE) {
                    String user = ag.getUserId();
                    if (user == null) continue;

                    if (!ownersUserIdsSet.add(user))
                        continue;

                    for (RenrizaUser su : friendsList) {
                        if (user.equals(su.getUserId())) {
                            sharedUsers.add(su.getAlias());
                        }
                    }
                }
            }

            // Sorts in natural String order, which is case-sensitive. For example, grants for
            // friends aliased "Zoe" and "Amy" give "Amy, Zoe".
            Collections.sort(sharedUsers);
            userNamesStr = TextUtils.join(", ", sharedUsers);
        } catch (Exception e) {
            userNamesStr = "";
        }

        return userNamesStr;
    }

    /**
     * The header and footer were added with null data, so tapping them gives a null model and
     * nothing happens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CameraSettingsModel model = (CameraSettingsModel) parent.getItemAtPosition(position);
        Bundle args = new Bundle();
        if (model != null) {
            String alias = mDevice.getDeviceAlias();
            String deviceId = mDevice.getDeviceId();
            String type = model.getId();
            if (type == null) return;

            args.putString("deviceAlias", alias);
            args.putString("deviceId", deviceId);

            // Option rows pass their own mode number to CameraSettingsOptionActivity. The other
            // cases ignore the prepared bundle.
            switch (type) {
                case SETTINGS_MOTION_DETECTION:
                    args.putInt("mode", 5);
                    startCameraSettingsOptionActivity(args);
                    break;
                case SETTINGS_AUDIO_ALERTS:
                    args.putInt("mode", 4);
                    startCameraSettingsOptionActivity(args);
                    break;
                case SETTINGS_SHARING:
                    args.putInt("mode", 6);
                    startCameraSettingsOptionActivity(args);
                    break;
                case SETTINGS_NIGHT_VISION:
                    args.putInt("mode", 1);
                    startCameraSettingsOptionActivity(args);
                    break;
                case SETTINGS_ROTATION:
                    args.putInt("mode", 3);
                    startCameraSettingsOptionActivity(args);
                    break;
                case SETTINGS_TIMEZONE:
                    args.putInt("mode", 2);
                    startCameraSettingsOptionActivity(args);
                    break;
                case SETTINGS_PRODUCT_SUPPORT:
                    showProductSupport();
                    break;
                case SETTINGS_DELETE_CAMERA:
                    showDeleteWarningDialog();
                    break;
                case SETTINGS_HIGHLIGHTS:
                    startNewActivity(PetHighlightGenerateActivity.class, alias);
                    break;
            }
        }
    }

    /**
     * The bundle is nested under the single "CAMERA_OPTION" extra. Request code 1 is shared by
     * every screen launched here, and onActivityResult looks only at the result code.
     */
    private void startCameraSettingsOptionActivity(Bundle args) {
        Intent intent = new Intent(this, CameraSettingsOptionActivity.class);
        intent.putExtra("CAMERA_OPTION", args);
        startActivityForResult(intent, 1);
    }

    /**
     * An exception, for example from a device without hardware info, is caught and printed, so the
     * tap then does nothing.
     */
    private void showProductSupport() {
        try {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("bundleKey", 2);
            intent.putExtra("modelName", mDevice.getHardware().getModel());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touch. Only the positive button deletes;
     * the negative button has no listener and just closes the dialog.
     */
    private void showDeleteWarningDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.warning_delete_device).setMessage(R.string
                .delete_camera_confirmation).setCancelable(false).setPositiveButton(getString(R.string
                .delete_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteCamera(mDevice.getDeviceId());
            }
        }).setNegativeButton(getString(R.string.cancel_txt), null).show();
    }

    /**
     * Ignores a null or empty id. The outcome arrives asynchronously through
     * onDeviceDeleteSucceeded or onDeviceDeleteFailed, because this activity is passed as the
     * listener.
     */
    private void deleteCamera(String deviceId) {
        if (deviceId == null || deviceId.isEmpty())
            return;

        DevicesManager.getInstance().deleteDevice(deviceId, CameraSettingsActivity.this);
    }

    /**
     * Generic launcher that passes only the alias, using the shared request code 1.
     */
    private void startNewActivity(Class startActivity, String deviceAlias) {
        Intent intent = new Intent(CameraSettingsActivity.this, startActivity);
        intent.putExtra("deviceAlias", deviceAlias);
        startActivityForResult(intent, 1);
    }

    /**
     * RESULT_OK from any launched screen rebuilds the rows. FINISH_FW_UPGRADING closes this screen
     * as well, and other result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            notifyAdapter();
        } else if (resultCode == FirmwareUpdateActivity.FINISH_FW_UPGRADING) {
            finish();
        }
    }

    /**
     * Replaces the whole row list instead of patching single rows. It depends on setAdapter having
     * already created mSettingsAdapter.
     */
    private void notifyAdapter() {
        mSettingsAdapter.updateItems(getCameraSettingsModel());
        mSettingsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_arrow:
                finish();
                break;
            case R.id.update_firmware_btn:
                startFwUpdateActivity();
                break;
        }
    }

    private void startFwUpdateActivity() {
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        intent.putExtra("deviceAlias", mDevice.getDeviceAlias());
        startActivityForResult(intent, 1);
    }

    /**
     * Turns the event-recording flag into a localized enabled or disabled label. That label is
     * later read back as the motion detection row description.
     */
    private void checkMotionDetection(Device device) {
        if (DeviceSettingsHelper.hasMotionDetection(device)) {
            boolean isMotionEnabled = DeviceUpdateUtil.SHARED_INSTANCE.isEventRecordingEnabled(device);
            if (isMotionEnabled) {
                SharedPrefsHelper.setMotionDetectionMode(this, getString(R.string.option_enabled_mode));
            } else {
                SharedPrefsHelper.setMotionDetectionMode(this, getString(R.string.option_disabled_mode));
            }
        }
    }

    /**
     * When settings or mic settings are missing, it returns without writing, so the previously
     * stored label stays in place.
     */
    private void checkAudioAlerts(Device device) {
        if (DeviceSettingsHelper.hasMicEvents(device)) {
            DeviceSettings deviceSettings = device.getSettings();
            if (deviceSettings == null) return;
            MicSettings micSettings = deviceSettings.getMicSettings();
            if (micSettings == null) return;

            if (micSettings.isEventsEnabled()) {
                SharedPrefsHelper.setAudioAlertMode(this, getString(R.string.option_enabled_mode));
            } else {
                SharedPrefsHelper.setAudioAlertMode(this, getString(R.string.option_disabled_mode));
            }
        }
    }

    /**
     * The stored id is read back through getTimezoneId when the timezone row is built.
     */
    private void checkTimezone(Device device) {
        if (DeviceSettingsHelper.hasTimeZone(device)) {
            SharedPrefsHelper.setTimeZoneId(this, device.getSettings().getTimezone());
        }
    }

    /**
     * Runs after addHeader, so the edit text exists. It sets both the cached name and the visible
     * text.
     */
    private void checkDisplayName(Device device) {
        if (DeviceSettingsHelper.canUpdateDisplayName(device)) {
            mCameraDisplayName = device.getSettings().getDisplayName();
            mCamNameEditText.setText(mCameraDisplayName);
        }
    }

    /**
     * Four independent blocks store labels or flags for night vision, rotation and both
     * timestamps. An enum value with no matching case, or missing settings, leaves the earlier
     * preference untouched.
     */
    private void checkCameraSettings(Device device) {
        if (DeviceSettingsHelper.hasIr(device)) {
            DeviceSettings deviceSettings = device.getSettings();
            if (deviceSettings != null) {
                CamSettings camSettings = deviceSettings.getCamSettings();
                if (camSettings != null) {
                    Device.IRMode irMode = camSettings.getIrMode();
                    if (irMode != null) {
                        switch (irMode) {
                            case OFF:
                                SharedPrefsHelper.setNightVisionMode(this, getString(R.string.mode_off_txt));
                                break;
                            case ON:
                                SharedPrefsHelper.setNightVisionMode(this, getString(R.string.mode_on_txt));
                                break;
                            case AUTO:
                                SharedPrefsHelper.setNightVisionMode(this, getString(R.string.night_vision_auto));
                                break;
                        }
                    }
                }
            }
        }

        if (DeviceSettingsHelper.hasRotation(device)) {
            DeviceSettings deviceSettings = device.getSettings();
            if (deviceSettings != null) {
                CamSettings camSettings = deviceSettings.getCamSettings();
                if (camSettings != null) {
                    Device.Rotation rotation = camSettings.getRotation();
                    if (rotation != null) {
                        switch (rotation) {
                            case REGULAR:
                                SharedPrefsHelper.setRotationMode(this, getString(R.string.rotation_regular));
                                break;
                            case UPSIDE_DOWN:
                                SharedPrefsHelper.setRotationMode(this, getString(R.string.rotation_flip));
                                break;
                        }
                    }
                }
            }
        }

        // These booleans become the default positions of the two timestamp switches.
        if (DeviceSettingsHelper.hasLiveTimeStamp(device)) {
            DeviceSettings deviceSettings = device.getSettings();
            if (deviceSettings != null) {
                CamSettings camSettings = deviceSettings.getCamSettings();
                if (camSettings != null) {
                    SharedPrefsHelper.setLiveTimestampStatus(CameraSettingsActivity.this, camSettings.getBurnInTimestampLive());
                }
            }
        }

        if (DeviceSettingsHelper.hasRecordingTimeStamp(device)) {
            DeviceSettings deviceSettings = device.getSettings();
            if (deviceSettings != null) {
                CamSettings camSettings = deviceSettings.getCamSettings();
                if (camSettings != null) {
                    SharedPrefsHelper.setRecordingTimestampStatus(CameraSettingsActivity.this, camSettings.getBurnInTimestampRecording());
                }
            }
        }
    }


    /**
     * The button is only ever made visible here, never hidden. For example, with a current version
     * "1.2" and an available "1.3", the button shows and the out-of-date text is formatted with
     * both versions. If the available version is null or equal to the current one, only the
     * current version is shown.
     */
    private void checkFirmwareVersion(Device device) {
        if (!DeviceSettingsHelper.canUpdateFirmware(device)) {
            findViewById(R.id.firmware_update_settings).setVisibility(View.GONE);
            return;
        }

        if (device.getHardware() != null && device.getHardware().getFirmwareInfo() != null) {
            FirmwareInfo fw = device.getHardware().getFirmwareInfo();
            String currentVersion = fw.getCurrentVersion();
            FirmwareUpgradeAvailable fwAvailable = fw.getUpgradeAvailable();
            if (fwAvailable != null && fwAvailable.getVersion() != null && !fwAvailable.getVersion().equals
                    (currentVersion)) {
                String newestVersion = fwAvailable.getVersion();
                mUpdateFirmwareBtn.setVisibility(View.VISIBLE);

                String msg = String.format(getString(R.string.warning_firmware_out_of_date), currentVersion,
                        newestVersion);
                mFirmwareVersionStatus.setText(msg);
            } else {
                String msg = String.format(getString(R.string.firmware_update_text), currentVersion);
                mFirmwareVersionStatus.setText(msg);
            }
        } else {
            // Shown when hardware or firmware info is missing.
            mFirmwareVersionStatus.setText(getString(R.string.unknown_fw_version));
        }
    }

    /**
     * The deleted alias is returned in the result intent when it is known; otherwise the intent is
     * null and only the result code is sent back.
     */
    @Override
    public void onDeviceDeleteSucceeded(Device device) {
        LogUtils.println(TAG, " Device successfully deleted");
        Intent intent = null;
        String deviceAlias;
        if (device != null && (deviceAlias = device.getDeviceAlias()) != null && !deviceAlias.isEmpty()) {
            intent = new Intent();
            intent.putExtra("deviceAlias", deviceAlias);
        }
        setResult(MainActivity.ACTIVITY_RESULT_CODE_DEVICE_DELETED_SUCCESS, intent);
        finish();
    }

    /**
     * The screen stays open after a failed delete, so the user can try again.
     */
    @Override
    public void onDeviceDeleteFailed(int i, ErrorResponse errorResponse) {
        LogUtils.println(TAG, " Device delete failed");
        Toast.makeText(this, getString(R.string.error_device_delete_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Subscribed only while registered between onResume and onDestroy. It closes this screen once
     * logout finishes.
     */
    @Subscribe
    public void onEvent(OnLogOutFinishedEvent event) {
        finish();
    }
}
