/*
 * Shows a camera's audio-alert settings: an on/off toggle, a notification toggle and a sensitivity
 * slider. onCreate resolves the device and copies the mic's event flag and sensitivity, and
 * initViews then builds the views from that copy. Toggle changes arrive as EventBus events while
 * the fragment is started. Each one saves the mode in shared preferences, sets RESULT_OK on the
 * activity and swaps the off message for the settings footer. Releasing the slider sends its value
 * to the device.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.MicSettings;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCAudioAlertToggleEvent;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.view.AudioAlertToggle;
import com.elmevel.tendsecure.view.NotificationToggle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AudioAlertFragment extends Fragment implements FragmentOnBackPressedListener,
        SeekBar.OnSeekBarChangeListener {

    private TextView audioAlertMsgView;
    private View footerView;

    // Holds parameters necessary to update sound event detection settings via the SDK.
    private Device mDevice;
    /**
     * Copied from the mic settings in onCreate. They stay false and 0 when no device or mic
     * settings were found, which hides the footer.
     */
    private boolean isEventsEnabled;
    private int mEventSensitivity;

    @Subscribe
    public void onEvent(CCAudioAlertToggleEvent event) {
        // Only "on_mode" and "off_mode" change anything, compared ignoring case, and any other
        // mode is ignored. getMode is dereferenced, so it cannot be null.
        if (event.getMode().equalsIgnoreCase("on_mode")) {
            SharedPrefsHelper.setAudioAlertMode(getActivity(), getString(R.string.option_enabled_mode));
            // RESULT_OK lets the activity that started this screen see that a setting changed.
            getActivity().setResult(Activity.RESULT_OK);

            audioAlertMsgView.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        } else if (event.getMode().equalsIgnoreCase("off_mode")) {
            SharedPrefsHelper.setAudioAlertMode(getActivity(), getString(R.string.option_disabled_mode));
            getActivity().setResult(Activity.RESULT_OK);

            audioAlertMsgView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the device must be resolved before its mic settings can be read, and both
        // happen before onCreateView uses them.
        getPassedBundle();
        initDeviceSettings();
    }

    public void initDeviceSettings() {
        if (mDevice != null) {
            MicSettings micSettings = mDevice.getSettings().getMicSettings();

            if (micSettings != null) {
                isEventsEnabled = micSettings.isEventsEnabled();
                mEventSensitivity = micSettings.getEventSensitivity();
            }
        }
    }

    public void getPassedBundle() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String deviceId = bundle.getString("deviceId");
            String deviceAlias = bundle.getString("deviceAlias");
            // deviceId takes precedence, and the alias is used only when no id was passed.
            if (deviceId != null) {
                mDevice = DevicesManager.getInstance().getDeviceById(deviceId);
            } else if (deviceAlias != null) {
                mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View converView = inflater.inflate(R.layout.fragment_audio_alerts, container, false);
        initViews(converView);

        return converView;
    }

    public void initViews(View view) {

        View headerView = view.findViewById(R.id.audio_alert_header_container);
        audioAlertMsgView = (TextView) headerView.findViewById(R.id.audio_alert_message);

        AudioAlertToggle audioAlertToggle = (AudioAlertToggle) headerView.findViewById(R.id.audio_alert_toggle);
        audioAlertToggle.setDevice(mDevice);

        footerView = view.findViewById(R.id.audio_alert_footer_container);
        NotificationToggle notificationToggle = (NotificationToggle) footerView.findViewById(R.id.notification_toggle);
        notificationToggle.setDevice(mDevice);

        SeekBar audioSensitivitySeekBar = (SeekBar) footerView.findViewById(R.id.audio_sensitivity_seek_bar);
        // The slider runs 0 to 5 and shows the stored sensitivity as it is. For example, a
        // sensitivity of 3 puts the thumb at three fifths.
        audioSensitivitySeekBar.setMax(5);
        audioSensitivitySeekBar.setProgress(mEventSensitivity);
        audioSensitivitySeekBar.setOnSeekBarChangeListener(this);

        updateUI();
    }

    public void updateUI() {
        // Sets the starting visibility. With events off, the footer is hidden and the message
        // shown. With events on, the message is hidden.
        if (!isEventsEnabled) {
            footerView.setVisibility(View.GONE);
        } else {
            audioAlertMsgView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, so toggle events posted while the
        // fragment is stopped do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final slider value, 0 to 5, for this device through the shared update helper.
        DeviceUpdateUtil.SHARED_INSTANCE.updateMicSensitivityLevel(mDevice, seekBar.getProgress());
    }
}
