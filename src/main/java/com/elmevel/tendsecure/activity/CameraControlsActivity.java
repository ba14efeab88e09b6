/*
 * Shows full-screen live video for one device, chosen by the "deviceAlias" intent extra, with a
 * row of control icons; each icon opens a matching control fragment next to the video. Icon clicks
 * go through onClick to switchFragment. It replaces the fragment in the container, or removes it
 * if the same control is already visible, and records the choice in mCurrentActiveFragment. That
 * value is saved across recreation and reopened in onResume. EventBus events, received between
 * onStart and onStop, turn icons white or grey to mirror each control's state. The shared
 * TendVideoPlayerUtil gets the video surface in onResume and starts after a short delay; onPause
 * cancels the delay and clears the player's flags.
 */
package com.elmevel.tendsecure.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.CamCapabilities;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceCapabilities;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.UiSettingsManager;
import com.renriza.mobilesdk.ViewModes;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.events.cam_controls.CCAudioPlayerEvent;
import com.elmevel.tendsecure.events.cam_controls.CCBrightnessEvent;
import com.elmevel.tendsecure.events.cam_controls.CCHideCamControls;
import com.elmevel.tendsecure.events.cam_controls.CCTalkBackEvent;
import com.elmevel.tendsecure.events.cam_controls.CCWhiteNoiseEvent;
import com.elmevel.tendsecure.events.main.OnRandomizedMinionTapEvent;
import com.elmevel.tendsecure.fragment.CameraControlsUI.AudioPlayerFragment;
import com.elmevel.tendsecure.fragment.CameraControlsUI.MediaFragment;
import com.elmevel.tendsecure.fragment.CameraControlsUI.NightLightFragment;
import com.elmevel.tendsecure.fragment.CameraControlsUI.RandomizedMinionSpeakFragment;
import com.elmevel.tendsecure.fragment.CameraControlsUI.TalkBackFragment;
import com.elmevel.tendsecure.fragment.CameraControlsUI.WhiteNoiseFragment;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.elmevel.tendsecure.util.Constants;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.CameraToggle;
import com.elmevel.tendsecure.view.VideoPlayerGLSurface;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraControlsActivity
        extends AppCompatActivity
        implements View.OnClickListener, UiSettingsManager.UiSettingsForDeviceRetrievalListener {

    /**
     * Tag for the Log.d calls in switchFragment and calculateTop.
     */
    private static final String TAG = CameraControlsActivity.class.getSimpleName();
    /**
     * Bundle key for the open control's enum name, written in onSaveInstanceState and read back by
     * restoreRetainedValues and onRestoreInstanceState.
     */
    private static final String CURRENT_ACTIVE_FRAGMENT = "currentActiveFragment";
    private FrameLayout mCameraControlsFragmentContainer;
    private TextView debugView;

    /**
     * Each constant's name() is both the fragment manager tag and the saved-state value, so a
     * renamed constant would no longer match state saved under its old name.
     */
    private enum ControlFragment {
        TALK_BACK_FRAGMENT,
        RANDOM_MINION_SPEAK_FRAGMENT,
        AUDIO_PLAYER_FRAGMENT,
        WHITE_NOISE_FRAGMENT,
        BRIGHTNESS_FRAGMENT,
        SHARE_FRAGMENT;

        /**
         * Lookup table from name to constant. Unlike valueOf, an unknown or null name returns null
         * instead of throwing: getControlFragment("SHARE_FRAGMENT") gives SHARE_FRAGMENT, and
         * getControlFragment(null), as when no key was saved, gives null, which restore treats as
         * no open control.
         */
        private static Map<String, ControlFragment> stringMap;

        static {
            stringMap = new HashMap<>();
            stringMap.put(TALK_BACK_FRAGMENT.name(), TALK_BACK_FRAGMENT);
            stringMap.put(RANDOM_MINION_SPEAK_FRAGMENT.name(), RANDOM_MINION_SPEAK_FRAGMENT);
            stringMap.put(AUDIO_PLAYER_FRAGMENT.name(), AUDIO_PLAYER_FRAGMENT);
            stringMap.put(WHITE_NOISE_FRAGMENT.name(), WHITE_NOISE_FRAGMENT);
            stringMap.put(BRIGHTNESS_FRAGMENT.name(), BRIGHTNESS_FRAGMENT);
            stringMap.put(SHARE_FRAGMENT.name(), SHARE_FRAGMENT);
        }

        public static ControlFragment getControlFragment(String name) {
            return stringMap.get(name);
        }
    }

    /**
     * These fields are filled by ButterKnife.bind in onCreate, so no method that touches them may
     * run before it. Each icon has a paired line view that marks it as the selected control.
     */
    @BindView(R.id.camera_toggle)
    CameraToggle _cameraToggle;

    @BindView(R.id.microphone_line)
    View _microphoneLine;
    @BindView(R.id.microphone_icon)
    TextView _microphoneText;
    @BindView(R.id.speaker_line)
    View _speakerLine;
    @BindView(R.id.speaker_icon)
    TextView _speakerText;
    @BindView(R.id.random_minion_line)
    View _randomMinionLine;
    @BindView(R.id.random_minion_icon)
    TextView _randomMinionText;
    @BindView(R.id.music_line)
    View _musicLine;
    @BindView(R.id.music_icon)
    TextView _musicText;
    @BindView(R.id.brightness_line)
    View _brightnessLine;
    @BindView(R.id.brightness_icon)
    TextView _brightnessText;
    @BindView(R.id.share_line)
    View _shareLine;
    @BindView(R.id.share_icon)
    TextView _shareText;

    /**
     * Set as a side effect of getPassedExtras, from the alias in the launching intent.
     */
    private Device mDevice;
    private View progressView;
    /**
     * The control whose fragment is open; null means none is open.
     */
    private ControlFragment mCurrentActiveFragment;
    private VideoPlayerGLSurface videoPlayerGLSurface;
    /**
     * Holds the delayed video start posted from onResume; onPause removes every callback on it, so
     * a start still pending does not fire after the activity is paused.
     */
    private final Handler mVideoStartHandler = new Handler();

    public void showTalkbackTutorialOverlay() {
        // The dialog is shown only while SharedPrefsHelper reports the talkback help as not yet
        // shown.
        if (!SharedPrefsHelper.getTalkbackHelpShownStatus(this)) {
            Utils.showDialog(getSupportFragmentManager(), 2);
        }
    }

    @Subscribe
    public void onEvent(CCTalkBackEvent enableMic) {
        // A true value lights the microphone icon white, false turns it grey.
        setMicrophoneColor(enableMic.isChangedMicColor());
    }

    /**
     * Set microphone color depending on if the unit is muted/unmuted
     *
     * @param newValue the color indication value
     */
    public void setMicrophoneColor(boolean newValue) {
        // Same scheme as the other color setters: true means active and gives tend_white, false
        // gives tend_grey.
        if (newValue) {
            _microphoneText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_white));
        } else {
            _microphoneText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_grey));
        }
    }

    @Subscribe
    public void onEvent(CCAudioPlayerEvent audioPlayerEvent) {
        setSpeakerColor(audioPlayerEvent.isReceivingAudio());
    }

    @Subscribe
    public void onEvent(OnRandomizedMinionTapEvent enableRandomMinion) {
        // Inverted compared with the other handlers: a release (action up) turns the icon grey,
        // and any other tap state lights it white, so it is lit only while pressed.
        if (enableRandomMinion.isActionUp()) {
            _randomMinionText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_grey));
        } else {
            _randomMinionText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_white));
        }
    }

    /**
     * Set speaker color depending on whether audio is being received
     *
     * @param newValue the color indication value
     */
    private void setSpeakerColor(boolean newValue) {
        if (newValue) {
            _speakerText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_white));
        } else {
            _speakerText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_grey));
        }
    }

    @Subscribe
    public void onEvent(CCBrightnessEvent toggleLightEvent) {
        setBrightnessColor(toggleLightEvent.isLightOn());
    }

    /**
     * Set brightness/light emitting color depending on whether it's on or off
     *
     * @param newValue the color indication value
     */
    private void setBrightnessColor(boolean newValue) {
        if (newValue) {
            _brightnessText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_white));
        } else {
            _brightnessText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_grey));
        }
    }

    public boolean isBrightnessEnabled() {
        // Reads the light state from the shared DeviceUpdateUtil; setupIcons uses it to give the
        // icon its first color without waiting for an event.
        return DeviceUpdateUtil.SHARED_INSTANCE.isBrightnessEnabled(mDevice);
    }

    @Subscribe
    public void onEvent(CCWhiteNoiseEvent playWhiteNoiseEvent) {
        setWhiteNoiseColor(playWhiteNoiseEvent.isWhiteNoiseOn());
    }

    /**
     * Set white noise color depending on whether it's playing or not
     *
     * @param playSound is the actual value of the audio playing toggle state.
     */
    public void setWhiteNoiseColor(boolean playSound) {
        if (playSound) {
            _musicText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_white));

        } else {
            _musicText.setTextColor(ContextCompat.getColor
                    (this, R.color.tend_grey));
        }
    }

    @Subscribe
    public void onEvent(CCHideCamControls makeFullScreen) {
        // Only acts in landscape; in portrait the event is ignored and the controls stay as they
        // are.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            // findViewById returns null when the current layout lacks this id; hideCameraControls
            // returns early on null.
            RelativeLayout cameraControlsContainer = (RelativeLayout) findViewById(R.id
                    .camera_controls_layout_land);
            CameraToggle cameraToggle = (CameraToggle) findViewById(R.id.camera_toggle);
            hideCameraControls(cameraControlsContainer);
            hideCameraControls(cameraToggle);

        }
    }

    /**
     * Toggle the visibility of the given camera controls view
     *
     * @param viewToHide the camera controls view whose visibility is toggled
     */
    public void hideCameraControls(View viewToHide) {
        // Null guard for views that are missing from the current layout.
        if (viewToHide == null) {
            return;
        }
        // setupCameraToggle sets the toggle GONE for devices that are not ROI capable. Without
        // this return, a GONE toggle would fail the VISIBLE test below and be made visible. For
        // example, a device reporting one cam keeps its toggle hidden.
        if (viewToHide.getId() == R.id.camera_toggle) {
            if (!isROICapable(mDevice)) {
                return;
            }
        }
        // Flips VISIBLE to INVISIBLE, and INVISIBLE or GONE to VISIBLE. INVISIBLE keeps the view's
        // layout space, so the surrounding layout does not reflow.
        if (viewToHide.getVisibility() == View.VISIBLE) {
            viewToHide.setVisibility(View.INVISIBLE);
        } else {
            viewToHide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether white noise playback is enabled for the device
     *
     * @return true if WN is enabled otherwise false
     */
    private boolean isWhiteNoiseEnabled() {
        return DeviceUpdateUtil.SHARED_INSTANCE.isPlaybackEnabled(this.mDevice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen window flags are set before setContentView, so the first layout already
        // takes up the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_controls);
        // Binding must come before initViews and setupIcons, which read the bound fields.
        ButterKnife.bind(this);

        // Restores the saved control before the views exist; restoreFragmentInstance in onResume
        // reopens it.
        restoreRetainedValues(savedInstanceState);

        // getPassedExtras also assigns mDevice. It returns null when there are no extras, no
        // DevicesManager, or no device for the alias, and each of these closes the activity at
        // once.
        if (getPassedExtras() == null) {
            finish();
            return;
        }
        resizeVideoPlayerView();
        initActionBar();
        initViews();
        // Requests UI settings for the device; both listener callbacks below do nothing with the
        // result.
        if (mDevice != null && mDevice.getDeviceId() != null) {
            UiSettingsManager.getInstance().retrieveUiSettingsForDevice(mDevice.getDeviceId(),
                    this);
        }
        // Logs one analytics event per creation, so a rotation that recreates the activity logs it
        // again.
        TendAmplitude.logEvent(Keys.amplitudeCameraControlView);
    }

    public void showOverlayTutorialPage() {
        if (!SharedPrefsHelper.getOverlayHelpShownStatus(this)) {
            Utils.showDialog(getSupportFragmentManager(), 1);
        }
    }

    /**
     * Called from onCreate before the first layout pass, so changing the height on the existing
     * params object takes effect when the view is first measured.
     */
    public void resizeVideoPlayerView() {
        final RelativeLayout videoplayerlayout = (RelativeLayout) findViewById(R.id.video_player_view);
        if (videoplayerlayout != null) {
            ViewGroup.LayoutParams params = videoplayerlayout.getLayoutParams();
            int height = Utils.getTendVideoHeight(this);
            params.height = height;
        }
    }

    public void restoreRetainedValues(Bundle savedInstanceState) {
        // Null on a fresh launch, leaving mCurrentActiveFragment null so no control is reopened.
        if (savedInstanceState != null) {
            mCurrentActiveFragment = ControlFragment.getControlFragment(savedInstanceState.getString
                    (CURRENT_ACTIVE_FRAGMENT));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only called when there is saved state, after onStart and before onResume. It sets the
        // same value that restoreRetainedValues read in onCreate.
        mCurrentActiveFragment = ControlFragment.getControlFragment(savedInstanceState.getString
                (CURRENT_ACTIVE_FRAGMENT));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves only when a control is open. With no key, getString later returns null, which maps
        // to no control.
        if (mCurrentActiveFragment != null) {
            savedInstanceState.putString(CURRENT_ACTIVE_FRAGMENT, mCurrentActiveFragment.name());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    public void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // In landscape the action bar is hidden entirely; in portrait it gets the custom black
            // bar with the device name and a back arrow.
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                actionBar.hide();
            } else {
                Utils.setActionbarSettings(actionBar);
                View customActionBarView = actionBar.getCustomView();
                customActionBarView.setBackgroundColor(ContextCompat.getColor(this, R
                        .color.tend_black));
                TextView title = (TextView) customActionBarView.findViewById(R.id
                        .custom_action_bar_title);
                title.setAllCaps(false);
                title.setTypeface(Utils.getTendTypeface(this, Constants
                        .FONT_H1_EXCEPTION));
                // Fills the title from mDevice, which getPassedExtras has already set by this
                // point in onCreate.
                setTitle(title);
                ((TextView) customActionBarView.findViewById(R.id.actionbar_back_arrow)).setOnClickListener(this);
            }
        }
    }

    public void setTitle(TextView title) {
        // Leaves the title untouched when either the view or the device is missing.
        if (title != null && mDevice != null) {
            title.setText(mDevice.getSettings().getDisplayName());
        }
    }

    /**
     * Returns the device for the "deviceAlias" extra and stores it in mDevice; the rest of the
     * activity relies on that stored value.
     */
    public Device getPassedExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && DevicesManager.getInstance() != null) {
            String deviceAlias = bundle.getString("deviceAlias");
            mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            return mDevice;
        } else {
            return null;
        }
    }

    public void initViews() {
        // The GL surface found here is later handed to TendVideoPlayerUtil in setVideoContainer.
        videoPlayerGLSurface = (VideoPlayerGLSurface) findViewById(R.id.glSurfaceView);
        if (videoPlayerGLSurface != null) {
            videoPlayerGLSurface.setZoomAndPanEnabled(true); //set this to enable pinch to zoom
        }
        // Progress and debug views are kept so setVideoContainer can pass them to the player on
        // each resume.
        progressView = findViewById(R.id.orgami_progress_layout);
        debugView = (TextView) findViewById(R.id.debug_view);
        setupIcons();
        setupCameraToggle(mDevice);
    }

    // Helper method to get references and attach listeners to the various Camera Action
    // Icons
    public void setupIcons() {
        // calculateTop repositions this container in landscape.
        mCameraControlsFragmentContainer = (FrameLayout) findViewById(R.id
                .camera_controls_fragment_container);
        _microphoneText.setOnClickListener(this);
        _randomMinionText.setOnClickListener(this);
        _speakerText.setOnClickListener(this);
        // Initial colors come from the current player and device state, because the matching
        // events arrive only when that state changes.
        setSpeakerColor(AppAudioPlayer.isPlayingAudio());
        _musicText.setOnClickListener(this);
        setWhiteNoiseColor(isWhiteNoiseEnabled());
        _brightnessText.setOnClickListener(this);
        setBrightnessColor(isBrightnessEnabled());
        _shareText.setOnClickListener(this);
        // Devices that cannot do minion speak lose both the icon and its selection line, so the
        // icon row closes up.
        if (!Utils.isMinionSpeakCapable(mDevice)) {
            _randomMinionText.setVisibility(View.GONE);
            _randomMinionLine.setVisibility(View.GONE);
        }
    }

    private void setupCameraToggle(Device device) {
        if (_cameraToggle != null) {
            // The toggle always gets the device; devices that are not ROI capable also have it
            // hidden.
            _cameraToggle.setDevice(mDevice);
            // Set gone if not ROI capable
            if (!isROICapable(device)) {
                _cameraToggle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A device counts as ROI capable only when its capabilities report exactly 2 cams in its view
     * modes. Any missing capabilities, cam capabilities or view modes give false, and a report of
     * 1 cam also gives false.
     */
    public boolean isROICapable(Device device) {
        if (device != null) {
            DeviceCapabilities cap = device.getCapabilities();
            if(cap == null){
                return false;
            }
            CamCapabilities camCapabilities = cap.getCamCapabilities();
            if (camCapabilities != null && camCapabilities.getViewModes() != null) {
                ViewModes viewModes = camCapabilities.getViewModes();
                if (viewModes != null) {
                    return (viewModes.getCams() == 2);
                }
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws when an already registered subscriber registers again, so the check
        // keeps a repeated onStart from failing. Events are received from here until onStop
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending 300 ms video start if the activity pauses before it runs.
        mVideoStartHandler.removeCallbacksAndMessages(null);
        TendVideoPlayerUtil.SHARED_INSTANCE.setSurfaceVisibleState(false);
        TendVideoPlayerUtil.SHARED_INSTANCE.setFullScreenMode(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A logged-out session closes the screen before any video or fragment work starts.
        if (!AuthenticationManager.getInstance().isLoggedIn()) {
            finish();
            return;
        }
        // Full-screen mode and the video container are set before the delayed start, so the player
        // already has its surface when startVideo runs.
        TendVideoPlayerUtil.SHARED_INSTANCE.setFullScreenMode(true);
        setVideoContainer();
        startVideoOnPostDelayed(300);
        // Reopens the control saved across recreation, if there is one.
        restoreFragmentInstance();
    }

    public void startVideoOnPostDelayed(int delay) {
        // The device is checked when the delayed start runs, not when it is posted.
        mVideoStartHandler.postDelayed(() -> {
            if (mDevice != null) {
                TendVideoPlayerUtil.SHARED_INSTANCE.startVideo(mDevice);
            }
        }, delay);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so color events stop while the activity is
        // stopped.
        EventBus.getDefault().unregister(this);
        LogUtils.println("CameraControlsActivity", "on Stop");
    }

    public void setVideoContainer(){
        // The video surface, progress view and debug view are re-attached to the shared player on
        // every resume, because onPause marks the surface as not visible.
        TendVideoPlayerUtil.SHARED_INSTANCE.setVideoContainer(this, videoPlayerGLSurface, progressView, null);
        TendVideoPlayerUtil.SHARED_INSTANCE.setSurfaceVisibleState(true);
        TendVideoPlayerUtil.SHARED_INSTANCE.setDebugView(debugView);
    }

    /**
     * Reopens the control that was open before recreation. If a fragment with that tag is already
     * added, only its selection line is shown again.
     */
    public void restoreFragmentInstance() {
        if (mCurrentActiveFragment != null) {
            // After recreation the fragment manager re-adds the saved fragment itself. Calling
            // switchFragment on it would find it visible and remove it, closing the control that
            // was meant to be restored.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(mCurrentActiveFragment.name());
            if (restored != null && restored.isAdded()) {
                setFragmentVisibility(mCurrentActiveFragment);
                return;
            }
            // When no fragment with that tag is added, the control is opened again with a new
            // fragment.
            switchFragment(mCurrentActiveFragment);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves the same as the back button.
        onBackPressed();
        return true;
    }

    // Used to switch the various Camera Control Icons
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.microphone_icon:
                // Talkback also shows its one-time tutorial dialog after its fragment is switched.
                switchFragment(ControlFragment.TALK_BACK_FRAGMENT);
                showTalkbackTutorialOverlay();
                break;
            case R.id.random_minion_icon:
                switchFragment(ControlFragment.RANDOM_MINION_SPEAK_FRAGMENT);
                break;
            case R.id.speaker_icon:
                switchFragment(ControlFragment.AUDIO_PLAYER_FRAGMENT);
                break;
            case R.id.music_icon:
                switchFragment(ControlFragment.WHITE_NOISE_FRAGMENT);
                break;
            case R.id.brightness_icon:
                switchFragment(ControlFragment.BRIGHTNESS_FRAGMENT);
                break;
            case R.id.share_icon:
                switchFragment(ControlFragment.SHARE_FRAGMENT);
                break;
            case R.id.actionbar_back_arrow:
                finish();
                break;
            default:
        }
    }

    /**
     * Used to display the selected Camera Controls Fragments
     *
     * @param fragmentTag Contains which controls fragment is getting called from the onClick method
     */
    public void switchFragment(ControlFragment fragmentTag) {
        Log.d(TAG, String.format("switchFragment: tag: %s", fragmentTag));
        // The selection line is updated first. If the control turns out to be open already, the
        // removal branch hides every line again.
        setFragmentVisibility(fragmentTag);
        Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag.name());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator
                .fade_in, R.animator.fade_out);
        // if fragment is visible, hide it and set active fragment to null.
        if (activeFragment != null && activeFragment.isVisible()) {
            Log.d(TAG, "Fragment already visible: " + fragmentTag);
            // If removal or commit throws, the stack trace is printed and the active control is
            // still cleared below.
            try {
                transaction.remove(activeFragment);
                setSelectedLineVisibility(null);
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mCurrentActiveFragment = null;
            return;
        }
        // Fragments need the device alias as an argument, so no control opens without a device.
        if (mDevice == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // Each control fragment receives the device under the same "deviceAlias" key the activity
        // reads from its own extras.
        bundle.putString("deviceAlias", mDevice.getDeviceAlias());

        // One fragment class per constant: BRIGHTNESS_FRAGMENT opens NightLightFragment and
        // SHARE_FRAGMENT opens MediaFragment.
        switch (fragmentTag) {
            case TALK_BACK_FRAGMENT:
                activeFragment = new TalkBackFragment();
                activeFragment.setArguments(bundle);
                break;
            case RANDOM_MINION_SPEAK_FRAGMENT:
                activeFragment = new RandomizedMinionSpeakFragment();
                activeFragment.setArguments(bundle);

                break;
            case AUDIO_PLAYER_FRAGMENT:
                activeFragment = new AudioPlayerFragment();
                activeFragment.setArguments(bundle);
                break;
            case WHITE_NOISE_FRAGMENT:
                activeFragment = new WhiteNoiseFragment();
                activeFragment.setArguments(bundle);
                break;
            case BRIGHTNESS_FRAGMENT:
                activeFragment = new NightLightFragment();
                activeFragment.setArguments(bundle);
                break;
            case SHARE_FRAGMENT:
                activeFragment = new MediaFragment();
                activeFragment.setArguments(bundle);
                break;
        }

        // prepare transtion to active Fragment and commit.
        transaction.replace(R.id.camera_controls_fragment_container, activeFragment, fragmentTag
                .name());
        transaction.commit();
        // Recorded so onSaveInstanceState can save it and restoreFragmentInstance can reopen it.
        mCurrentActiveFragment = fragmentTag;
    }

    private void setFragmentVisibility(ControlFragment controlFragment) {

        // Portrait only moves the selection line; landscape also repositions the fragment
        // container next to the chosen icon.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            setFragmentVisibilityLandscape(controlFragment);
        } else {
            setSelectedLineVisibility(controlFragment);
        }
    }

    private void setFragmentVisibilityLandscape(ControlFragment controlFragment) {
        setSelectedLineVisibility(controlFragment);
        calculateTop(controlFragment);
    }

    private void setSelectedLineVisibility(ControlFragment controlFragment) {
        // Every line is reset before the chosen one is shown, so a null control leaves them all
        // hidden. The minion line stays GONE for devices that cannot do minion speak, matching its
        // hidden icon.
        if (Utils.isMinionSpeakCapable(mDevice)) {
            _randomMinionLine.setVisibility(View.INVISIBLE);
        } else {
            _randomMinionLine.setVisibility(View.GONE);
        }
        _microphoneLine.setVisibility(View.INVISIBLE);
        _speakerLine.setVisibility(View.INVISIBLE);
        _shareLine.setVisibility(View.INVISIBLE);
        // hide the brightness and white noise lines
        _musicLine.setVisibility(View.GONE);
        _brightnessLine.setVisibility(View.GONE);

        if (controlFragment == null) {
            return;
        }

        switch (controlFragment) {
            case TALK_BACK_FRAGMENT:
                _microphoneLine.setVisibility(View.VISIBLE);
                break;
            case RANDOM_MINION_SPEAK_FRAGMENT:
                _randomMinionLine.setVisibility(View.VISIBLE);
                break;
            case AUDIO_PLAYER_FRAGMENT:
                _speakerLine.setVisibility(View.VISIBLE);
                break;
            case WHITE_NOISE_FRAGMENT:
                _musicLine.setVisibility(View.VISIBLE);
                break;
            case BRIGHTNESS_FRAGMENT:
                _brightnessLine.setVisibility(View.VISIBLE);
                break;
            case SHARE_FRAGMENT:
                _shareLine.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void calculateTop(final ControlFragment controlFragment) {
        // The cast requires the container to sit inside a RelativeLayout. The same params object
        // is changed and reapplied in both branches.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCameraControlsFragmentContainer.getLayoutParams();

        // Share is placed against the bottom of the icon layout at once, without waiting for a
        // layout pass.
        if (ControlFragment.SHARE_FRAGMENT == controlFragment) {
            // align share to the bottom of icon layout.
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.icon_layout_landscape);
            mCameraControlsFragmentContainer.setLayoutParams(layoutParams);
            Log.d(TAG, String.format("calculateTop aligning %s to bottom of icon layout", controlFragment.name()));
            return;
        }

        // clear the bottom alignment rule
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);

        // The margin is set in the next layout pass, when getHeight returns the laid-out size
        // rather than a stale or zero value.
        ViewTreeObserver viewTreeObserver = mCameraControlsFragmentContainer.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it runs once per calculateTop call,
                    // and the setLayoutParams call below does not start a loop of layouts.
                    mCameraControlsFragmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int totalHeight = mCameraControlsFragmentContainer.getHeight();
                    // Integer division into fifths, with each control offset by an even number of
                    // segments. For a height of 500: segment is 100, talkback gets 0, minion 200,
                    // audio player 400, white noise 600 and brightness 800. A height of 503 also
                    // gives a segment of 100.
                    int segment = totalHeight / 5;
                    Log.d(TAG, String.format("calculateTop %s totalHeight=%d, segment=%d ",
                            controlFragment.name(), totalHeight, segment));

                    switch (controlFragment) {
                        case TALK_BACK_FRAGMENT:
                            layoutParams.topMargin = 0;     // top margin should be 0
                            break;
                        case RANDOM_MINION_SPEAK_FRAGMENT:
                            layoutParams.topMargin = segment *2;
                            break;
                        case AUDIO_PLAYER_FRAGMENT:
                            layoutParams.topMargin = segment *4;
                            break;
                        case WHITE_NOISE_FRAGMENT:
                            layoutParams.topMargin = segment *6;
                            break;
                        case BRIGHTNESS_FRAGMENT:
                            layoutParams.topMargin = segment *8;
                            break;
                    }

                    // Applying the params again makes the container lay out at the new top margin.
                    mCameraControlsFragmentContainer.setLayoutParams(layoutParams);
                }
            });
        }

    }

    @Subscribe
    public void onEvent(OnLogOutFinishedEvent e) {
        // A completed logout closes the screen, the same as a failed login check in onResume.
        finish();
    }


    @Override
    public void onUiSettingsForDeviceRetrievalSucceeded(String deviceId) {
        // this method is currently not being used.
    }

    @Override
    public void onUiSettingsForDeviceRetrievalFailed(String deviceId, int code, ErrorResponse errorResponse) {
        // currently not being used.
    }
}
