/*
 * Drives the live-view screen: a circular pager of cameras, a shared video player bound to the
 * selected page, and a list of quick-setting rows below it. Lifecycle order matters: onAttach
 * picks an initial device and starts service-status and subscription fetches, onCreateView binds
 * the pager and arrows, and onActivityCreated builds the pager adapter and the settings list with
 * its header. A page selection takes effect through createOnPageChangeListener, which swaps
 * mDevice, redraws the video area, may show a firmware or face prompt, and rebuilds the settings
 * rows. Device-manager and service callbacks, EventBus events and deep-link or notification
 * targets all lead back into that same selection and row rebuild, with the shared player and flags
 * such as cameraWakingUp and fwUpgradeDialogShown held as fragment state.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceHardware;
import com.renriza.mobilesdk.DevicePower;
import com.renriza.mobilesdk.DeviceStatus;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FaceIdentity;
import com.renriza.mobilesdk.FacesManager;
import com.renriza.mobilesdk.FirmwareInfo;
import com.renriza.mobilesdk.FirmwareUiSettings;
import com.renriza.mobilesdk.FirmwareUpgradeAvailable;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Product;
import com.renriza.mobilesdk.ServicesManager;
import com.renriza.mobilesdk.UiSettingsForDevice;
import com.renriza.mobilesdk.UiSettingsManager;
import com.renriza.mobilesdk.UpgradeImportanceLevel;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.CameraControlsActivity;
import com.elmevel.tendsecure.activity.CameraSettingsActivity;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.activity.FaceRecognitionActivity;
import com.elmevel.tendsecure.activity.FirmwareUpdateActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.PetHighlightGenerateActivity;
import com.elmevel.tendsecure.activity.TroubleshootingActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.CircularViewPagerAdapter;
import com.elmevel.tendsecure.adapter.CommonSettingsAdapter;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.events.ASOnCameraSettingChangeEvent;
import com.elmevel.tendsecure.events.DeviceListRetrievedEvent;
import com.elmevel.tendsecure.events.cam_controls.CCAudioPlayerEvent;
import com.elmevel.tendsecure.events.main.MACameraSettingsEvent;
import com.elmevel.tendsecure.events.main.MAVideoPlayerClickEvent;
import com.elmevel.tendsecure.model.CameraChangeModel;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.elmevel.tendsecure.util.AppRatingTracker;
import com.elmevel.tendsecure.util.CircularViewPagerHandler;
import com.elmevel.tendsecure.util.DeviceSettingsHelper;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.FirmwareUpdateUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.MainViewPager;
import com.elmevel.tendsecure.view.VideoPlayerGLSurface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the device, firmware, service, UI-settings and subscription listener interfaces so
 * the fragment itself is passed as the callback to the SDK managers; the callbacks end by
 * refreshing the pager or the settings rows for mDevice.
 */
public class MainCameraListFragment extends Fragment implements View.OnClickListener, DevicesManager.DeviceUpdateListener, DevicesManager.DeviceListChangeListener, DevicesManager.FirmwareInfoListener, CameraChangeModel.OnCameraChangeListener, AdapterView.OnItemClickListener, ServicesManager.ServiceStatusFullListener, UiSettingsManager.UiSettingsForDeviceUpdateListener, ServicesManager.UserLevelAvailableSubscriptionProductsListener {

    /**
     * Row ids for the quick-settings list; getCameraCommonSettingsModel tags each row with one of
     * these and onItemClick switches on the same strings, so a new row needs both places updated.
     */
    public static final String CAMERA_SETTINGS_HIGHLIGHT_REELS = "highlight_reels";
    public static final String CAMERA_SETTINGS_FIRMWARE_UPDATE = "firmware_update";
    public static final String CAMERA_SETTINGS_SUBSCRIPTION_UPGRADE = "subscription_upgrade";
    public static final String CAMERA_SETTINGS_MOTION_DETECTION = "motion_detection";
    public static final String CAMERA_SETTINGS_CAMERA_STATUS_ICONS = "camera_status_icons";
    public static final String CAMERA_SETTINGS_FACE_RECOGNITION = "face_recognition";
    private static final String TAG = MainCameraListFragment.class.getSimpleName();

    private MainViewPager mViewPager;
    private TextView mLeftArrow, mRightArrow;
    private CircularViewPagerAdapter mCircularViewPagerAdapter;
    /**
     * The camera of the selected pager page. Set in initInitialDevice before any view exists, then
     * replaced on each page selection, device update or settings result; most row and video logic
     * reads it rather than taking a parameter.
     */
    private Device mDevice;
    /**
     * Device id waiting to be shown. It stays set until the pager can jump to it, either at once
     * when the device and its alias are cached, or later in onDeviceUpdated after
     * retrieveDeviceInfoById returns.
     */
    private String deviceIdFromDeepLink;
    /**
     * Alias to select first; read by initInitialDevice during onAttach and by onActivityCreated,
     * then cleared so later rebuilds do not jump back to it.
     */
    private String deviceAliasFromNotification;
    private TextView ownerNameTextView;
    private CommonSettingsAdapter mCommonSettingsAdapter;
    private boolean isFirstTime = true;
    /**
     * True while the selected camera is asleep or waking and the wake-up animation is shown
     * instead of the stream; startVideoOnDeviceUpdated starts the stream once an update shows the
     * device awake, and stopVideo clears it.
     */
    private boolean cameraWakingUp = false;
    /**
     * Set just before launching camera controls so the next onPause leaves the stream running;
     * onPause consumes it, so it covers a single pause.
     */
    private boolean startingCameraControlsActivity = false;
    /**
     * Keeps firmware dialogs from stacking: set when a dialog is shown or pending, cleared on
     * dismiss or when a recent postponement suppresses the dialog.
     */
    private boolean fwUpgradeDialogShown;
    private static final int REQUEST_CODE_CAMERA_SETTINGS_OPTION_ACTIVITY = 1;
    private static final int REQUEST_CODE_CAMERA_SETTINGS_ACTIVITY = 2;
    /**
     * Counts the times the fragment became visible; the rating prompt is considered only from the
     * second time on.
     */
    private int setUserVisibleHintCount = 0;
    /**
     * Recomputed on each page selection from the device's geo-location status and passed to the
     * motion and face screens; any missing part of that chain leaves it false.
     */
    private boolean isBipaRestricted = false;
    /**
     * Raw size of the cached face identity list after the last successful retrieval, passed to the
     * motion and face screens.
     */
    private int faceLibCount = 0;

    /**
     * Main-thread handler for delayed video starts; startVideoOnPostDelayed clears it first so
     * only the newest request runs.
     */
    private Handler videoStartHandler = new Handler();

    /**
     * Jumps the pager to a device named by id. When the device is cached with a non-empty alias
     * and the adapter exists, it selects that page on the UI thread and clears the id; otherwise
     * it asks DevicesManager for the device info and keeps the id, so onDeviceUpdated or
     * onActivityCreated can finish the jump.
     */
    public void setCurrentDeviceId(String deviceId) {
        this.deviceIdFromDeepLink = deviceId;
        if (this.deviceIdFromDeepLink == null)
            return;
        Device device = DevicesManager.getInstance().getDeviceById(deviceIdFromDeepLink);
        if (device != null) {
            String deviceAlias = device.getDeviceAlias();
            if (deviceAlias != null && !deviceAlias.isEmpty()) {
                if (mCircularViewPagerAdapter != null) {
                    final int indexOfDeviceAlias = mCircularViewPagerAdapter.indexOfDeviceAlias(deviceAlias);
                    // indexOfDeviceAlias reports an unknown alias as -2, so the jump is skipped
                    // then; the id is still cleared below, ending the request either way.
                    if (indexOfDeviceAlias != -2) {
                        final Device newDevice = device;
                        getActivity().runOnUiThread(() -> {
                            mViewPager.setCurrentItem(indexOfDeviceAlias);
                            // Posting onPageSelected runs the selection logic after the pager has
                            // applied the new index, so mDevice, the video area and the rows
                            // follow the new page whether or not a page-change callback also
                            // fires.
                            mViewPager.post(() -> createOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem()));
                            if (Utils.isDeviceOnline(newDevice)) {
                                // Only an online device gets a stream start; the 100 ms delay lets
                                // the posted page selection, which stops any running video,
                                // normally run before it.
                                startVideoOnPostDelayed(100);
                            }
                        });
                    }
                    deviceIdFromDeepLink = null;
                }
            } else {
                DevicesManager.getInstance().retrieveDeviceInfoById(deviceIdFromDeepLink, this);
            }
        } else {
            DevicesManager.getInstance().retrieveDeviceInfoById(deviceIdFromDeepLink, this);
        }
    }

    /**
     * Only stores the alias; it takes effect when initInitialDevice or onActivityCreated next
     * reads it.
     */
    public void setCurrentDeviceAlias(String deviceAlias) {
        this.deviceAliasFromNotification = deviceAlias;
    }

    /**
     * EventBus handler, active between onAttach and onDetach; opens settings for the selected
     * camera, or the firmware screen while that camera is upgrading.
     */
    @Subscribe
    public void onEvent(MACameraSettingsEvent event) {
        openCameraSettings(mDevice);
    }

    /**
     * Video taps on an online camera: a double tap opens camera controls, a single tap toggles
     * live audio and tells other screens through CCAudioPlayerEvent; taps on an offline or unknown
     * device are ignored.
     */
    @Subscribe
    public void onEvent(MAVideoPlayerClickEvent event) {
        if (mDevice == null || mDevice.getStatus() == null || !mDevice.getStatus().isOnline()) {
            return;
        }

        if (event.isDoubleTap()) {
            openCameraControls(mDevice);
        } else if (event.isSingleTap()) {
            // The audio state lives in AppAudioPlayer, so the toggle reads it each time instead of
            // keeping a local flag.
            if (AppAudioPlayer.isPlayingAudio()) {
                AppAudioPlayer.SHARED_INSTANCE.stopAudio();
                EventBus.getDefault().post(new CCAudioPlayerEvent(false));
                showAudioOnIcon(false);
            } else {
                AppAudioPlayer.SHARED_INSTANCE.startAudio(mDevice.getDeviceAlias(), getContext());
                EventBus.getDefault().post(new CCAudioPlayerEvent(true));
                showAudioOnIcon(true);
            }
        }
    }

    /**
     * Hides the audio indicator after a delay; any exception from the view lookup is swallowed, so
     * the delayed hide never throws.
     */
    private Handler mHideAudioHandler = new Handler();
    private Runnable mHideAudioRunnable = () -> {
        try {
            if (getView() != null) {
                LinearLayout audioMuteLayout =  getView().findViewById(R.id.audio_mute_layout);
                audioMuteLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    };

    /**
     * Shows the audio on or off icon and restarts a 5000 ms hide timer: toggling at 0 s and again
     * at 3 s removes the first pending hide, so the indicator disappears at 8 s.
     */
    private void showAudioOnIcon(boolean showAudioOn) {
        // Also called from onResume, so a fragment without a view simply skips the update.
        if (getView() == null) {
            return;
        }

        int iconTextResIdx = showAudioOn ? R.string.icon_audio_alert : R.string.icon_audio_offline;

        LinearLayout audioMuteLayout =  getView().findViewById(R.id.audio_mute_layout);
        TextView audioMuteIconTextView = getView().findViewById(R.id.mute_volume_icon);

        String iconTextString = getString(iconTextResIdx);
        audioMuteIconTextView.setText(iconTextString);
        audioMuteLayout.setVisibility(View.VISIBLE);

        if (mHideAudioHandler != null && mHideAudioRunnable != null) {
            mHideAudioHandler.removeCallbacks(mHideAudioRunnable);
            mHideAudioHandler.postDelayed(mHideAudioRunnable, 5000);
        }
    }

    public MainCameraListFragment() {
        // Required empty public constructor
    }

    /**
     * Runs after onCreateView, so mViewPager exists here. A pending deep-link id takes priority
     * over a notification alias; both are cleared, except that the deep-link id is kept when the
     * device or its alias is not cached yet, so onDeviceUpdated can finish the jump after
     * retrieval.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String deviceAlias = null;

        if (deviceIdFromDeepLink != null) {
            Device device = DevicesManager.getInstance().getDeviceById(deviceIdFromDeepLink);
            if (device != null) {
                deviceAlias = device.getDeviceAlias();
                if (deviceAlias == null || deviceAlias.isEmpty()) {
                    DevicesManager.getInstance().retrieveDeviceInfoById(deviceIdFromDeepLink, this);
                } else {
                    deviceIdFromDeepLink = null;
                }
            } else {
                DevicesManager.getInstance().retrieveDeviceInfoById(deviceIdFromDeepLink, this);
            }
            // deviceAlias is null when the device is not cached yet, so the pager then opens on
            // its first page.
            setViewPagerAdapter(deviceAlias);

            // Starts the stream 500 ms later only when the preselected page really shows the
            // deep-linked camera, compared case-insensitively.
            if (deviceAlias != null && mViewPager != null && mCircularViewPagerAdapter != null) {
                String curPlayingDeviceAlias = mCircularViewPagerAdapter.getItem(mViewPager.getCurrentItem());
                if (curPlayingDeviceAlias != null && deviceAlias.equalsIgnoreCase(curPlayingDeviceAlias)) {
                    startVideoOnPostDelayed(500);
                }
            }
            this.deviceAliasFromNotification = null;
        } else {
            setViewPagerAdapter(this.deviceAliasFromNotification);
            this.deviceAliasFromNotification = null;
        }

        // The header is added before the adapter is set, as ListView required on older Android
        // versions; it carries the owner label that getCameraCommonSettingsModel shows for shared
        // cameras.
        if (getView() != null) {
            ListView lv = getView().findViewById(R.id.common_settings_list_view);
            View header = LayoutInflater.from(getActivity()).inflate(R.layout.common_setting_header, null);
            ownerNameTextView = header.findViewById(R.id.owner_text_view);
            if (ownerNameTextView != null) {
                ownerNameTextView.setText(getFriendsName());
            }
            lv.addHeaderView(header);
            lv.setOnItemClickListener(this);
            setCommonSettingsAdapter(lv);

            // The face count arrives asynchronously and triggers a second row rebuild when it
            // does.
            retrieveFaceIdentities();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops pending navigation targets along with the view, so a recreated view does not
        // reapply them.
        deviceIdFromDeepLink = null;
        deviceAliasFromNotification = null;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registers for EventBus first, then picks mDevice and starts service-status and subscription
     * fetches before any view exists; the row rebuilds those fetches trigger are skipped until the
     * list adapter exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
        initDevicesAPI();
        retrieveUserLevelSubscriptionList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.println(TAG, "OnDetach");
        // Unregisters in the detach step that mirrors the registration in onAttach, keeping the
        // subscription balanced.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_stream, container, false);
        // initViews must run before onActivityCreated, which uses mViewPager to set the adapter.
        initViews(view);
        resizeVideoPlayerView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.println(TAG, " OnResume");

        // Re-syncs the audio icon with the shared player, whose state may have changed while the
        // fragment was paused.
        showAudioOnIcon(AppAudioPlayer.isPlayingAudio());
        // Check firmware upgrade status.
        if (mDevice != null && !Utils.isDeviceOfflineOrSleeping(mDevice) && !mDevice.getStatus().isFirmwareUpgradeInProgress()) {
            // Only awake devices not already upgrading are checked; promptFirmwareUpgrade itself
            // refuses while another firmware dialog is up.
            promptFirmwareUpgrade(mDevice);
        }

        // When the shared player still holds a device, for example after onPause skipped stopVideo
        // for camera controls, the stream is restarted only if that device is the selected one,
        // compared by id.
        if (TendVideoPlayerUtil.SHARED_INSTANCE.getDevice() != null) {
            if (
                    mDevice != null &&
                    TendVideoPlayerUtil.SHARED_INSTANCE.getDevice().getDeviceId() != null &&
                    TendVideoPlayerUtil.SHARED_INSTANCE.getDevice().getDeviceId().equals(mDevice.getDeviceId())) {
                startVideo();
            }
        }
        //Set camera change listener
        CameraChangeModel.getInstance().setCameraChangeListener(this);

    }

    /**
     * Leaves the stream running once when camera controls are being opened; otherwise stops it and
     * redraws the page in its stopped state. The pager list is refreshed either way.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.println(TAG, " OnPause");

        if (startingCameraControlsActivity) {
            startingCameraControlsActivity = false;
        } else {
            stopVideo();
            updateCameraView();
        }

        notifyViewPagerAdapter();
    }

    //______________________________________________________________________________________________
    //  DEVICES
    //______________________________________________________________________________________________

    private void initDevicesAPI() {
        // Without a devices manager nothing can be listed; mDevice stays null and
        // setViewPagerAdapter later sends the user to AccountActivity.
        if (DevicesManager.getInstance() == null)
            return;

        List<String> deviceAliases = DevicesManager.getInstance().getDeviceAliasList(DevicesManager.DeviceOwner.ALL, false);

        // With no devices, no status fetch runs and mDevice stays null, which makes the settings
        // list empty.
        if (deviceAliases == null || deviceAliases.isEmpty()) {
            return;
        }

        initServiceStatusForDevices(deviceAliases);
        initInitialDevice(deviceAliases);
        setDeviceAVState();
    }

    /**
     * Prefers the notification alias when the list contains it, matched case-sensitively;
     * otherwise takes the first alias. Example: list [a, b] with notification alias b selects b,
     * with alias c selects a.
     */
    private void initInitialDevice(List<String> deviceAliases) {
        String deviceAliasToSet = null;
        if (this.deviceAliasFromNotification != null && deviceAliases.contains(this.deviceAliasFromNotification)) {
            deviceAliasToSet = this.deviceAliasFromNotification;
        } else {
            deviceAliasToSet = deviceAliases.get(0);
        }

        mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAliasToSet);
        if (mDevice != null) {
            // Syncs the stored motion and notification modes before the rows are first built.
            checkCommonSettingsInitialStates(mDevice);
        }
    }

    /**
     * Requests full service status for every listed device; each success calls
     * onServiceStatusFullRetrievalSucceeded, which rebuilds rows only for mDevice.
     */
    private void initServiceStatusForDevices(List<String> deviceAliases) {
        for (int i = 0; i < deviceAliases.size(); i++) {
            String deviceAlias = deviceAliases.get(i);
            Device device = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            if (device != null) {
                retrieveServiceStatus(device);
            }
        }
    }

    /**
     * Sets the shared player's per-device state to 0 for every device id known at attach time.
     */
    private void setDeviceAVState() {
        List<String> devicesList = DevicesManager.getInstance().getDeviceIdList(DevicesManager.DeviceOwner.ALL, false);
        if (devicesList != null && !devicesList.isEmpty()) {
            for (int i = 0; i < devicesList.size(); i++) {
                TendVideoPlayerUtil.SHARED_INSTANCE.updateDeviceAVState(devicesList.get(i), 0);
            }
        }
    }

    private void retrieveServiceStatus(Device device) {
        if (device == null || device.getDeviceId() == null) {
            return;
        }
        ServicesManager.getInstance().retrieveServiceStatusFull(device.getDeviceId(), this);
    }

    /**
     * Fetches the user-level subscription products, passing null as the first argument; on success
     * onUserLevelAvailableProductsRetrievalSucceeded rebuilds the rows so the upgrade row can
     * appear.
     */
    private void retrieveUserLevelSubscriptionList() {
        if (ServicesManager.getInstance() == null) {
            return;
        }
        ServicesManager.getInstance().retrieveUserLevelSubscriptionProducts(null, this);
    }

    /**
     * Video may start only while the host activity is alive and shows its page 0, and this
     * fragment is visible with its pager created; the cast assumes the host is MainActivity.
     */
    private boolean isLiveViewFragVisible() {
        if (!Utils.isActivityAlive(getActivity()))
            return false;

        int pos = ((MainActivity) getActivity()).getCurrentItem();
        if (mViewPager != null && pos == 0 && this.isVisible())
            return true;
        return false;
    }

    /**
     * On success faceLibCount takes the raw size of the manager's cached list, including any
     * unknown entry that the face row's description leaves out; a failure keeps the old count.
     */
    private void retrieveFaceIdentities() {
        FacesManager.getInstance().retrieveFaceIdentities(new FacesManager.OnRetrieveFaceIdentitiesListener() {
            @Override
            public void onRetrieveFaceIdentitiesSucceeded(List<FaceIdentity> faceIdentityList) {
                List<FaceIdentity> faceIdentities = FacesManager.getInstance().getFaceIdentityList();
                faceLibCount = faceIdentities.size();
                notifyCommonSettingsAdapter();
            }

            @Override
            public void onRetrieveFaceIdentitiesFailed(int statusCode, String debugMessage) {
            }
        });

    }

    /**
     * Each time the fragment becomes visible the live-view analytics event is logged and, from the
     * second time on, the rating prompt is offered if the tracker is ready. Example: the first
     * call sees count 0, so no prompt; the second sees 1. Becoming hidden stops the stream and
     * redraws the page.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            TendAmplitude.logEvent(Keys.amplitudeLiveView);
            if (setUserVisibleHintCount > 0 && AppRatingTracker.getInstance(getContext().getApplicationContext()).isReadyForRating()) {
                AppRatingTracker.getInstance(getContext().getApplicationContext()).rateApp(getContext());
            }
            setUserVisibleHintCount++;
        } else {
            stopVideo();
            updateCameraView();
        }
    }

    /**
     * Re-reads the device aliases on the UI thread and feeds them to the existing adapter; an
     * empty list stops video and shows the no-device page. Skipped when the activity is gone or
     * the fragment is not added.
     */
    private void notifyViewPagerAdapter() {
        if (!Utils.isActivityAlive(getActivity()) || !isAdded()) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (mCircularViewPagerAdapter != null) {
                List<String> devicesList = DevicesManager.getInstance().getDeviceAliasList(DevicesManager.DeviceOwner.ALL, false);
                if (devicesList != null) {
                    if (devicesList.isEmpty()) {
                        stopVideo();
                        showNoDeviceView(true);
                        // With an empty list this only reaches the no-device branch again, since
                        // setViewPagerAdapter creates an adapter only for a non-empty list.
                        setViewPagerAdapter();
                    } else {
                        showNoDeviceView(false);
                        mCircularViewPagerAdapter.updateDeviceAlias(devicesList);
                    }
                    // Posted after each refresh so settings screens listening on EventBus can
                    // react to the changed device list.
                    EventBus.getDefault().post(new ASOnCameraSettingChangeEvent());
                }

                // With zero or one camera there is nowhere to swipe, so both arrows are hidden.
                if (mCircularViewPagerAdapter.getCount() <= 1) {
                    mLeftArrow.setVisibility(View.INVISIBLE);
                    mRightArrow.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Makes the container 50 px taller than the video height from Utils, e.g. 600 becomes 650; the
     * params object is changed in place before the first layout.
     */
    private void resizeVideoPlayerView(View view) {
        RelativeLayout videoPlayerContainer = view.findViewById(R.id.camera_view_layout);
        ViewGroup.LayoutParams videoPlayerContainerLayoutParams = videoPlayerContainer.getLayoutParams();
        int videoHeight = Utils.getTendVideoHeight(getActivity());
        videoPlayerContainerLayoutParams.height = videoHeight + 50;
    }

    /**
     * The arrows and the full-view layout route taps to onClick; 400 ms is the pager's scroll
     * duration for animated moves.
     */
    private void initViews(View view) {
        mViewPager = view.findViewById(R.id.frag_live_view_pager);
        mViewPager.setScrollDuration(400);
        mRightArrow = view.findViewById(R.id.right_arrow_view);
        mLeftArrow = view.findViewById(R.id.left_arrow_view);
        mRightArrow.setOnClickListener(this);
        mLeftArrow.setOnClickListener(this);
        view.findViewById(R.id.camera_full_view_layout).setOnClickListener(this);
    }

    private void setViewPagerAdapter() {
        setViewPagerAdapter(null);
    }

    /**
     * The single place where a page selection takes effect; setViewPagerAdapter hands it to
     * CircularViewPagerHandler, and the other jump paths post it directly.
     */
    private MainViewPager.OnMainViewPageChangeListener createOnPageChangeListener = new MainViewPager.OnMainViewPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            onPageSelected(pos, true);
        }

        // isUserVideoStopNeeded false keeps the current stream and skips the firmware and face
        // prompts, which list changes use when the same camera stays selected. The whole body sits
        // in a try block, so a failure is printed and the page is left partly updated.
        @Override
        public void onPageSelected(int pos, boolean isUserVideoStopNeeded) {
            try {
                LogUtils.println("------- onPageSelected: position=" + pos);
                // Ignores stale positions, such as one posted before the list shrank.
                if (pos >= mCircularViewPagerAdapter.getCount() || pos < 0) {
                    return;
                }

                updateNavigationArrowsVisibility();

                if (isUserVideoStopNeeded) {
                    stopVideo();
                }

                String deviceAlias = mCircularViewPagerAdapter.getItem(pos);
                mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
                // Reset first so a missing geo-location or status leaves it false; the exception
                // from a broken chain is swallowed.
                isBipaRestricted = false;
                if (mDevice != null) mDevice.getModelName();
                try {
                    isBipaRestricted = mDevice.getStatus().getGeoLocation().isBipaRestricted();
                } catch (Exception e){}


                // The face prompt is offered only when no firmware dialog was started: the device
                // is missing, asleep or offline, upgrading, or promptFirmwareUpgrade returned
                // false. promptFirmwareUpgrade is called inside this condition for its dialog, so
                // firmware takes priority and the two prompts never both appear from one
                // selection.
                if (isUserVideoStopNeeded &&
                        (
                                mDevice == null ||
                                        Utils.isDeviceOfflineOrSleeping(mDevice) ||
                                        mDevice.getStatus().isFirmwareUpgradeInProgress() ||
                                        !promptFirmwareUpgrade(mDevice)
                        )
                ){
                    promptFdfrProfile(mDevice);
                }
                updateCameraView();

                // The list is hidden, its stored modes synced and rows rebuilt, then
                // animateCommonListView fades it back in, so the new camera's rows appear
                // together.
                if (getView() != null) {
                    ListView lv = getView().findViewById(R.id.common_settings_list_view);
                    lv.setVisibility(View.INVISIBLE);
                    checkCommonSettingsInitialStates(mDevice);
                }
                animateCommonListView();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registers this fragment for device updates and list changes, then builds a fresh adapter,
     * attaches a new CircularViewPagerHandler as page listener and selects the preferred alias.
     * Without a devices manager the user is sent to AccountActivity and the host activity
     * finishes.
     */
    public void setViewPagerAdapter(String preferredDeviceAlias) {
        if (DevicesManager.getInstance() != null) {
            DevicesManager.getInstance().setDeviceUpdateListener(this);
            DevicesManager.getInstance().setDeviceListChangeListener(this);
            List<String> deviceAliasList = DevicesManager.getInstance().getDeviceAliasList(DevicesManager.DeviceOwner.ALL, false);

            if (deviceAliasList != null && !deviceAliasList.isEmpty()) {
                mCircularViewPagerAdapter = new CircularViewPagerAdapter(getContext(), deviceAliasList);
                mViewPager.setAdapter(mCircularViewPagerAdapter);
                CircularViewPagerHandler circularViewPagerHandler = new CircularViewPagerHandler(getContext(), mViewPager);
                circularViewPagerHandler.setOnPageChangeListener(createOnPageChangeListener);
                mViewPager.addOnPageChangeListener(circularViewPagerHandler);

                updateNavigationArrowsVisibility();

                // Jumps without animation, then posts the selection logic so mDevice and the rows
                // follow the chosen page once the pager has applied it.
                int pos = getCurrentViewPagerItem(preferredDeviceAlias, deviceAliasList);
                mViewPager.setCurrentItem(pos, false);
                mViewPager.post(() -> createOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem()));
                showNoDeviceView(false);
            } else {
                showNoDeviceView(true);
            }
        } else {
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Case-insensitive search through the adapter; a null, empty or unknown alias gives page 0.
     */
    private int getCurrentViewPagerItem(String preferredDeviceAlias, List<String> deviceAliasList) {
        if (preferredDeviceAlias == null || preferredDeviceAlias.isEmpty())
            return 0;
        for (int i = 0; i < mCircularViewPagerAdapter.getCount(); i++) {
            String deviceAlias = mCircularViewPagerAdapter.getItem(i);
            if (preferredDeviceAlias.equalsIgnoreCase(deviceAlias)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows a JavaScript-enabled web page in place of the pager when there are no cameras; the
     * page is loaded only when the view was not already visible, so repeated calls do not reload
     * it. Returns early when the activity is missing or finishing.
     */
    public void showNoDeviceView(boolean doShow) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        WebView webView = getView().findViewById(R.id.live_view_no_camera);
        if (doShow) {
            if (webView.getVisibility() != View.VISIBLE) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl("https://www.store.example/collections/lynx");
            }
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the initial rows once the list view exists; later updates go through
     * notifyCommonSettingsAdapter, which swaps rows into this adapter.
     */
    private void setCommonSettingsAdapter(ListView lv) {
        final ArrayList<CameraSettingsModel> common = getCameraCommonSettingsModel();
        mCommonSettingsAdapter = new CommonSettingsAdapter(getActivity(), common);
        lv.setAdapter(mCommonSettingsAdapter);
    }

    /**
     * Rebuilds the rows on the UI thread and swaps them in; skipped before
     * setCommonSettingsAdapter ran or after the activity ended, and the isAdded check covers a
     * detach between posting and running.
     */
    private void notifyCommonSettingsAdapter() {
        if (mCommonSettingsAdapter != null && Utils.isActivityAlive(getActivity())) {
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                final ArrayList<CameraSettingsModel> common = getCameraCommonSettingsModel();
                mCommonSettingsAdapter.swapItems(common);
                mCommonSettingsAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Fades the list in over 500 ms; visibility is set back to VISIBLE when the animation starts,
     * undoing the INVISIBLE set during page selection.
     */
    private void animateCommonListView() {
        if (getView() != null) {
            final ListView lv = getView().findViewById(R.id.common_settings_list_view);
            Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_interpolator);
            fadeInAnim.setDuration(500);
            fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    lv.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            lv.startAnimation(fadeInAnim);
        }

    }

    /**
     * Copies the device's event-recording and mobile-notification switches into shared
     * preferences, both as booleans and as the matching mode text, then rebuilds the rows. The
     * motion-detection row reads that mode text back, so this must run before the rows for a new
     * device are built. A null device skips the copy but still rebuilds.
     */
    private void checkCommonSettingsInitialStates(Device device) {
        boolean isOn;
        if (device != null) {
            isOn = DeviceUpdateUtil.SHARED_INSTANCE.isEventRecordingEnabled(device);
            SharedPrefsHelper.setEventRecordingEnabled(getActivity(), isOn);
            if (isOn) {
                SharedPrefsHelper.setMotionDetectionMode(getActivity(), getString(R.string.option_enabled_mode));
            } else {
                SharedPrefsHelper.setMotionDetectionMode(getActivity(), getString(R.string.option_disabled_mode));
            }

            isOn = DeviceUpdateUtil.SHARED_INSTANCE.isMobileNotificationEnabled(device);
            SharedPrefsHelper.setNotificationEnabled(getActivity(), isOn);
            if (isOn) {
                SharedPrefsHelper.setMobileNotificationMode(getActivity(), getString(R.string.mode_on_txt));
            } else {
                SharedPrefsHelper.setMobileNotificationMode(getActivity(), getString(R.string.mode_off_txt));
            }
        }
        notifyCommonSettingsAdapter();

    }

    /**
     * Owner label for a shared camera: the part of the alias before the first colon. Example:
     * alias abc:xyz gives abc; an alias with no colon is used whole; an empty alias yields no
     * token and stays empty.
     */
    private String getFriendsName() {
        if (mDevice == null) {
            return "";
        } else {
            String deviceAlias = mDevice.getDeviceAlias();
            StringTokenizer st = new StringTokenizer(deviceAlias, ":");
            String userName = null;

            if (st.hasMoreTokens()) {
                userName = st.nextToken();
            } else {
                userName = deviceAlias;
            }

            return String.format(getString(R.string.shared_by), userName);
        }
    }

    /**
     * Builds the quick-setting rows for mDevice in a fixed order: status icons, firmware alert,
     * highlight reels, motion detection, face recognition, subscription upgrade, each added only
     * when its check passes. It also shows the owner header for cameras that are not the user's
     * own. A null mDevice gives an empty list.
     */
    private ArrayList<CameraSettingsModel> getCameraCommonSettingsModel() {

        ArrayList<CameraSettingsModel> commonSettings = new ArrayList<>();

        if (mDevice == null)
            return commonSettings;

        // Hidden first so an own camera never keeps the label left from a shared one.
        if (ownerNameTextView != null) {
            ownerNameTextView.setVisibility(View.GONE);
        }

        if (!isMyDevice()) {
            if (ownerNameTextView != null) {
                ownerNameTextView.setText(getFriendsName());
                ownerNameTextView.setVisibility(View.VISIBLE);
            }
        }

        // Camera status bar icons option
        if (isCameraStatusAvailable()) {
            final CameraSettingsModel cameraStatusModel = new CameraSettingsModel(CAMERA_SETTINGS_CAMERA_STATUS_ICONS);
            cameraStatusModel.setType("cameraStatusIcons");
            cameraStatusModel.setEnabled(true);
            final DevicePower power;
            final int batteryLevel;
            final Bundle camStatusBundle = new Bundle();

            // The network chain may be missing at any step, so it is probed in a try block and the
            // strength is stored only when present.
            Object networkStrength = null;
            try {
                networkStrength = mDevice.getNetwork().getEthernet().getStrength();
            } catch (Exception e) {}


            if (networkStrength != null) {
                camStatusBundle.putInt("wifiStrength", mDevice.getNetwork().getEthernet().getStrength());
            }
            // Battery values are stored only when a level exists; the charging flag is true if the
            // battery charges, the solar cell produces, or the source is AC. Example: level 40 on
            // AC gives batteryLevel 40 and isCharging true.
            power = mDevice.getStatus().getPower();
            if (power != null && power.getBatteryLevel() != null) {
                batteryLevel = power.getBatteryLevel();
                boolean isCharging = false;
                if (power.isBatteryCharging() || power.isSolarCellProducing() ||
                        power.getPowerSource() == DevicePower.PowerSource.AC) {
                    isCharging = true;
                }
                camStatusBundle.putBoolean("isCharging", isCharging);
                camStatusBundle.putInt("batteryLevel", batteryLevel);

            }

            cameraStatusModel.setCameraStatuses(camStatusBundle);
            commonSettings.add(cameraStatusModel);
        }

        // Firmware update alert option
        if (DeviceSettingsHelper.canUpdateFirmware(mDevice) && (isNewFwAvailable(mDevice) || FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(mDevice))) {
            // Shown while an upgrade runs or a differing version is known, and only for devices
            // DeviceSettingsHelper allows to update; the headline reflects which case holds.
            final CameraSettingsModel fwUpdateModel = new CameraSettingsModel(CAMERA_SETTINGS_FIRMWARE_UPDATE);
            fwUpdateModel.setType("text");
            if (FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(mDevice)) {
                fwUpdateModel.setHeadLine(getString(R.string.updating_firmware));
            } else {
                fwUpdateModel.setHeadLine(getString(R.string.new_firmware_available));
            }
            fwUpdateModel.setEnabled(true);

            commonSettings.add(fwUpdateModel);
        }

        // Highlight reel option

        if (DeviceSettingsHelper.hasPetHighlights(mDevice)) {
            final CameraSettingsModel phrModel = new CameraSettingsModel(CAMERA_SETTINGS_HIGHLIGHT_REELS);
            phrModel.setType("iconText");
            phrModel.setEnabled(true);
            phrModel.setIcon(getString(R.string.icon_highlight_reel));
            phrModel.setHeadLine(getString(R.string.quick_settings_title_pet_highlight_reel));
            commonSettings.add(phrModel);
        }


        if (DeviceSettingsHelper.hasMotionDetection(mDevice)) {
            // Motion detection option
            final CameraSettingsModel motionDetectionModel = new CameraSettingsModel(CAMERA_SETTINGS_MOTION_DETECTION);
            motionDetectionModel.setType("iconText");
            motionDetectionModel.setEnabled(true);
            motionDetectionModel.setIcon(getString(R.string.icon_motion_detection));
            motionDetectionModel.setHeadLine(getString(R.string.quick_settings_title_motion_detection));
            // Enabled only for an online camera, overriding the earlier setEnabled(true).
            if (mDevice != null && mDevice.getStatus().isOnline()) {
                motionDetectionModel.setEnabled(true);
            } else {
                motionDetectionModel.setEnabled(false);
            }

            // Mode text comes from preferences written by checkCommonSettingsInitialStates. Unless
            // it equals the disabled text, the description combines the mode with the notification
            // state, which counts as on if the device or any face identity has push enabled.
            String markerDetectionPref = SharedPrefsHelper.getMotionDetectionMode(getActivity());
            String notification = !isMobileNotificationEnabled() ? getString(R.string.mode_off_txt) : getString(R.string.mode_on_txt);
            // The stored mode comes from the option_enabled_mode or option_disabled_mode
            // resources. This check compares against the option_disabled_mode resource text.
            if (!getString(R.string.option_disabled_mode).equals(markerDetectionPref)) {
                motionDetectionModel.setDescription(String.format(getString(R.string.motion_detection_mode), markerDetectionPref, notification));
            } else {
                motionDetectionModel.setDescription(markerDetectionPref);
            }
            commonSettings.add(motionDetectionModel);
        }

        if (DeviceSettingsHelper.hasCamFdCloudFr(mDevice)) {
            // Face recognition option
            final CameraSettingsModel faceRecognitionModel = new CameraSettingsModel(CAMERA_SETTINGS_FACE_RECOGNITION);
            faceRecognitionModel.setType("iconText");
            faceRecognitionModel.setEnabled(true);
            faceRecognitionModel.setIcon(getString(R.string.icon_facial_recognition));
            faceRecognitionModel.setHeadLine(getString(R.string.quick_settings_title_face_recognition));

            // Counts known faces by dropping the identity with id -1 once. Example: three
            // identities including -1 give 2; a list holding only -1 gives 0, and the clamp keeps
            // the count from going negative.
            int numFaces = 0;
            List<FaceIdentity> faceIdentities = FacesManager.getInstance().getFaceIdentityList();
            if (faceIdentities != null) {
                boolean hasUnknownFaceIdentity = false;
                for (FaceIdentity fi : faceIdentities) {
                    if ("-1".equals(fi.getId())) {
                        hasUnknownFaceIdentity = true;
                        break;
                    }
                }

                numFaces = faceIdentities.size() + (hasUnknownFaceIdentity ? -1 : 0);  // not include Unknown in count
                if (numFaces < 0) numFaces = 0;
            }
            String faceRecognitionDesc = String.format(getString(R.string.fdfr_settings_desc), numFaces);
            faceRecognitionModel.setDescription(faceRecognitionDesc);

            if (mDevice != null && mDevice.getStatus().isOnline()) {
                faceRecognitionModel.setEnabled(true);
            } else {
                faceRecognitionModel.setEnabled(false);
            }
            commonSettings.add(faceRecognitionModel);
        }

        // Subscription upgrade alert option

        boolean upgradeAvailable = isDeviceEligibleForUserLevelSubscription(mDevice);
        // The upgrade row depends on the product list cached by retrieveUserLevelSubscriptionList;
        // until that fetch returns, the row is absent.
        if (upgradeAvailable) {
            final CameraSettingsModel addSubscriptionModel = new CameraSettingsModel(CAMERA_SETTINGS_SUBSCRIPTION_UPGRADE);
            addSubscriptionModel.setType("iconText");
            addSubscriptionModel.setEnabled(true);
            addSubscriptionModel.setIcon(getString(R.string.icon_add_subscription));
            addSubscriptionModel.setHeadLine(getString(R.string.quick_settings_title_subscription));
            commonSettings.add(addSubscriptionModel);
        }

        return commonSettings;
    }

    /**
     * True if the device's own mobile notifications are on, or else any cached face identity has
     * push notifications enabled; used to word the motion row.
     */
    private boolean isMobileNotificationEnabled() {
        if (DeviceUpdateUtil.SHARED_INSTANCE.isMobileNotificationEnabled(mDevice)) {
            return true;
        }
        List<FaceIdentity> faceIdentityList = FacesManager.getInstance().getFaceIdentityList();
        if (faceIdentityList != null) {
            for (FaceIdentity face : faceIdentityList) {
                if (face.getNotification() != null && face.getNotification().isPushEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * True when any user-level product lists this device's id; stops at the first match. A missing
     * product list or device id gives false.
     */
    private boolean isDeviceEligibleForUserLevelSubscription(Device device) {
        if (device == null || device.getDeviceId() == null) {
            return false;
        }

        boolean upgradeAvailable = false;
        List<Product> availableSubscriptionProducts = ServicesManager.getInstance().getUserLevelAvailableSubscriptionList();
        if (availableSubscriptionProducts != null) {
            for (Product product : availableSubscriptionProducts) {
                List<String> availableDeviceIds = product.getDeviceIds();
                if (availableDeviceIds != null && availableDeviceIds.contains(device.getDeviceId())) {
                    // Found an upgrade which can be applied to this device.
                    upgradeAvailable = true;
                    break;
                }
            }
        }
        return upgradeAvailable;
    }

    /**
     * Reports an upgrade when the cached firmware info shows an upgrade version that differs from
     * the current one. When hardware or firmware info is missing it requests them and returns
     * false; onFirmwareInfoRetrievalSucceeded follows up when they arrive. Example: current 1.2
     * and upgrade 1.3 give true; equal strings or a missing upgrade version give false.
     */
    private boolean isNewFwAvailable(Device device) {

        // Offline or sleeping cameras never report an update, and no fetch is made for them.
        if (device == null || Utils.isDeviceOfflineOrSleeping(device))
            return false;


        DeviceHardware hardwareInfo = device.getHardware();

        if (hardwareInfo == null) {
            String deviceId = device.getDeviceId();
            if (deviceId != null && !deviceId.isEmpty()) {
                DevicesManager.getInstance().retrieveFirmwareInfo(deviceId, this);
            }
            return false;
        }


        FirmwareInfo firmwareInfo = hardwareInfo.getFirmwareInfo();
        if (firmwareInfo == null) {
            String deviceId = device.getDeviceId();
            if (deviceId != null && !deviceId.isEmpty()) {
                DevicesManager.getInstance().retrieveFirmwareInfo(deviceId, this);
            }
            return false;
        }

        String currentVersion = firmwareInfo.getCurrentVersion();
        FirmwareUpgradeAvailable fwUpgradeAvailable = firmwareInfo.getUpgradeAvailable();

        if (currentVersion == null || currentVersion.isEmpty() || fwUpgradeAvailable == null) {
            return false;
        }

        String upgradeVersion = fwUpgradeAvailable.getVersion();
        if (upgradeVersion == null || upgradeVersion.equals(currentVersion)) {
            return false;
        }

        return true;
    }

    /**
     * Status icons need an awake device, the settingsGeneral permission among the permissions of
     * the user's roles, and at least one of a battery level or a network strength.
     */
    private boolean isCameraStatusAvailable() {

        // If the device is not online we don't have these params necessary for display.
        if (mDevice == null || mDevice.getStatus() == null || Utils.isDeviceOfflineOrSleeping(mDevice))
            return false;

        // If we don't have permission to do get settings.
        List<String> roleIds = DeviceSettingsHelper.userAccessInfoRoleIds(mDevice);
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }

        List<String> permissionIds = AccessControlManager.permissionIdsForRoleIds(roleIds);
        if (permissionIds == null || permissionIds.isEmpty() || !permissionIds.contains("settingsGeneral")) {
            return false;
        }

        boolean hasBattery = mDevice.getStatus().getPower() != null && mDevice.getStatus().getPower().getBatteryLevel() != null;
        boolean hasWifi = mDevice.getNetwork() != null && mDevice.getNetwork().getEthernet() != null && mDevice.getNetwork().getEthernet().getStrength() != null;
        return hasBattery || hasWifi;
    }

    /**
     * Message order: the low-battery warning first, then the out-of-date text with current and
     * next versions, or the updating text while an upgrade runs.
     */
    private String getFwUpdateMsg(Device device) {
        if (isCameraBatteryLevelTooLow()) {
            return getString(R.string.firmware_update_low_battery_warning);
        }else {
            if (!FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(device)) {
                String fwName = device.getHardware().getFirmwareVersion();
                String nextFwName = device.getNewFirmwareVersion();
                return String.format(getString(R.string.warning_firmware_out_of_date), fwName, nextFwName);
            }else {
                return getString(R.string.updating_firmware);
            }
        }
    }

    /**
     * Too low only when both values exist and the level is strictly below the threshold. Example:
     * 15 with threshold 20 is too low; 20 with 20 is not.
     */
    private boolean isCameraBatteryLevelTooLow() {
        if (mDevice == null || mDevice.getStatus() == null || mDevice.getStatus().getPower() == null) {
            return false;
        }

        // If the camera battery level is below the threshold, show warning.
        Integer batteryLevel = mDevice.getStatus().getPower().getBatteryLevel();
        Integer batteryThreshold = mDevice.getStatus().getPower().getBatteryLevelThresholdForFirmwareUpgrade();
        return batteryLevel != null && batteryThreshold != null && batteryLevel < batteryThreshold;
    }

    /**
     * Removes every pending callback and message first, so only the newest delayed start survives.
     * Example: calls with 500 and then 100 ms leave only the 100 ms start.
     */
    private void startVideoOnPostDelayed(int delayMillis) {
        Runnable runnable = () -> { startVideo(); };
        videoStartHandler.removeCallbacksAndMessages(null);
        videoStartHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs only on the visible live view and never during a firmware upgrade. A sleeping or waking
     * camera shows the wake-up progress and sets cameraWakingUp instead of streaming, and
     * startVideoOnDeviceUpdated starts the stream later. The page is redrawn either way.
     */
    private void startVideo() {
        if (!isLiveViewFragVisible()) {
            return;
        }

        if (mDevice == null || mDevice.getStatus() == null || mDevice.getStatus().isFirmwareUpgradeInProgress()) {
            return;
        }

        if (Utils.isDeviceSleeping(mDevice) || Utils.isDeviceWakingUp(mDevice)) {
            cameraWakingUp = true;
            updateWakeUpProgress();
        } else if (Utils.isDeviceOnline(mDevice)) {
            TendVideoPlayerUtil.SHARED_INSTANCE.startVideo(mDevice);
        }

        updateCameraView();
    }

    /**
     * Draws one of three states on the current page: the stream surface for online, sleeping or
     * waking cameras not upgrading firmware; an updating-firmware message; or the offline icon
     * with a help button. It first binds the page's views to the shared player unless full-screen
     * mode holds them.
     */
    private void updateCameraView() {
        if (mViewPager == null)
            return;

        View currentView = mViewPager.getCurrentView();
        if (currentView == null) {
            return;
        }

        final VideoPlayerGLSurface videoSurface = currentView.findViewById(R.id.glSurfaceView);
        setCameraName((TextView) currentView.findViewById(R.id.camera_display_name));

        final LinearLayout offlineView = currentView.findViewById(R.id.offline_icon_layout);
        final View videoLoaderView = currentView.findViewById(R.id.orgami_progress_layout);
        final LinearLayout playIconLayout = currentView.findViewById(R.id.play_icon_layout);
        setVideoPlayerContainer(videoSurface, videoLoaderView, offlineView);

        boolean onlineOrSleeping = mDevice != null && (Utils.isDeviceOnline(mDevice) || Utils.isDeviceSleeping(mDevice) || Utils.isDeviceWakingUp(mDevice));
        if (onlineOrSleeping && !FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(mDevice)) {
            videoSurface.setVisibility(View.VISIBLE);
            // While waking, the offline layout carries the wake-up animation, so it is left
            // visible.
            if (!cameraWakingUp) {
                offlineView.setVisibility(View.INVISIBLE);
            }
            TendVideoPlayerUtil.SHARED_INSTANCE.setSurfaceVisibleState(true);
            // No device in the shared player means nothing is streaming; a play button and the
            // preview image replace the loader, and tapping play calls startVideo.
            if (TendVideoPlayerUtil.SHARED_INSTANCE.getDevice() == null && !cameraWakingUp) {
                // current video isn't playing
                playIconLayout.setVisibility(View.VISIBLE);
                playIconLayout.setOnClickListener(v -> startVideo());
                videoLoaderView.setVisibility(View.INVISIBLE);
                TendVideoPlayerUtil.SHARED_INSTANCE.showPreviewImage(mDevice.getDeviceId());
            } else {
                playIconLayout.setVisibility(View.INVISIBLE);
            }
        } else if (FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(mDevice)) {
            offlineView.setVisibility(View.VISIBLE);
            TextView newText = offlineView.findViewById(R.id.offline_icon_view);
            final LinearLayout descView = offlineView.findViewById(R.id.offline_icon_desc);
            newText.setText(getString(R.string.icon_agitated_circle));
            videoSurface.setVisibility(View.INVISIBLE);
            descView.setVisibility(View.VISIBLE);
            TextView descTitle = offlineView.findViewById(R.id.offline_icon_desc_title);
            descTitle.setVisibility(View.VISIBLE);
            descTitle.setText(R.string.updating_firmware_msg);
            descView.findViewById(R.id.offline_icon_desc_body).setVisibility(View.GONE);
            descView.findViewById(R.id.offline_icon_tooltip_button).setVisibility(View.GONE);
        } else {
            videoLoaderView.setVisibility(View.INVISIBLE);
            playIconLayout.setVisibility(View.INVISIBLE);
            videoSurface.setVisibility(View.INVISIBLE);
            TendVideoPlayerUtil.SHARED_INSTANCE.setSurfaceVisibleState(false);
            offlineView.setVisibility(View.VISIBLE);
            showRegularOfflineIcon(offlineView);
        }

    }

    /**
     * Handler and runnable for the wake-up animation; the runnable alternates two icons every 1000
     * ms and re-posts itself only while the offline layout is visible, and updateWakeUpProgress
     * removes it when waking ends.
     */
    Handler wakeupIconHandler = new Handler();
    Runnable wakeupIconRunnable = new Runnable() {
        // Its parity picks the icon; the counter is kept across restarts of the animation.
        int iconIndex = 0;
        @Override
        public void run() {
            if (mViewPager == null)
                return;

            View currentView = mViewPager.getCurrentView();
            if (currentView == null) {
                return;
            }
            View offlineLayout = currentView.findViewById(R.id.offline_icon_layout);
            TextView iconView = offlineLayout.findViewById(R.id.offline_icon_view);

            // Ends the loop quietly once the activity is gone or the icon view is absent.
            if (!Utils.isActivityAlive(getActivity()) || iconView == null) {
                return;
            }

            if (offlineLayout.getVisibility() == View.VISIBLE) {
                if (iconIndex % 2 == 0) {
                    iconView.setText(R.string.icon_camera_wake_up1);
                } else {
                    iconView.setText(R.string.icon_camera_wake_up2);
                }
                wakeupIconHandler.postDelayed(this, 1000);
                iconIndex++;
            }
        }
    };

    /**
     * Shows the wake-up state for the current page. A sleeping camera gets the wake-up message and
     * a waking one the almost-done message; both restart the animation, removing any earlier post
     * so only one loop runs. Otherwise the animation stops and the layout is hidden for an online
     * camera or shows the regular offline state.
     */
    private void updateWakeUpProgress() {
        if (mViewPager == null)
            return;

        View currentView = mViewPager.getCurrentView();
        if (currentView == null) {
            return;
        }
        View offlineLayout = currentView.findViewById(R.id.offline_icon_layout);
        TextView iconView = offlineLayout.findViewById(R.id.offline_icon_view);
        TextView titleView = offlineLayout.findViewById(R.id.offline_icon_desc_title);
        View tooltipButton = offlineLayout.findViewById(R.id.offline_icon_tooltip_button);
        View descView = offlineLayout.findViewById(R.id.offline_icon_desc);

        if (cameraWakingUp && Utils.isDeviceSleeping(mDevice)) {
            offlineLayout.setVisibility(View.VISIBLE);
            iconView.setText(R.string.icon_camera_wake_up1);
            titleView.setText(R.string.cam_wake_up_message);
            descView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            tooltipButton.setVisibility(View.GONE);
            if (wakeupIconHandler != null) {
                wakeupIconHandler.removeCallbacks(wakeupIconRunnable);
                wakeupIconHandler.post(wakeupIconRunnable);
            }
        } else if (cameraWakingUp && Utils.isDeviceWakingUp(mDevice)) {
            offlineLayout.setVisibility(View.VISIBLE);
            titleView.setText(R.string.cam_wake_up_almost_done_message);
            iconView.setText(R.string.icon_camera_wake_up1);
            descView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            tooltipButton.setVisibility(View.GONE);
            if (wakeupIconHandler != null) {
                wakeupIconHandler.removeCallbacks(wakeupIconRunnable);
                wakeupIconHandler.post(wakeupIconRunnable);
            }
        } else {
            if (Utils.isDeviceOnline(mDevice)) {
                offlineLayout.setVisibility(View.INVISIBLE); // always invisible when camera online
            } else {
                showRegularOfflineIcon(offlineLayout);
            }

            if (wakeupIconHandler != null) {
                LogUtils.println("----- ending wake up handler");
                wakeupIconHandler.removeCallbacks(wakeupIconRunnable);
            }
        }
    }

    /**
     * Fills the offline layout with the offline icon, the default text and a help button. The
     * button opens troubleshooting, with the dedicated solar item when the Utils model check
     * accepts the camera's hardware model.
     */
    private void showRegularOfflineIcon(View offlineLayout) {
        TextView newText = offlineLayout.findViewById(R.id.offline_icon_view);
        newText.setText(R.string.icon_offline);
        TextView titleView = offlineLayout.findViewById(R.id.offline_icon_desc_title);
        titleView.setText(R.string.offline_icon_desc_default);
        titleView.setVisibility(View.VISIBLE);
        offlineLayout.findViewById(R.id.offline_icon_desc_body).setVisibility(View.GONE);
        TextView tooltipBtn = offlineLayout.findViewById(R.id.offline_icon_tooltip_button);
        tooltipBtn.setText(R.string.get_help);
        tooltipBtn.setVisibility(View.VISIBLE);
        tooltipBtn.setOnClickListener((View view) -> {
            if (!Utils.isActivityAlive(getActivity())) {
                return;
            }

            Intent intent = new Intent(getContext(), TroubleshootingActivity.class);
            String cameraModel = mDevice != null && mDevice.getHardware() != null ? mDevice.getHardware().getModel() : null;
            TroubleshootingActivity.TroubleshootingItem item = TroubleshootingActivity.TroubleshootingItem.OFFLINE_CAMERA;
            if (Utils.isLynxSolarModel(cameraModel))
                item = TroubleshootingActivity.TroubleshootingItem.OFFLINE_CAMERA_LYNX_SOLAR;
            intent.putExtra("troubleshootingItem", item);
            getContext().startActivity(intent);
        });
    }

    /**
     * Shows a firmware dialog for a critical or important upgrade. Returns true once an upgrade
     * exists, the device is not just after an update, and the level is not NORMAL; false means no
     * dialog was started. Missing hardware or firmware info triggers a fetch and returns false,
     * and onFirmwareInfoRetrievalSucceeded calls back in when it arrives.
     */
    private boolean promptFirmwareUpgrade(final Device device) {
        if (fwUpgradeDialogShown || device == null) {
            return false;
        }

        DeviceHardware hardwareInfo = device.getHardware();
        if (hardwareInfo == null) {
            String deviceId = device.getDeviceId();
            if (deviceId != null && !deviceId.isEmpty()) {
                DevicesManager.getInstance().retrieveFirmwareInfo(deviceId, this);
            }
            return false;
        }

        FirmwareInfo firmwareInfo = hardwareInfo.getFirmwareInfo();
        if (firmwareInfo == null) {
            String deviceId = device.getDeviceId();
            if (deviceId != null && !deviceId.isEmpty()) {
                DevicesManager.getInstance().retrieveFirmwareInfo(deviceId, this);
            }
            return false;
        }
        final DeviceStatus status = device.getStatus();
        if (status == null) {
            return false;
        }
        if (status.isFirmwareUpgradeInProgress()) {
            // Firmware upgrade is already in progress, don't show alert.
            return false;
        }
        final FirmwareUpgradeAvailable upgrade = firmwareInfo.getUpgradeAvailable();
        // Also skipped right after a firmware update, as the status flag reports.
        if (upgrade == null || status.isAfterFirmwareUpdate() || upgrade.getImportanceLevel() == UpgradeImportanceLevel.NORMAL) {
            // No important firmware upgrade to announce, do not notify user.
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.firmware_update_alert_title);

        String deviceName = device.getSettings().getDisplayName();
        builder.setPositiveButton(R.string.firmware_update_now_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startFwUpdateActivity();
            }
        });
        final AlertDialog dialog;
        // A critical upgrade gets a dialog that cannot be cancelled and offers only the update
        // button.
        if (upgrade.getImportanceLevel() == UpgradeImportanceLevel.CRITICAL) {
            builder.setMessage(String.format(getString(R.string.firmware_update_alert_message_critical), deviceName));
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    fwUpgradeDialogShown = false;
                }
            });
            fwUpgradeDialogShown = true;
            dialog.show();
        } else if (upgrade.getImportanceLevel() == UpgradeImportanceLevel.IMPORTANT) {
            // An important upgrade adds a remind-me-later button, and its dialog is shown only
            // after the stored postponement date is checked.
            builder.setMessage(String.format(getString(R.string.firmware_update_alert_message_important), deviceName));
            builder.setNegativeButton(R.string.firmware_update_remind_me_later_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    postponeFirmwareUpgrade(device);
                }
            });

            dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    fwUpgradeDialogShown = false;
                }
            });
            // The flag is set before the asynchronous check so that a second call made meanwhile
            // returns false. It is cleared in onDismiss, or when the retrieval decides not to
            // show the dialog.
            fwUpgradeDialogShown = true;
            // Make sure more than one day passed since last firmware upgrade postponement and then show the alert.
            UiSettingsManager.getInstance().retrieveUiSettingsForDevice(device.getDeviceId(), new FirmwareUiSettingsListnerInstance(dialog));
        }
        return true;
    }

    /**
     * Records the current time as the postponement in the device's UI settings, creating the
     * settings objects when absent, and saves them. FirmwareUiSettingsListnerInstance compares
     * this date with now minus one day. Example: postponed at 10:00, the dialog stays suppressed
     * until 10:00 the next day.
     */
    private void postponeFirmwareUpgrade(Device device) {
        if (device == null || device.getDeviceId() == null) {
            return;
        }
        String deviceId = device.getDeviceId();
        UiSettingsForDevice uiSettingsForDevice = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId);
        if (uiSettingsForDevice == null) {
            uiSettingsForDevice = new UiSettingsForDevice();
        }
        FirmwareUiSettings firmwareUiSettings = uiSettingsForDevice.getFirmwareUiSettings();
        if (firmwareUiSettings == null) {
            firmwareUiSettings = new FirmwareUiSettings();
            uiSettingsForDevice.setFirmwareUiSettings(firmwareUiSettings);
        }
        firmwareUiSettings.setImpRmdDttm(new Date());
        UiSettingsManager.getInstance().updateUiSettingsForDevice(deviceId, uiSettingsForDevice, this);
    }

    /**
     * Reads mDevice rather than a parameter, so it opens the firmware screen for the camera
     * selected when the button is tapped.
     */
    private void startFwUpdateActivity() {
        Intent intent = new Intent(getContext(), FirmwareUpdateActivity.class);
        intent.putExtra("deviceAlias", mDevice.getDeviceAlias());
        startActivity(intent);
    }

    /**
     * Offers adding a face at most once per device: only for devices
     * DeviceSettingsHelper.hasCamFdCloudFr accepts and whose preference flag still asks for it,
     * and the flag is cleared as soon as the dialog is shown, whatever the user picks.
     */
    private void promptFdfrProfile(Device device) {
        if (!DeviceSettingsHelper.hasCamFdCloudFr(device) || !SharedPrefsHelper.isFdfrProfileAlertNeeded(getContext(), device.getDeviceId())) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // A custom title view gives a bold 17 sp black title with 40 px padding except 10 px at
        // the bottom.
        TextView titleView = new TextView(getContext());
        titleView.setText(R.string.face_add_dialog_title);
        titleView.setTextSize(17);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(40,40,40,10);
        builder.setCustomTitle(titleView);
        builder.setMessage(R.string.face_add_dialog_message);
        // The add button reads mDevice at tap time.
        builder.setPositiveButton(R.string.face_add_button, (DialogInterface dialog, int id) -> {
            Intent intent = new Intent(getContext(), FaceRecognitionActivity.class);
            intent.putExtra("faceForwardFrag", "addNameFrag");
            intent.putExtra("deviceId", mDevice.getDeviceId());
            startActivity(intent);
        });
        builder.setNegativeButton(R.string.face_not_now_button, null);
        builder.show();
        SharedPrefsHelper.setFdfrProfileAlertNeeded(getContext(), device.getDeviceId(), false);
    }

    private boolean isMyDevice() {
        return (mDevice != null && mDevice.isMyDevice());
    }

    private void showOfflineMode() {
        View currentView = mViewPager.getCurrentView();
        if (currentView == null) {
            return;
        }

        final VideoPlayerGLSurface videoSurface = currentView.findViewById(R.id.glSurfaceView);
    }

    /**
     * Stops the shared player and clears cameraWakingUp, which makes updateWakeUpProgress stop the
     * wake-up animation and redraw the offline layout.
     */
    private void stopVideo() {
        TendVideoPlayerUtil.SHARED_INSTANCE.stopVideo();
        cameraWakingUp = false;
        updateWakeUpProgress();
    }

    private void setCameraName(TextView cameraNameTxtView) {
        if (mDevice != null && cameraNameTxtView != null) {
            String displayName = mDevice.getSettings().getDisplayName();
            cameraNameTxtView.setText(displayName);
        }
    }

    /**
     * In full-screen mode the shared player keeps its current surface, so page views are not bound
     * to it.
     */
    private void setVideoPlayerContainer(VideoPlayerGLSurface glSurfaceView, View loaderLayout, LinearLayout offlineContainerLayout) {
        if (TendVideoPlayerUtil.SHARED_INSTANCE.isFullScreenMode())
            return;

        TendVideoPlayerUtil.SHARED_INSTANCE.setVideoContainer(getActivity(), glSurfaceView, loaderLayout, offlineContainerLayout);
    }

    /**
     * Routes view taps by id: the arrows move the pager one page, the camera views open controls,
     * the settings view opens settings.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_arrow_view:
                showNextFrag();
                break;
            case R.id.left_arrow_view:
                showPreviousFrag();
                break;
            case R.id.camera_view_icon:
                openCameraControls(mDevice);
                break;
            case R.id.camera_full_view_layout:
                openCameraControls(mDevice);
                break;
            case R.id.camera_setting_view:
                openCameraSettings(mDevice);
                break;
        }
    }

    /**
     * Moves by the enum's value with animation, only when the resulting index is not negative.
     */
    private void changePageInViewPager(Utils.cameraViewPagerEnum cameraViewPagerEnum) {
        if (mViewPager.getCurrentItem() + cameraViewPagerEnum.getValue() >= 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + cameraViewPagerEnum.getValue(), true);
        }
    }

    /**
     * Bounded by the adapter count with no wrap: with 3 cameras the arrows move between pages 0
     * and 2.
     */
    private void showNextFrag() {
        if (mViewPager.getCurrentItem() < mCircularViewPagerAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    private void showPreviousFrag() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * The left arrow shows only past page 0, the right only before the last page; with a single
     * camera both hide.
     */
    private void updateNavigationArrowsVisibility() {
        if (getView() == null) {
            return;
        }

        LinearLayout leftIconLayout = getView().findViewById(R.id.left_icon_layout);
        LinearLayout rightIconLayout = getView().findViewById(R.id.right_icon_layout);
        int pos = mViewPager.getCurrentItem();
        LogUtils.println("updateNavigationArrowsVisibility: currentItem=" + pos);

        if (pos > 0) {
            if (leftIconLayout != null) leftIconLayout.setVisibility(View.VISIBLE);
            if (mLeftArrow != null) mLeftArrow.setVisibility(View.VISIBLE);
        } else {
            if (leftIconLayout != null) leftIconLayout.setVisibility(View.INVISIBLE);
            if (mLeftArrow != null) mLeftArrow.setVisibility(View.INVISIBLE);
        }

        if (pos < mCircularViewPagerAdapter.getCount() - 1) {
            if (rightIconLayout != null) {
                rightIconLayout.setVisibility(View.VISIBLE);
            }
            if (mRightArrow != null) {
                mRightArrow.setVisibility(View.VISIBLE);
            }
        } else {
            if (rightIconLayout != null) {
                rightIconLayout.setVisibility(View.INVISIBLE);
            }
            if (mRightArrow != null) {
                mRightArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * While the camera upgrades firmware, settings are replaced by the firmware screen. CLEAR_TOP
     * with SINGLE_TOP reuses an existing settings activity on the back stack instead of stacking a
     * new one, and its result comes back to onActivityResult.
     */
    private void openCameraSettings(Device d) {
        if (d != null) {
            if (FirmwareUpdateUtil.SHARED_INSTANCE.isUpgradingFW(d)) {
                startFwUpdateActivity(d.getDeviceAlias());
            } else {
                Intent intent = new Intent(getActivity(), CameraSettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("deviceAlias", d.getDeviceAlias());
                startActivityForResult(intent, REQUEST_CODE_CAMERA_SETTINGS_ACTIVITY);
            }
        }
    }

    /**
     * Online check used before opening controls.
     */
    private boolean isDeviceAvailable(Device d) {
        return d != null && d.getStatus().isOnline();
    }

    /**
     * Sets startingCameraControlsActivity so the coming onPause keeps the stream; the request code
     * 0 from startNewActivity is not one onActivityResult handles.
     */
    private void openCameraControls(Device d) {
        if (isDeviceAvailable(d)) {
            startingCameraControlsActivity = true;
            startNewActivity(CameraControlsActivity.class, d.getDeviceAlias());
        }
    }

    /**
     * Started through the activity with the settings-option request code, so the result is
     * delivered to the activity rather than to this fragment.
     */
    private void openPetHighlightsOptions(Device d) {
        if (DevicesManager.getInstance() == null || d == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), PetHighlightGenerateActivity.class);
        intent.putExtra("deviceAlias", d.getDeviceAlias());
        getActivity().startActivityForResult(intent, REQUEST_CODE_CAMERA_SETTINGS_OPTION_ACTIVITY);
    }

    private void startNewActivity(Class className, String deviceAlias) {
        startNewActivity(className, deviceAlias, 0);
    }

    /**
     * Passes the device alias as the deviceAlias extra and waits for a result under the given
     * request code.
     */
    private void startNewActivity(Class className, String deviceAlias, int requestCode) {
        Intent intent = new Intent(getActivity(), className);
        intent.putExtra("deviceAlias", deviceAlias);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A message dialog that cannot be cancelled and is closed only by its cancel button.
     */
    private void buildAlert(int msg) {
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel_txt), null)
                .show();
    }

    /**
     * Compares the simple class names of the shared player's parent activity and MainActivity.
     */
    private boolean isMainActivity() {
        Class className = TendVideoPlayerUtil.SHARED_INSTANCE.getParentActivity().getClass();
        return className.getSimpleName().equals(MainActivity.class.getSimpleName());
    }

    private void startFwUpdateActivity(String deviceName) {
        Intent intent = new Intent(getActivity(), FirmwareUpdateActivity.class);
        intent.putExtra("deviceAlias", deviceName);
        startActivity(intent);
    }

    //______________________________________________________________________________________________
    // DEVICES API LISTENER METHODS
    //______________________________________________________________________________________________

    @Override
    public void onDeviceUpdated(String deviceId) {
        // Handles a changed device on the UI thread. If the device is the pending deep-link target
        // and already has a page, the pager jumps there and the id is cleared. If its alias has no
        // page, the whole list is refreshed; if it is the selected camera, mDevice and the view
        // are refreshed and a waiting stream may start. Afterwards a missing service status is
        // requested.
        if (!Utils.isActivityAlive(getActivity())) {
            return;
        }

        if (deviceId == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // Stays true when the adapter is missing or the alias has no page, forcing a list
            // refresh.
            boolean hardResetViewPager = true;
            if (mCircularViewPagerAdapter != null) {
                Device deviceToSet = DevicesManager.getInstance().getDeviceById(deviceId);
                String deviceAliasToSet = null;
                if (deviceToSet != null) {
                    deviceAliasToSet = deviceToSet.getDeviceAlias();
                }

                if (deviceAliasToSet != null) {
                    for (int i = 0; i < mCircularViewPagerAdapter.getCount(); i++) {
                        String deviceAlias = mCircularViewPagerAdapter.getItem(i);
                        if (deviceAliasToSet.equalsIgnoreCase(deviceAlias)) {
                            hardResetViewPager = false;
                            if (deviceIdFromDeepLink != null && deviceIdFromDeepLink.equalsIgnoreCase(deviceId)) {
                                if (mViewPager != null) {
                                    mViewPager.setCurrentItem(i);
                                    mViewPager.post(() -> createOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem()));
                                    updateCameraView();
                                    notifyCommonSettingsAdapter();
                                    deviceIdFromDeepLink = null;

                                    if (Utils.isDeviceOnline(deviceToSet)) {
                                        startVideoOnPostDelayed(100);
                                    }
                                    // Leaves only this lambda; the service-status check after
                                    // runOnUiThread still runs.
                                    return;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            if (hardResetViewPager) {
                notifyViewPagerAdapter();
            } else {
                // Updates for other cameras are ignored here; mDevice is re-read so the view uses
                // the manager's current data.
                if (mDevice == null || deviceId.equalsIgnoreCase(mDevice.getDeviceId())) {
                    mDevice = DevicesManager.getInstance().getDeviceById(deviceId);
                    updateCameraView();
                    notifyCommonSettingsAdapter();
                    startVideoOnDeviceUpdated();
                }
            }
        });

        if (ServicesManager.getInstance().getServiceStatusFull(deviceId) == null) {
            retrieveServiceStatus(DevicesManager.getInstance().getDeviceById(deviceId));
        }
    }

    @Override
    public void onDeviceAdded(String deviceAlias) {
        // Keeps the selected camera selected after the list grows. With no selection yet, an
        // adapter is built that prefers the new alias. After the list refresh, the old alias is
        // looked up; if it vanished the pager goes to page 0 and the selection is treated as new,
        // otherwise the stream and prompts are left alone.
        String deviceAliasToSet = null;
        if (mDevice != null) {
            deviceAliasToSet = mDevice.getDeviceAlias();
        } else {
            getActivity().runOnUiThread(() -> setViewPagerAdapter(deviceAlias));
        }

        notifyViewPagerAdapter();

        // This runnable is queued after the one from notifyViewPagerAdapter, so it sees the
        // updated list.
        final String finalDeviceAliasToSet = deviceAliasToSet;
        getActivity().runOnUiThread(() -> {
            if (mCircularViewPagerAdapter == null || mViewPager == null) {
                return;
            }
            if (finalDeviceAliasToSet != null && !finalDeviceAliasToSet.isEmpty()) {
                if (mCircularViewPagerAdapter.getCount() <= 0) {
                    return;
                }
                boolean resetToFirstPage = false;
                int indexOfDeviceAlias = mCircularViewPagerAdapter.indexOfDeviceAlias(finalDeviceAliasToSet);
                if (indexOfDeviceAlias == -2) {
                    indexOfDeviceAlias = 0;       // alias not found, go to the 1st page
                    resetToFirstPage = true;
                }
                mViewPager.setCurrentItem(indexOfDeviceAlias);
                boolean resetToFirstPageFinal = resetToFirstPage;
                mViewPager.post(() -> createOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem(), resetToFirstPageFinal));
            }
        });

        LogUtils.println("-----====----- new device added: " + deviceAlias);
    }

    @Override
    public void onDeviceRemoved(String deviceAlias) {
        // Stops the stream when the removed camera is the one shown, then refreshes the list and
        // clamps the old position into range. Example: on page 2 of 3, removing a camera leaves
        // count 2, so page 1 is selected. The selection is treated as new unless the same alias
        // still sits at the old position.
        LogUtils.println("-----====----- device removed: " + deviceAlias);

        String currentDeviceAlias = null;
        if (mDevice != null) {
            LogUtils.println("------- mDevice: " + mDevice.getSettings().getDisplayName() + "; alias: " + mDevice.getDeviceAlias());
            currentDeviceAlias = mDevice.getDeviceAlias();
            if (deviceAlias != null && deviceAlias.equals(currentDeviceAlias)) {
                stopVideo();
            }
        }

        final String finalCurrentDeviceAlias = currentDeviceAlias;
        final int currentPosition = (mViewPager != null ? mViewPager.getCurrentItem() : 0);
        LogUtils.println("----- onDeviceRemoved: pos=" + currentPosition + "; count=" + mCircularViewPagerAdapter.getCount());

        notifyViewPagerAdapter();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Queued after notifyViewPagerAdapter's runnable, so count is the new size.
        activity.runOnUiThread(() -> {
            if (mCircularViewPagerAdapter != null && mViewPager != null) {
                int count = mCircularViewPagerAdapter.getCount();
                if (currentPosition >= count) {
                    mViewPager.setCurrentItem(count - 1);
                } else {
                    mViewPager.setCurrentItem(currentPosition);
                }

                // only update the scope if new camera is different
                boolean resetToFirstPage = true;
                String newCurrentDeviceAlias = mCircularViewPagerAdapter.getItem(currentPosition);
                if (newCurrentDeviceAlias != null && finalCurrentDeviceAlias != null && newCurrentDeviceAlias.equalsIgnoreCase(finalCurrentDeviceAlias)) {
                    resetToFirstPage = false;
                }
                boolean resetToFirstPageFinal = resetToFirstPage;
                mViewPager.post(() -> createOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem(), resetToFirstPageFinal));
            }
        });
    }


    /**
     * Finishes a wake-up: once the camera is no longer offline or asleep while MainActivity hosts
     * the player and the app is in the foreground, the wake-up state is cleared and startVideo
     * runs on the UI thread. Does nothing when no wake-up is pending.
     */
    private void startVideoOnDeviceUpdated() {
        LogUtils.println(TAG, "----- startVideoOnDeviceUpdated; cameraWakingUp=" + cameraWakingUp);
        if (!cameraWakingUp) {
            return;
        }

        if (isMainActivity() && ApplicationCallBackHandler.get().isForeground() && !Utils.isDeviceOfflineOrSleeping(mDevice)) {
            cameraWakingUp = false;
            updateWakeUpProgress();

            Runnable runnable = () -> startVideo();
            if (getActivity() != null) {
                getActivity().runOnUiThread(runnable);
            }
        }
    }

    @Override
    public void onDeviceUpdateFailed(int i, ErrorResponse errorResponse) {
        LogUtils.println(TAG, " Device update failed errorResponse :( "+errorResponse);
    }

    /**
     * After a successful list fetch, requests service status for each device that has none cached;
     * failed fetches are ignored.
     */
    @Subscribe
    public void onDeviceListRetrievedEvent(DeviceListRetrievedEvent event) {
        if (event.isSuccessful()) {
            List<String> deviceIdList = DevicesManager.getInstance().getDeviceIdList(DevicesManager.DeviceOwner.ALL, false);
            if (deviceIdList == null)
                return;

            // Retrieve service status for each device if the service status is not available.
            for (String deviceId : deviceIdList) {
                if (ServicesManager.getInstance().getServiceStatusFull(deviceId) == null) {
                    retrieveServiceStatus(DevicesManager.getInstance().getDeviceById(deviceId));
                }
            }
        }
    }


    //______________________________________________________________________________________________
    // Listeners
    //______________________________________________________________________________________________


    //CAMERA CHANGE LISTENER
    @Override
    public void OnCameraChange(int position) {
        // Registered in onResume through CameraChangeModel; moves the pager to the given position.
        LogUtils.println(TAG, "On camera change listener pos => " + position);
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FacesManager.getInstance().getFaceIdentityList();
        FacesManager.getInstance().getFaceIdentityList();
        // The header added in onActivityCreated carries no data item, so a header click yields
        // null and returns here.
        CameraSettingsModel csm = (CameraSettingsModel) parent.getItemAtPosition(position);
        if (csm == null || csm.getId() == null)
            return;

        switch (csm.getId()) {
            case CAMERA_SETTINGS_HIGHLIGHT_REELS:
                openPetHighlightsOptions(mDevice);
                break;
            case CAMERA_SETTINGS_FIRMWARE_UPDATE:
                startNewActivity(FirmwareUpdateActivity.class, mDevice.getDeviceAlias());
                break;
            // Opens the option screen only for an online camera, passing the restriction flag and
            // face count gathered earlier; its result returns to onActivityResult.
            case CAMERA_SETTINGS_MOTION_DETECTION:
                if (mDevice != null && mDevice.getStatus().isOnline()) {

                    Bundle bundle = new Bundle();
                    bundle.putInt("mode", 5);
                    bundle.putString("deviceId", mDevice.getDeviceId());
                    bundle.putBoolean("isBipaRestricted", isBipaRestricted);
                    bundle.putInt("faceLibCount", faceLibCount);

                    Intent intent = new Intent(getActivity(), CameraSettingsOptionActivity.class);
                    intent.putExtra("CAMERA_OPTION", bundle);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA_SETTINGS_OPTION_ACTIVITY);
                }
                break;
            case CAMERA_SETTINGS_SUBSCRIPTION_UPGRADE:
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("bundleKey", 3);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
                break;
            case CAMERA_SETTINGS_FACE_RECOGNITION:
                if (mDevice != null) {

                    // A restricted device with faceLibCount of exactly 1 opens a web page instead
                    // of the face library.
                    if (isBipaRestricted && faceLibCount == 1){
                        Intent intent1 = new Intent(getActivity(), WebViewActivity.class);
                        intent1.putExtra("bundleKey", 6);
                        startActivity(intent1);
                    }else {
                        Intent intent1 = new Intent(getActivity(), FaceRecognitionActivity.class);
                        intent1.putExtra("faceForwardFrag", "libraryFrag");
                        intent1.putExtra("deviceId", mDevice.getDeviceId());
                        intent1.putExtra("isBipaRestricted", isBipaRestricted);
                        intent1.putExtra("faceLibCount", faceLibCount);
                        startActivity(intent1);
                    }
                }
                break;
            case CAMERA_SETTINGS_CAMERA_STATUS_ICONS:
                // Do nothing for camera status icon option.
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the two settings screens are handled. Any code but 5 re-reads mDevice by
        // alias and re-syncs preferences and rows; 5 runs the removal path with the returned
        // alias. A rating prompt follows if the tracker is ready.
        super.onActivityResult(requestCode, resultCode, data);
        if (!(requestCode == REQUEST_CODE_CAMERA_SETTINGS_OPTION_ACTIVITY || requestCode == REQUEST_CODE_CAMERA_SETTINGS_ACTIVITY)) {
            return;
        }

        // Result code 5 means the device was removed.
        if (resultCode != 5) {
            if (mDevice != null) {
                // Settings may have changed the device, so the cached object is fetched again by
                // alias.
                mDevice = DevicesManager.getInstance().getDeviceByAlias(mDevice.getDeviceAlias());
            }
            checkCommonSettingsInitialStates(mDevice);
        } else {
            onDeviceRemoved(data != null ? data.getStringExtra("deviceAlias") : null);
        }

        if (AppRatingTracker.getInstance(getContext().getApplicationContext()).isReadyForRating()) {
            AppRatingTracker.getInstance(getContext().getApplicationContext()).rateApp(getContext());
        }
    }

    /**
     * Only the selected camera's status affects the rows, and nothing runs once the fragment is
     * detached.
     */
    @Override
    public void onServiceStatusFullRetrievalSucceeded(String deviceId) {
        if (deviceId == null || mDevice == null || !deviceId.equals(mDevice.getDeviceId()) ||
                !isAdded())
            return;

        notifyCommonSettingsAdapter();
    }

    @Override
    public void onServiceStatusFullRetrievalFailed(int statusCode, ErrorResponse errorResponse) {
        // Do nothing.
    }

    @Override
    public void onFirmwareInfoRetrievalFailed(String deviceId, int statusCode, ErrorResponse errorResponse) {
        // Do nothing for now.
    }

    /**
     * After firmware info arrives for the selected camera, the firmware prompt is retried; info
     * for other cameras is ignored.
     */
    @Override
    public void onFirmwareInfoRetrievalSucceeded(String deviceId) {
        if (mDevice == null) {
            return;
        }
        String myDeviceId = mDevice.getDeviceId();
        if (myDeviceId == null || myDeviceId.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            return;
        }
        if (!myDeviceId.equals(deviceId)) {
            return;
        }
        DeviceHardware hardwareInfo = mDevice.getHardware();
        if (hardwareInfo == null) {
            return;
        }
        FirmwareInfo firmwareInfo = hardwareInfo.getFirmwareInfo();
        if (firmwareInfo == null) {
            return;
        }
        isNewFwAvailable(mDevice);
        promptFirmwareUpgrade(mDevice);
    }

    @Override
    public void onUserLevelAvailableProductsRetrievalFailed(String deviceId, int statusCode, ErrorResponse errorResponse) {
        // Do nothing for now.
    }

    /**
     * Products have arrived, so the rows are rebuilt to show any upgrade entry.
     */
    @Override
    public void onUserLevelAvailableProductsRetrievalSucceeded() {
        if (!isAdded()) {
            return;
        }
        notifyCommonSettingsAdapter();
    }

    @Override
    public void onUiSettingsForDeviceUpdateSucceeded(String deviceId) {

    }

    @Override
    public void onUiSettingsForDeviceUpdateFailed(String deviceId, int statusCode, ErrorResponse errorResponse) {

    }

    /**
     * Shows the pending important-upgrade dialog after UI settings load, unless a postponement
     * date lies within the last 24 hours; then the dialog is dropped and the flag cleared so a
     * later selection can ask again. A failed load shows the dialog anyway.
     */
    private class FirmwareUiSettingsListnerInstance implements UiSettingsManager.UiSettingsForDeviceRetrievalListener {
        private AlertDialog dialog;
        FirmwareUiSettingsListnerInstance(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onUiSettingsForDeviceRetrievalSucceeded(String deviceId) {
            UiSettingsForDevice uiSettingsForDevice = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId);
            if (uiSettingsForDevice != null &&
                    uiSettingsForDevice.getFirmwareUiSettings() != null &&
                    uiSettingsForDevice.getFirmwareUiSettings().getImpRmdDttm() != null
            ) {
                Date impRmdDttm = uiSettingsForDevice.getFirmwareUiSettings().getImpRmdDttm();
                // Example: a postponement 23 hours ago is after now minus 86,400,000 ms, so the
                // dialog is suppressed; one 25 hours ago lets it show.
                if (impRmdDttm.after(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000))) {
                    // Postponed less than one day ago, do not show upgrade dialog.
                    fwUpgradeDialogShown = false;
                    return;
                }
            }
            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        public void onUiSettingsForDeviceRetrievalFailed(String deviceId, int statusCode, ErrorResponse errorResponse) {
            if (dialog != null) {
                dialog.show();
            }
        }
    }
}
