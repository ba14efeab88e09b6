/*
 * Push-to-talk screen for one camera device, looked up from the "deviceAlias" argument in
 * onCreate, which also starts app audio playback if none is running. onCreateView attaches one
 * touch listener to both the layout and the icon, restores the voice effect from the device's
 * stored UI settings, and leaves the button disabled until the record-audio permission is granted.
 * Pressing creates and starts a TalkbackManager with the toggle's current effect, and releasing
 * stops it; both post a CCTalkBackEvent. While resumed, the fragment receives CCMinionToggleEvent
 * through EventBus, relabels the button and saves the chosen effect to UiSettingsManager.
 */
package com.elmevel.tendsecure.fragment.CameraControlsUI;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renriza.im.TalkbackManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.TalkbackUiSettings;
import com.renriza.mobilesdk.UiSettingsForDevice;
import com.renriza.mobilesdk.UiSettingsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCMinionToggleEvent;
import com.elmevel.tendsecure.events.cam_controls.CCTalkBackEvent;
import com.elmevel.tendsecure.util.AppAudioPlayer;
import com.elmevel.tendsecure.util.PermissionManager;
import com.elmevel.tendsecure.util.TendVideoPlayerUtil;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.view.MinionToggleView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TalkBackFragment extends Fragment implements UiSettingsManager.UiSettingsForDeviceUpdateListener
{
    /**
     * Replaced on every press, so ACTION_UP stops the session from the latest ACTION_DOWN; null
     * until the first press with a device.
     */
    private TalkbackManager _talkBackMng = null;
    private TextView _talkBackButtonView;
    private Device _device;
    private TextView _effectIndicatorText;

    private MinionToggleView _minionToggleView;
    /**
     * Request code that onRequestPermissionsResult matches to know this fragment asked for the
     * microphone.
     */
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 1;
    private static final String[] PERMISSIONS_RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};


    private View.OnTouchListener onTalkBackTouched = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // The button stays disabled until permission is granted, so touches before then are
            // ignored here.
            if (!_talkBackButtonView.isEnabled()) {
                return false;
            }
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    _talkBackButtonView.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_white));

                    // Posted before the device check, so listeners are told talkback started even
                    // when no device was resolved and no session is created.
                    EventBus.getDefault().post(new CCTalkBackEvent(true, true));
                    if(_device == null){
                        return false;
                    }
                    // The effect comes from the toggle view's mode at press time, not from the
                    // stored UI settings.
                    _talkBackMng = new TalkbackManager(_device.getDeviceAlias());
                    if(_minionToggleView.getToggleMode() == MinionToggleView.MODE.MINION){
                        _talkBackMng.setTalkbackEffect(TalkbackManager.TalkbackEffect.MINION);
                    }else {
                        _talkBackMng.setTalkbackEffect(TalkbackManager.TalkbackEffect.NONE);
                    }
                    _talkBackMng.start();
                    break;
                case MotionEvent.ACTION_UP:
                    _talkBackButtonView.setTextColor(ContextCompat.getColor(getActivity(), R.color.tend_black));

                    // The first flag on release depends on whether the player's AV state for this
                    // device equals 1; the second flag is always false on release, matching true
                    // on press.
                    if (TendVideoPlayerUtil.SHARED_INSTANCE.getAV_STATE(_device) == 1) {
                        EventBus.getDefault().post(new CCTalkBackEvent(false, false));
                    }else{
                        EventBus.getDefault().post(new CCTalkBackEvent(true, false));
                    }

                    // Covers a release with no earlier press that created a manager, such as when
                    // _device was null.
                    if(_talkBackMng != null){
                        _talkBackMng.stop();
                    }

                    break;
            }

            // Returning false leaves the view's own touch handling to run as well.
            return false;
        }
    };

    /**
     * Runs only between onResume and onPause, while registered. It loads the device's stored
     * settings, or empty ones when none exist, sets the chosen effect, updates the icon and label
     * at once, then saves with this fragment as the callback, whose methods ignore the result.
     */
    @Subscribe
    public void onEvent(CCMinionToggleEvent ccMinionToggleEvent){

        // Without a device id there is nowhere to save, so neither the UI nor the settings change.
        if(_device == null || _device.getDeviceId() == null){
            return;
        }
        UiSettingsForDevice uiSettings = UiSettingsManager.getInstance().
                getUiSettingsForDevice(_device.getDeviceId());

        if(uiSettings == null){
            uiSettings = new UiSettingsForDevice();
        }
        TalkbackUiSettings talkbackUiSettings = uiSettings.getTalkbackUiSettings();

        if(talkbackUiSettings == null){
            talkbackUiSettings = new TalkbackUiSettings();
        }
        // Modes other than NONE and MINION change nothing, but the settings are still written
        // back.
        switch (ccMinionToggleEvent.getMode()){
            case NONE:
                talkbackUiSettings.setEffect(TalkbackManager.TalkbackEffect.NONE);
                _talkBackButtonView.setText(getString(R.string.icon_talk_back));
                _effectIndicatorText.setText(getString(R.string.normal_voice));
                break;
            case MINION:
                talkbackUiSettings.setEffect(TalkbackManager.TalkbackEffect.MINION);
                _talkBackButtonView.setText(getString(R.string.icon_talk_back_minion));
                _effectIndicatorText.setText(getString(R.string.minions_voice));
                break;
        }
        uiSettings.setTalkbackUiSettings(talkbackUiSettings);
        UiSettingsManager.getInstance().updateUiSettingsForDevice(_device.getDeviceId(), uiSettings, this);
    }

    /**
     * Success and failure are ignored; the labels were already changed before the update was sent.
     */
    @Override
    public void onUiSettingsForDeviceUpdateSucceeded(String s) {
    }

    @Override
    public void onUiSettingsForDeviceUpdateFailed(String s, int i, ErrorResponse errorResponse) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so events reach only a resumed fragment.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // This call takes no device argument; app audio is stopped unless that state equals 1.
        if (TendVideoPlayerUtil.SHARED_INSTANCE.getAV_STATE() != 1) {
            AppAudioPlayer.SHARED_INSTANCE.stopAudio();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getPassedArgument();

        // Audio starts only if nothing is already playing and a device was resolved; the posted
        // event marks talkback inactive while audio is on.
        if (!AppAudioPlayer.isPlayingAudio() && _device != null) {
            AppAudioPlayer.SHARED_INSTANCE.startAudio(_device.getDeviceAlias(),getContext());
            EventBus.getDefault().post(new CCTalkBackEvent(true, false));
        }
    }

    private void getPassedArgument()
    {
        Bundle argument = getArguments();
        if (argument != null)
        {
            // If no DevicesManager instance exists, _device stays null and the later
            // device-dependent steps return early.
            if(DevicesManager.getInstance() == null){
                return;
            }
            String alias = argument.getString("deviceAlias");
            _device = DevicesManager.getInstance().getDeviceByAlias(alias);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_talkback, container, false);
        initViews(rootView);
        checkToggleInitialState();

        // If requestPermissions returns false the button is enabled at once; otherwise enabling
        // waits for onRequestPermissionsResult.
        if(!PermissionManager.requestPermissions(PERMISSION_REQUEST_RECORD_AUDIO, this, PERMISSIONS_RECORD_AUDIO)) {
            if(_talkBackButtonView != null) {
                _talkBackButtonView.setEnabled(true);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        switch(requestCode) {
            case PERMISSION_REQUEST_RECORD_AUDIO:
                // The button is enabled only when every requested permission is granted; on denial
                // it stays disabled.
                if(PermissionManager.isFullyGranted(
                        PERMISSIONS_RECORD_AUDIO,
                        permissions,
                        grantResults)) {

                    if(_talkBackButtonView != null) {
                        _talkBackButtonView.setEnabled(true);
                    }
                }

                break;
        }
    }

    /**
     * A stored effect wins: MINION selects the minion icon and label, and any other stored value
     * falls back to normal voice. With no stored effect, the mode the toggle view already reports
     * is kept and only the label text is set, leaving the icon as inflated.
     */
    private void checkToggleInitialState()
    {
        if (_device == null || _device.getDeviceId() == null) {
            return;
        }
        UiSettingsForDevice uiSettings = UiSettingsManager.getInstance().
                getUiSettingsForDevice(_device.getDeviceId());
        if (uiSettings != null && uiSettings.getTalkbackUiSettings() != null
                && uiSettings.getTalkbackUiSettings().getEffect() != null)
        {
            switch (uiSettings.getTalkbackUiSettings().getEffect()) {
                case MINION:
                    _minionToggleView.setUIMode(MinionToggleView.MODE.MINION);
                    _talkBackButtonView.setText(getString(R.string.icon_talk_back_minion));
                    _effectIndicatorText.setText(getString(R.string.minions_voice));
                    break;
                default:
                    _minionToggleView.setUIMode(MinionToggleView.MODE.NONE);
                    _talkBackButtonView.setText(getString(R.string.icon_talk_back));
                    _effectIndicatorText.setText(getString(R.string.normal_voice));
                    break;
            }
        }
        else if (_minionToggleView.getToggleMode() == MinionToggleView.MODE.MINION)
        {
            _minionToggleView.setUIMode(MinionToggleView.MODE.MINION);
            _effectIndicatorText.setText(getString(R.string.minions_voice));
        }
        else
        {
            _minionToggleView.setUIMode(MinionToggleView.MODE.NONE);
            _effectIndicatorText.setText(getString(R.string.normal_voice));
        }
    }

    private void initViews(View rootView)
    {
        // The layout and the icon share the same listener, so touching either one starts talkback.
        RelativeLayout _talkBackLayout = (RelativeLayout) rootView.findViewById(R.id.talk_back_layout);
        _talkBackLayout.setOnTouchListener(onTalkBackTouched);

        _effectIndicatorText = (TextView) rootView.findViewById(R.id.effect_text_indicator);

        //choosing effect
        _minionToggleView = (MinionToggleView) rootView.findViewById(R.id.effect_switch);
        _talkBackButtonView = (TextView) rootView.findViewById(R.id.talkback_icon);
        _talkBackButtonView.setOnTouchListener(onTalkBackTouched);

        // Disabled here, before the permission check in onCreateView, which is the only place
        // besides the permission result that enables it.
        _talkBackButtonView.setEnabled(false);

        // The toggle is hidden when Utils reports the device cannot use the minion voice; _device
        // may be null at this point.
        if(!Utils.isMinionSpeakCapable(_device)){
            _minionToggleView.setVisibility(View.GONE);
        }

    }
}
