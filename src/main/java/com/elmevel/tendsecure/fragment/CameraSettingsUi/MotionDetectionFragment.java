/*
 * Shows and edits the motion-detection settings of one camera, chosen by the device id or alias
 * passed in the fragment arguments. onCreate resolves the device and requests its scheduler list.
 * onCreateView builds the settings rows from what the device supports and starts filling the
 * push-notification rows. These are either one plain switch or a headline, one switch per face
 * identity and a trailing basic-motion switch. Each change is written to the device through
 * DeviceUpdateUtil and to SharedPrefsHelper, then the rows are rebuilt from those sources by
 * notifyAdapterUpdatedModel. Scheduler callbacks store the schedule description in preferences,
 * refresh the list and close the schedule dialog.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renriza.mobilesdk.CamSettings;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.FaceIdentity;
import com.renriza.mobilesdk.FaceIdentityNotification;
import com.renriza.mobilesdk.FacesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Scheduler;
import com.renriza.mobilesdk.SchedulersApiListener;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.FaceRecognitionActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.CommonSettingsAdapter;
import com.elmevel.tendsecure.adapter.NotificationSettingsAdapter;
import com.elmevel.tendsecure.dialog.SchedulerCfgDialog;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.model.NotificationSettingsModel;
import com.elmevel.tendsecure.util.DeviceSettingsHelper;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.TendSchedulersManager;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements SchedulersApiListener because the TendSchedulersManager is created with this fragment
 * as its listener, so scheduler list, add, update and delete results come back through the
 * callbacks at the end of the class.
 */
public class MotionDetectionFragment extends Fragment implements SchedulersApiListener {
    private static final String TAG = "MotionDetectionFragment";

    /**
     * Row ids passed to CameraSettingsModel; the list click handler compares against the schedule
     * id to decide whether to open the scheduler dialog.
     */
    private static final String MODEL_ID_MOTION_DETECTION = "motionDetectionSettings";
    private static final String MODEL_ID_PUSH_NOTIFICATION = "pushNotificationSettings";
    private static final String MODEL_ID_PUSH_NOTIFICATION_SCHEDULE = "pushNotificationScheduleSettings";
    private static final String MODEL_ID_SENSITIVITY = "sensitivitySettings";
    private ListView _listView;
    private CommonSettingsAdapter _commonSettingsAdapter;
    /**
     * Cleared and refilled in place by getCommonSettingsModels, so the same list instance is
     * handed to the adapter on every rebuild.
     */
    private ArrayList<CameraSettingsModel> _optionModels = new ArrayList<>();
    private NotificationSettingsAdapter _notificationSettingsAdapter;
    /**
     * Created in onCreateView and given to the notification adapter; later code adds, clears and
     * edits this same list and then notifies the adapter instead of replacing it.
     */
    private ArrayList<NotificationSettingsModel> _notificationModels;
    private SchedulerCfgDialog _schedulerCfgDialog;
    private Device _device;
    private TendSchedulersManager _schedulersManager;
    /**
     * Only the release of the thumb acts, so a drag sends one device update rather than one per
     * step; the slider is 0-based and the device level 1-based, so progress 2 is sent as level 3.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            DeviceUpdateUtil.SHARED_INSTANCE.updateMotionSensitivityLevel(_device, seekBar.getProgress() + 1);
            // Rebuilds all rows from the device settings and preferences so the slider position
            // and its description are read again.
            notifyAdapterUpdatedModel();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
    };


    /**
     * Id of the identity that groups unknown faces; it gets no switch row and no image download.
     */
    private static final String UNKNOWN_FACES_ID = "-1";
    private TextView _rightIconView;
    /**
     * Set from the arguments; when true the facial recognition action bar icon is not shown and
     * the face rows are disabled.
     */
    boolean isBipaRestricted = false;
    boolean hasFDFRFeature = false;
    int faceLibCount = 0;
    private TextView faceMessage;

    /**
     * Looks the device up by id first and by alias only when no id was passed; with neither,
     * _device stays null and the capability checks below receive null. Nothing is read when there
     * are no arguments or no DevicesManager instance.
     */
    public void getPassedArguments() {
        Bundle bundle = getArguments();
        if (bundle != null && DevicesManager.getInstance() != null) {
            String deviceId = bundle.getString("deviceId");
            String alias = bundle.getString("deviceAlias");
            isBipaRestricted = bundle.getBoolean("isBipaRestricted", false);
            faceLibCount = bundle.getInt("faceLibCount", 0);
            if (deviceId != null) {
                _device = DevicesManager.getInstance().getDeviceById(deviceId);
            } else if (null != alias) {
                _device = DevicesManager.getInstance().getDeviceByAlias(alias);
            }
            hasFDFRFeature = hasFDFRCameraModel(_device);
            // Starts the scheduler list request from onCreate, before the view exists; the result
            // arrives later through onSchedulerListReceived.
            initDeviceSchedulerAPI();
        }
    }

    private boolean hasFDFRCameraModel(Device device) {
        return DeviceSettingsHelper.hasCamFdCloudFr(device);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so _device and the flags are set before onCreateView builds rows from them.
        getPassedArguments();
        TendAmplitude.logEvent(Keys.amplitudeMotionDetectionSettings);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redone on every resume because the custom action bar view belongs to the activity and
        // may have been changed by another screen meanwhile.
        initActionBar();
    }

    @Override
    public void onDestroy() {
        // Hides the activity's shared right icon again so it does not remain on screens shown
        // after this fragment.
        if (null != _rightIconView)
            _rightIconView.setVisibility(View.INVISIBLE);
        super.onDestroy();
    }

    /**
     * The right icon is shown only when the user is not restricted and the device has cloud face
     * recognition; tapping it opens the face library for this device. Expects the action bar to
     * have a custom view containing actionbar_right_text.
     */
    private void initActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                View view = activity.getSupportActionBar().getCustomView();
                if (!isBipaRestricted && DeviceSettingsHelper.hasCamFdCloudFr(_device)) {
                    _rightIconView = view.findViewById(R.id.actionbar_right_text);
                    _rightIconView.setVisibility(View.VISIBLE);
                    _rightIconView.setText(R.string.icon_facial_recognition);
                    _rightIconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            forwardToLibrary();
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the manager once and reuses it; the list is requested only for an online device, so
     * for an offline one the schedule description is never refreshed from the server here.
     */
    private void initDeviceSchedulerAPI() {
        if (_device != null) {
            if (_schedulersManager == null) {
                _schedulersManager = new TendSchedulersManager("Tend", "0", this);
            }
            if (_device != null && _device.getStatus().isOnline() && _schedulersManager != null) {
                _schedulersManager.retrieveSchedulerList("CAMERA_STEEING_REQ_ID", _device.getDeviceId());
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_motion_detection, container, false);
        _listView = view.findViewById(R.id.listView);
        faceMessage = view.findViewById(R.id.mFace_available);
        // Only the notification schedule row reacts to taps; the bounds check ignores positions
        // outside the current model list.
        _listView.setOnItemClickListener((parent, view1, position, id) -> {
            if (_optionModels != null && position >= 0 && position < _optionModels.size()) {
                String modelId = _optionModels.get(position).getId();
                if (modelId != null && MODEL_ID_PUSH_NOTIFICATION_SCHEDULE.equals(modelId)) {
                    showSchedulerDialog();
                }
            }
        });

        // The notification adapter must exist before getCommonSettingsModels runs, because the
        // push-notification row holds a reference to it.
        _notificationModels = new ArrayList<>();
        _notificationSettingsAdapter = new NotificationSettingsAdapter(getActivity(), _notificationModels);

        // May fill _notificationModels now or later from a FacesManager callback; either way the
        // adapter is notified on the UI thread.
        initNotificationSettings(); // asynchronous

        setAdapter(getCommonSettingsModels());

        _notificationSettingsAdapter.setItemListener(new NotificationSettingsItemListener());

        // With the restriction and a face-capable device, face rows are disabled and the
        // explanatory message is shown; otherwise the message takes no space.
        if (isBipaRestricted && hasFDFRFeature) {
            _notificationSettingsAdapter.setEnabledFaces(false);
            faceMessage.setVisibility(View.VISIBLE);
        } else {
            faceMessage.setVisibility(View.INVISIBLE);
            faceMessage.setVisibility(View.GONE);

        }
        linkifyText();
        return view;
    }

    /**
     * Inserts the learn-more text into the face-unavailable message, renders it as HTML and lets
     * Linkify mark that text as a link; a tap anywhere on the view opens the web page screen.
     */
    private void linkifyText() {
        String faceMsg = getString(R.string.face_not_available);
        String borderText = getString(R.string.learn_more);
        String linkText = String.format(faceMsg, borderText);

        // The learn-more string is used as a regular expression as it stands, so characters with
        // regex meaning in a translation change what is matched.
        Pattern pattern = Pattern.compile(borderText);

        faceMessage.setText(Html.fromHtml(linkText));
        Linkify.addLinks(faceMessage, pattern, "");
        faceMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectToCallBack();
            }
        });
    }

    /**
     * Opens WebViewActivity with the integer extra "bundleKey" set to 6.
     */
    public void redirectToCallBack() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("bundleKey", 6);
        startActivity(intent);
    }

    /**
     * Creates a new adapter on each call; later refreshes go through notifyAdapterUpdatedModel,
     * which swaps items into the existing adapter instead.
     */
    public void setAdapter(ArrayList<CameraSettingsModel> models) {
        _commonSettingsAdapter = new CommonSettingsAdapter(getActivity(), models);
        _listView.setAdapter(_commonSettingsAdapter);
    }

    /**
     * Adds rows in a fixed order, recording switch, sensitivity slider, push notifications and
     * schedule, each only when the device supports it. Returns the emptied list when the activity
     * is gone, so a refresh then shows no rows.
     */
    public ArrayList<CameraSettingsModel> getCommonSettingsModels() {
        _optionModels.clear();
        if (!Utils.isActivityAlive(getActivity())) return _optionModels;

        if (DeviceSettingsHelper.hasMotionEventRecording(_device)) {
            CameraSettingsModel eventReocrding = new CameraSettingsModel(MODEL_ID_MOTION_DETECTION);
            eventReocrding.setType("switch");
            eventReocrding.setDefaultSwitchPosition(SharedPrefsHelper.isEventRecordingEnabled(getActivity()));
            eventReocrding.setOnCheckedChangeListener(new EventRecordingListener());
            eventReocrding.setHeadLine(getString(R.string.event_recording_txt));
            eventReocrding.setEnabled(true);

            _optionModels.add(eventReocrding);

        }

        if (DeviceSettingsHelper.hasMotionSensitivity(_device)) {
            CameraSettingsModel sensitivity = new CameraSettingsModel(MODEL_ID_SENSITIVITY);
            sensitivity.setType("slider");
            sensitivity.setHeadLine(getString(R.string.motion_sensitivity));
            sensitivity.setDescription(getSensitivityDesc());
            sensitivity.setSensitivityLevel(getSensitivityLevel(_device));
            // The slider is enabled only while event recording is on, so turning recording off
            // disables it on the next rebuild.
            sensitivity.setEnabled(SharedPrefsHelper.isEventRecordingEnabled(getActivity()));
            sensitivity.setOnSeekBarChangeListener(mSeekBarChangeListener);

            _optionModels.add(sensitivity);
        }

        if (DeviceSettingsHelper.hasMotionPushNotification(_device)) {
            CameraSettingsModel pushNotification = new CameraSettingsModel(MODEL_ID_PUSH_NOTIFICATION);
            pushNotification.setType("recyclerView");
            // This row embeds the notification adapter, so its contents come from
            // _notificationModels rather than from this model.
            pushNotification.setRecyclerViewAdapter(_notificationSettingsAdapter);
            _optionModels.add(pushNotification);

            CameraSettingsModel pushNotificationSchedulerModel = new CameraSettingsModel(MODEL_ID_PUSH_NOTIFICATION_SCHEDULE);
            pushNotificationSchedulerModel.setType("text");
            pushNotificationSchedulerModel.setHeadLine(getString(R.string.notification_schedule_txt));
            // Enabled only with event recording on and push enabled for the device or some face
            // identity, the same test showSchedulerDialog uses before opening the dialog.
            pushNotificationSchedulerModel.setEnabled(SharedPrefsHelper.isEventRecordingEnabled(getActivity()) && isPhoneNotificationEnabled());
            // The description is the text stored by updateSchedulerNotificationView.
            pushNotificationSchedulerModel.setDescription(SharedPrefsHelper.getNotificationDesc(getActivity()));
            _optionModels.add(pushNotificationSchedulerModel);
        }


        return _optionModels;
    }


    /**
     * Converts the 1-based device level to 0-based slider progress: level 3 gives progress 2. With
     * no device or no camera settings the result is 0.
     */
    public int getSensitivityLevel(Device device) {
        int progress = 0;

        if (device != null) {
            CamSettings settings = device.getSettings().getCamSettings();
            if (settings != null)
                progress = settings.getMotionSensitivity() - 1;
        }
        return progress;
    }


    /**
     * Maps progress 0 to 4 onto the lowest to highest labels; any other value, such as -1 when the
     * device reports level 0, gives an empty description.
     */
    public String getSensitivityDesc() {

        int sensiLevel = getSensitivityLevel(_device);

        switch (sensiLevel) {
            case 0:
                return getString(R.string.sensitivity_lowest);
            case 1:
                return getString(R.string.sensitivity_low);
            case 2:
                return getString(R.string.sensitivity_medium);
            case 3:
                return getString(R.string.sensitivity_high);
            case 4:
                return getString(R.string.sensitivity_highest);
            default:
                return "";
        }
    }

    /**
     * Depends on setAdapter having run in onCreateView, since it uses the existing adapter;
     * swapItems receives the same list instance after it has been refilled.
     */
    private void notifyAdapterUpdatedModel() {
        _commonSettingsAdapter.swapItems(getCommonSettingsModels());
        _commonSettingsAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the dialog only when the schedule row is enabled by the same conditions, seeded with
     * the device's current scheduler; the dialog's result goes to handleSchedulerConfigFinish.
     */
    public void showSchedulerDialog() {

        if (_device == null) return;

        if (SharedPrefsHelper.isEventRecordingEnabled(getActivity()) && isPhoneNotificationEnabled()) {
            _schedulerCfgDialog = new SchedulerCfgDialog(getContext(), _schedulersManager.getCurrentScheduler(_device.getDeviceId()),
                    new SchedulerCfgDialog.OnScheduleConfigFinishedListener() {
                        @Override
                        public void onScheduleConfigFinished(Scheduler scheduler) {
                            handleSchedulerConfigFinish(scheduler);
                        }
                    });
            _schedulerCfgDialog.show();
        }
    }

    /**
     * An inactive result deactivates the device's latest scheduler, and the dialog is dismissed
     * here only when that call returns false. Any other status is sent as a scheduler operation,
     * and the add or update callbacks dismiss the dialog on success or failure.
     */
    public void handleSchedulerConfigFinish(Scheduler scheduler) {
        if (Scheduler.Status.INACTIVE.equals(scheduler.getStatus())) {
            if (_device == null) {
                return;
            }
            if (!_schedulersManager.deactivateLatestScheduler(_device.getDeviceId())) {
                if (_schedulerCfgDialog != null) {
                    _schedulerCfgDialog.dismiss();
                }
            }
        } else {
            _schedulersManager.sendSchedulerOperationRequest(scheduler);
        }
    }


    /**
     * An offline device is treated as having no active notification filter, so the description
     * becomes the always-send text. The rows are refreshed even when notifications are not
     * supported.
     */
    private void updateSchedulerNotificationView(Device device) {
        if (DeviceUpdateUtil.SHARED_INSTANCE.isNotificationSupported(device) && getActivity() != null) {
            boolean status = device.getStatus().isOnline() ? _schedulersManager.existsActiveNotificationFilter(device.getDeviceId()) : false;
            if (status) {
                SharedPrefsHelper.setNotificationDesc(getActivity(), getString(R.string.within_set_times));
            } else {
                SharedPrefsHelper.setNotificationDesc(getActivity(), getString(R.string.always_send));
            }
        }
        notifyAdapterUpdatedModel();
    }

    /**
     * Without cloud face recognition one plain phone-notification row is shown. With it, a cached
     * identity list is used at once; otherwise the list is fetched and the result, or the fallback
     * on failure, is run on the UI thread. Callbacks that arrive after the fragment has detached
     * are ignored.
     */
    private void initNotificationSettings() {
        if (DeviceSettingsHelper.hasCamFdCloudFr(_device)) {
            List<FaceIdentity> faceIdentityList = FacesManager.getInstance().getFaceIdentityList();
            if (faceIdentityList == null) {
                FacesManager.getInstance().retrieveFaceIdentities(new FacesManager.OnRetrieveFaceIdentitiesListener() {
                    @Override
                    public void onRetrieveFaceIdentitiesSucceeded(List<FaceIdentity> list) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> handleFaceIdentityList(list));
                    }

                    @Override
                    public void onRetrieveFaceIdentitiesFailed(int i, String s) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> showRegularPushNotificationSettings());
                    }
                });
            } else {
                handleFaceIdentityList(faceIdentityList);
            }
        } else {
            showRegularPushNotificationSettings();
        }
    }


    /**
     * Appends one viewType 0 switch without clearing the list; it is checked from the stored
     * notification flag and enabled only while event recording is on.
     */
    private void showRegularPushNotificationSettings() {
        if (_notificationModels == null) return;
        FragmentActivity activity = getActivity();
        final NotificationSettingsAdapter adapter = _notificationSettingsAdapter;
        if (activity == null || adapter == null) return;

        NotificationSettingsModel model = new NotificationSettingsModel();
        model.setViewType(0);
        model.setHeadline(getString(R.string.phone_notifications));
        model.setChecked(SharedPrefsHelper.isNotificationEnabled(getActivity()));
        model.setEnabled(SharedPrefsHelper.isEventRecordingEnabled(getActivity()));
        _notificationModels.add(model);

        activity.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    /**
     * Falls back to the plain row when the list is null, empty or holds only the unknown-faces
     * identity. Example: identities unknown, A and B give a headline, A, B and basic motion, four
     * rows in all. The list is cleared first so a repeated call does not duplicate rows.
     */
    private void handleFaceIdentityList(List<FaceIdentity> list) {
        if (list == null || list.isEmpty() || (list.size() == 1 && UNKNOWN_FACES_ID.equals(list.get(0).getId()))) {
            showRegularPushNotificationSettings();
            return;
        }
        if (_notificationModels == null) return;
        FragmentActivity activity = getActivity();
        final NotificationSettingsAdapter adapter = _notificationSettingsAdapter;
        if (activity == null || adapter == null) return;

        // headline
        _notificationModels.clear();
        NotificationSettingsModel model = new NotificationSettingsModel();
        // viewType 2 is the headline row; it has no switch state.
        model.setViewType(2);
        model.setHeadline(getString(R.string.phone_notifications));
        _notificationModels.add(model);

        for (FaceIdentity identity : list) {
            // skip unknown faces
            if (UNKNOWN_FACES_ID.equals(identity.getId())) continue;

            NotificationSettingsModel m = new NotificationSettingsModel();
            // viewType 1 marks per-face rows; loadPhotos, isFaceIdentityNotificationChecked and
            // the switch listener select rows by this value.
            m.setViewType(1);
            m.setIdentityId(identity.getId());
            m.setPrimaryImageId(identity.getPrimaryImageId());
            m.setEnabled(SharedPrefsHelper.isEventRecordingEnabled(getActivity()));

            boolean pushEnabled = false;
            // An identity without notification settings is shown with push off.
            if (identity.getNotification() != null) {
                pushEnabled = identity.getNotification().isPushEnabled();
            }
            m.setHeadline(identity.getLabel());
            m.setChecked(pushEnabled);
            _notificationModels.add(m);
        }

        // Ends the list with a basic-motion switch that shares the stored notification flag and
        // the device notification toggle with the plain phone-notification row.
        addOtherMotion();
        // reload list
        activity.runOnUiThread(() -> adapter.notifyDataSetChanged());

        // Image downloads start only after the rows exist, because each result is written into its
        // row model.
        loadPhotos();
    }

    private void addOtherMotion() {
        if (_notificationModels == null) return;
        FragmentActivity activity = getActivity();
        final NotificationSettingsAdapter adapter = _notificationSettingsAdapter;
        if (activity == null || adapter == null) return;

        NotificationSettingsModel model = new NotificationSettingsModel();
        model.setViewType(0);
        model.setHeadline(getString(R.string.basic_motion));
        model.setChecked(SharedPrefsHelper.isNotificationEnabled(getActivity()));
        model.setEnabled(SharedPrefsHelper.isEventRecordingEnabled(getActivity()));
        _notificationModels.add(model);

        activity.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }


    /**
     * True when device-level push is enabled. Any exception from the getter chain, such as a
     * missing settings object, falls through to the face-identity check instead of failing.
     */
    private boolean isPhoneNotificationEnabled() {

        try {
            if (_device.getSettings().getCamSettings().getMotionServiceSettings().getNotificationSettings()
                    .isPushNotificationEnabled())
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isFaceIdentityNotificationEnabled();
    }

    /**
     * Returns true as soon as any cached identity has push enabled; a missing manager or list ends
     * in the catch and gives false.
     */
    private boolean isFaceIdentityNotificationEnabled() {
        boolean notificationEnabled = false;
        try {
            FacesManager facesManager = FacesManager.getInstance();
            List<FaceIdentity> identityList = facesManager != null ? facesManager.getFaceIdentityList() : null;

            for (FaceIdentity faceIdentity : identityList) {
                if (faceIdentity.getNotification() != null) {
                    notificationEnabled = faceIdentity.getNotification().isPushEnabled();

                    if (notificationEnabled) return notificationEnabled;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return notificationEnabled;
    }

    /**
     * True only when at least one per-face row in _notificationModels is checked; headline and
     * plain rows are not counted.
     */
    private boolean isFaceIdentityNotificationChecked() {
        if (_notificationModels != null && !_notificationModels.isEmpty()) {
            for (NotificationSettingsModel model : _notificationModels) {
                if (model != null && model.getViewType() == 1) {
                    if (model.isChecked())
                        return true;
                }
            }
        } else
            return false;
        return false;
    }

    /**
     * Download and update profile images.
     */
    private void loadPhotos() {
        if (_notificationModels == null) return;
        // Sends one image request per face row; each result is decoded and set on its own row on
        // the UI thread, so images appear independently and in any order. A null result or a
        // failure leaves that row without a picture.
        for (NotificationSettingsModel model : _notificationModels) {
            final int viewType = model.getViewType();
            if (1 == viewType && !UNKNOWN_FACES_ID.equals(model.getIdentityId())) {
                final FacesManager facesManager = FacesManager.getInstance();
                facesManager.retrieveFaceIdentityImage(model.getIdentityId(), model.getPrimaryImageId(), new FacesManager.OnRetrieveFaceIdentityImageListener() {
                    @Override
                    public void onRetrieveFaceIdentityImageSucceeded(byte[] bytes) {
                        if (bytes == null) return;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> {
                            model.setBitmap(bitmap);
                            // reload list
                            _notificationSettingsAdapter.notifyDataSetChanged();
                        });
                    }

                    @Override
                    public void onRetrieveFaceIdentityImageFailed(int i, String s) {
                        LogUtils.println(Log.ERROR, TAG, s);
                    }
                });
            }
        }
    }

    /**
     * Opens FaceRecognitionActivity on its library screen for this device; it needs _device to be
     * set.
     */
    private void forwardToLibrary() {
        Intent intent = new Intent(getActivity(), FaceRecognitionActivity.class);
        intent.putExtra("faceForwardFrag", "libraryFrag");
        intent.putExtra("deviceId", _device.getDeviceId());
        startActivity(intent);
    }

    /**
     * Writes the switch to the device and preferences, stores the mode text and reports RESULT_OK
     * to the hosting activity. Rebuilding rows afterwards lets the slider and schedule rows follow
     * the new preference. The face restriction is applied after setEnabled, so it is the last
     * state set on the notification adapter.
     */
    private class EventRecordingListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            DeviceUpdateUtil.SHARED_INSTANCE.turnOnEventRecording(_device, isChecked);
            SharedPrefsHelper.setEventRecordingEnabled(getActivity(), isChecked);
            if (isChecked) {
                SharedPrefsHelper.setMotionDetectionMode(getActivity(), getString(R.string.option_enabled_mode));
            } else {
                SharedPrefsHelper.setMotionDetectionMode(getActivity(), getString(R.string.option_disabled_mode));
            }
            getActivity().setResult(Activity.RESULT_OK);
            notifyAdapterUpdatedModel();

            _notificationSettingsAdapter.setEnabled(isChecked);
            if (isBipaRestricted) {
                _notificationSettingsAdapter.setEnabledFaces(false);
            }
        }
    }

    /**
     * Turning any switch on first stores the notification flag as on. A viewType 0 row also sets
     * device notifications and the flag to the new value. A viewType 1 row sends an update for
     * that identity carrying only the push flag, then copies the flag into the cached identity
     * list.
     */
    private class NotificationSettingsItemListener implements NotificationSettingsAdapter.ItemListener {

        @Override
        public void onSwitchCheckedChange(CompoundButton compoundButton, boolean isChecked, NotificationSettingsModel notificationModel) {

            if (isChecked) {
                SharedPrefsHelper.setNotificationEnabled(getActivity(), isChecked);

            }

            switch (notificationModel.getViewType()) {
                case 0:
                    DeviceUpdateUtil.SHARED_INSTANCE.turnOnNotifications(_device, isChecked);
                    SharedPrefsHelper.setNotificationEnabled(getActivity(), isChecked);
                    break;
                case 1:
                    // Warns when isFaceIdentityNotificationChecked finds no checked face row.
                    if (!isFaceIdentityNotificationChecked()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle(getString(R.string.all_profile_notification_unchecked_alert_title));
                        alert.setMessage(getString(R.string.all_profile_notification_unchecked_alert_msg));
                        alert.create().show();
                    }

                    FaceIdentity faceIdentity = new FaceIdentity(notificationModel.getIdentityId());
                    faceIdentity.setNotification(new FaceIdentityNotification());
                    faceIdentity.getNotification().setPushEnabled(isChecked);
                    // A null listener means the update's outcome is not handled here.
                    FacesManager.getInstance().updateFaceIdentity(faceIdentity, null);

                    try {
                        // Mirroring into the cached list lets isFaceIdentityNotificationEnabled
                        // see the change without a fetch; a missing list ends in the catch.
                        List<FaceIdentity> faceIdentities = FacesManager.getInstance().getFaceIdentityList();
                        for (FaceIdentity identity : faceIdentities) {
                            if ((identity.getId() != null) && identity.getId().equals(notificationModel.getIdentityId())) {
                                if (identity.getNotification() == null) {
                                    identity.setNotification(new FaceIdentityNotification());
                                }
                                identity.getNotification().setPushEnabled(isChecked);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

            // Rebuilding rows lets the schedule row's enabled state follow the new notification
            // state.
            notifyAdapterUpdatedModel();
        }

        @Override
        public void onSingleLineClicked(View view, NotificationSettingsModel model) {
            model.getViewType();
        }

    }

    /**
     * Only the arrival of the list matters here; the description is recomputed from the manager's
     * state for the current device.
     */
    @Override
    public void onSchedulerListReceived(String s, List<Scheduler> list) {
        LogUtils.println(TAG, " Scheduler list received");
        updateSchedulerNotificationView(_device);

    }

    @Override
    public void onSchedulerListLoadingFailed(String s, int i, String s1) {
        LogUtils.println(TAG, " Scheduler list loading failed");

    }

    @Override
    public void onSchedulerReceived(String s, Scheduler scheduler) {
        // Not used in Motion detection fragment
    }

    @Override
    public void onSchedulerLoadingFailed(String s, int i, String s1) {
        // Not used in Motion detection fragment
    }

    /**
     * Removes every other notification scheduler so the updated one remains, refreshes the
     * description and closes the dialog.
     */
    @Override
    public void onSchedulerUpdated(String s, Scheduler scheduler) {
        LogUtils.println(TAG, " Scheduler updated");
        _schedulersManager.deleteAllOtherNotificationSchedulers(scheduler);
        updateSchedulerNotificationView(_device);

        if (_schedulerCfgDialog != null) {
            _schedulerCfgDialog.dismiss();
        }

    }


    /**
     * Shows the failure message and closes the dialog, leaving the stored description unchanged.
     */
    @Override
    public void onSchedulerUpdateFailed(String s, int i, String s1) {
        LogUtils.println(TAG, " Scheduler updated failed");
        Toast.makeText(getActivity(), getString(R.string.NotificationScheduleSetScheduleFailedAlertMessage),
                Toast.LENGTH_LONG).show();

        if (_schedulerCfgDialog != null)
            _schedulerCfgDialog.dismiss();
    }

    /**
     * Same steps as an update: other notification schedulers are removed, the description is
     * refreshed and the dialog closes.
     */
    @Override
    public void onSchedulerAdded(String s, Scheduler scheduler) {
        LogUtils.println(TAG, " Scheduler Added ");
        _schedulersManager.deleteAllOtherNotificationSchedulers(scheduler);
        updateSchedulerNotificationView(_device);

        if (_schedulerCfgDialog != null) {
            _schedulerCfgDialog.dismiss();
        }

    }

    /**
     * Same handling as a failed update: message shown and dialog closed.
     */
    @Override
    public void onSchedulerAddFailed(String s, int i, String s1) {
        LogUtils.println(TAG, " Scheduler Added failed ");
        Toast.makeText(getActivity(), getString(R.string.NotificationScheduleSetScheduleFailedAlertMessage),
                Toast.LENGTH_LONG).show();

        if (_schedulerCfgDialog != null)
            _schedulerCfgDialog.dismiss();
    }

    /**
     * Refreshes only when the deletion is for this fragment's device; deletions for other ids are
     * ignored.
     */
    @Override
    public void onSchedulerDeleted(String deviceId) {
        if (deviceId != null && deviceId.equals(_device.getDeviceId()))
            notifyAdapterUpdatedModel();
    }

    @Override
    public void onSchedulerDeleteFailed(String s, int i, String s1) {
        // We are not interested here
    }
}
