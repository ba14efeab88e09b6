/*
 * Changes camera, light, speaker, notification and recording settings on an SDK Device and reads
 * some of them back. Every setter edits the device's own settings objects in place and then sends
 * the whole device through DevicesManager.updateDevice, with this singleton as the listener. The
 * result arrives later in onDeviceUpdated or onDeviceUpdateFailed, and both of those only log. The
 * query methods read settings without sending anything. The light and speaker methods also store
 * the settings object they touched in instance fields, which every caller of the singleton shares.
 */
package com.elmevel.tendsecure.util;

import com.renriza.mobilesdk.AudioTrack;
import com.renriza.mobilesdk.CamCapabilities;
import com.renriza.mobilesdk.CamSettings;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceCapabilities;
import com.renriza.mobilesdk.DeviceServiceSettings;
import com.renriza.mobilesdk.DeviceSettings;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LightCapabilities;
import com.renriza.mobilesdk.LightSettings;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MicSettings;
import com.renriza.mobilesdk.NotificationCapabilities;
import com.renriza.mobilesdk.NotificationSettings;
import com.renriza.mobilesdk.Scheduler;
import com.renriza.mobilesdk.SpeakerCapabilities;
import com.renriza.mobilesdk.SpeakerSettings;

import java.util.List;

/**
 * A single-constant enum gives one instance per JVM. Because it is also the update listener, every
 * updateDevice call made here reports back to the two callbacks at the bottom.
 */
public enum DeviceUpdateUtil implements DevicesManager.DeviceUpdateListener {
    SHARED_INSTANCE;

    /**
     * Written as the schedule start time by both timer methods.
     */
    public static final String TIMER_START_TIME = "now";
    public static final String TAG = DeviceUpdateUtil.class.getSimpleName();
    /**
     * Each light method overwrites this with the first entry of the device's lights list, so it
     * holds whichever light settings were touched last, across all devices.
     */
    private LightSettings mLightSettings;
    /**
     * Set by the playback and white-noise methods to the speaker settings they last touched.
     */
    private SpeakerSettings mSpeakerSettings;

    /**
     * A null device does nothing. Otherwise the display name is changed on the device's settings
     * object and the whole device is sent.
     */
    public void updateCameraName(Device device, String cameraName) {
        if (device!=null) {
            DeviceSettings settings = device.getSettings();
            settings.setDisplayName(cameraName);
            DevicesManager.getInstance().updateDevice(device, this);
        }
    }

    /**
     * Sends nothing unless the device has speaker capabilities and speaker settings. Any missing
     * level returns silently.
     */
    public void updateSpeakerVolume(Device device, int speakerVolume) {
        if (device == null) {
            return;
        }
        DeviceCapabilities deviceCapabilities = device.getCapabilities();
        DeviceSettings deviceSettings = device.getSettings();
        if (deviceCapabilities == null || deviceSettings == null) {
            return;
        }
        SpeakerCapabilities speakerCapabilities = deviceCapabilities.getSpeakerCapabilities();
        SpeakerSettings speakerSettings = deviceSettings.getSpeakerSettings();
        if (speakerCapabilities == null || speakerSettings == null) {
            return;
        }
        speakerSettings.setVolume(speakerVolume);
        DevicesManager.getInstance().updateDevice(device, this);
    }

    /**
     * Nothing is sent when the device has no camera settings. The rotation and motion-sensitivity
     * setters follow the same pattern.
     */
    public void updateIRMode(Device device, Device.IRMode irMode) {
        if (device!= null) {
            DeviceSettings deviceSettings = device.getSettings();
            CamSettings camSettings = deviceSettings.getCamSettings();
            if (camSettings!=null) {
                camSettings.setIrMode(irMode);
                DevicesManager.getInstance().updateDevice(device, this);
            }
        }
    }

    /**
     * Changes only the camera rotation. It is sent only when camera settings exist.
     */
    public void updateRotation(Device device, Device.Rotation rotation) {
        if (device!= null) {
            DeviceSettings deviceSettings = device.getSettings();
            CamSettings camSettings = deviceSettings.getCamSettings();
            if (camSettings!=null) {
                camSettings.setRotation(rotation);
                DevicesManager.getInstance().updateDevice(device, this);
            }
        }
    }

    /**
     * The sensitivity value is passed through without a range check.
     */
    public void updateMotionSensitivityLevel(Device device, int motionSensitivity) {
        if (device!=null) {
            DeviceSettings deviceSettings = device.getSettings();
            CamSettings camSettings = deviceSettings.getCamSettings();
            if (camSettings!=null) {
                camSettings.setMotionSensitivity(motionSensitivity);
                DevicesManager.getInstance().updateDevice(device, this);
            }
        }
    }

    /**
     * Writes the mic event sensitivity. Nothing is sent when the device has no mic settings.
     */
    public void updateMicSensitivityLevel(Device device, int micSensitivity) {
        if (device!=null) {
            DeviceSettings deviceSettings = device.getSettings();
            MicSettings micsettings = deviceSettings.getMicSettings();
            if (micsettings!=null) {
                micsettings.setEventSensitivity(micSensitivity);
                DevicesManager.getInstance().updateDevice(device, this);
            }
        }
    }

    /**
     * Works only on the first light. It turns the light on as a PROGRAM switch state with program
     * ON, and isBrightnessEnabled counts that combination as lit.
     */
    public void turnLightOn(Device device) {
        if (device != null) {
            DeviceSettings deviceSettings = device.getSettings();
            List<LightSettings> lightSettings = deviceSettings.getLightsSettings();
            mLightSettings = lightSettings.get(0);
            mLightSettings.setSwitchState(LightCapabilities.SwitchState.PROGRAM);
            mLightSettings.setProgram(LightCapabilities.Program.ON);
            DevicesManager.getInstance().updateDevice(device, this);
            LogUtils.println(TAG, "turing Light on");
        }
    }

    /**
     * This is the mirror of turnLightOn. It keeps the PROGRAM switch state and sets program OFF,
     * which isBrightnessEnabled reports as not lit.
     */
    public void turnLightOff(Device device) {
        if (device != null) {
            DeviceSettings deviceSettings = device.getSettings();
            List<LightSettings> lightsSettings = deviceSettings.getLightsSettings();
            mLightSettings = lightsSettings.get(0);
            mLightSettings.setSwitchState(LightCapabilities.SwitchState.PROGRAM);
            mLightSettings.setProgram(LightCapabilities.Program.OFF);
            DevicesManager.getInstance().updateDevice(device, this);
            LogUtils.println(TAG, "turning Light off");
        }
    }

    /**
     * Changes the intensity of the first light only.
     */
    public void updateLightIntensity(Device device, int lightIntensity) {
        if (device != null) {
            DeviceSettings deviceSettings = device.getSettings();
            List<LightSettings> lightsSettings = deviceSettings.getLightsSettings();
            mLightSettings = lightsSettings.get(0);
            mLightSettings.setIntensity(lightIntensity);
            DevicesManager.getInstance().updateDevice(device, this);
        }
    }

    /**
     * Callers must pass a non-null device, because it is dereferenced directly. A null or empty
     * lights list gives false. Otherwise the result is true for switch state ON, or for PROGRAM
     * with program ON. For example, PROGRAM with program OFF gives false.
     */
    public boolean isBrightnessEnabled(Device device) {
        boolean IsProgramOn = false;
        DeviceSettings deviceSettings = device.getSettings();
        List<LightSettings> lightsSettings = deviceSettings.getLightsSettings();
        if (lightsSettings == null || device.getSettings().getLightsSettings().size() == 0) {
            return false;
        }
        // This also replaces the shared mLightSettings with the first light's settings.
        mLightSettings = deviceSettings.getLightsSettings().get(0);
        if (mLightSettings.getSwitchState()==LightCapabilities.SwitchState.PROGRAM && mLightSettings.getProgram()==LightCapabilities.Program.ON) {
            IsProgramOn = true;
        }
        if (mLightSettings.getSwitchState()==LightCapabilities.SwitchState.ON) {
            IsProgramOn = true;
        }
        return IsProgramOn;
    }

    /**
     * Edits the first light's existing Scheduler rather than a new one. It starts now, runs once,
     * and takes the given duration string unchanged, then sets the schedule back and sends the
     * device.
     */
    public void startLightTimer(Device device, String time) {
        if (device!=null) {
            DeviceSettings deviceSettings = device.getSettings();
            List<LightSettings> lightSettings = deviceSettings.getLightsSettings();
            mLightSettings = lightSettings.get(0);
            Scheduler schedule = mLightSettings.getSchedule();
            schedule.setStartTime(TIMER_START_TIME);
            schedule.setStatus(Scheduler.Status.SINGLE_RUN);
            schedule.setDuration(time);
            mLightSettings.setSchedule(schedule);
            DevicesManager.getInstance().updateDevice(device, this);
            LogUtils.println(TAG, "time in" + " " + "00:00:00" + " : "+time);
        }
    }

    /**
     * Always picks the first track in the speaker's playback track list. It selects that track's
     * id and sets status PLAY.
     */
    public void startPlayback(Device device) {
        if (device!=null) {
            final DeviceCapabilities deviceCapabilities = device.getCapabilities();
            SpeakerCapabilities speakerCapabilities = deviceCapabilities.getSpeakerCapabilities();
            List<AudioTrack> playbackTrackList= speakerCapabilities.getPlaybackTrackList();
            AudioTrack track=playbackTrackList.get(0);
            String trackId=track.getId();
            DeviceSettings deviceSettings = device.getSettings();
            mSpeakerSettings = deviceSettings.getSpeakerSettings();
            mSpeakerSettings.setPlaybackTrack(trackId);
            mSpeakerSettings.setPlaybackStatus(SpeakerSettings.PlaybackStatus.PLAY);
            DevicesManager.getInstance().updateDevice(device, this);
            LogUtils.println(TAG, "playBack Started");
        }
    }

    /**
     * Only sets status STOP, so the previously selected track stays in the settings.
     */
    public void stopPlayback(Device device) {
        if (device!=null) {
            DeviceSettings deviceSettings = device.getSettings();
            mSpeakerSettings = deviceSettings.getSpeakerSettings();
            mSpeakerSettings.setPlaybackStatus(SpeakerSettings.PlaybackStatus.STOP);
            DevicesManager.getInstance().updateDevice(device, this);
            LogUtils.println(TAG, "playBack Stopped");
        }
    }

    /**
     * True only when the playback status is PLAY. Missing speaker settings give false.
     */
    public boolean isPlaybackEnabled(Device device) {
        boolean isPlaybackEnabled = false;
        DeviceSettings deviceSettings = device.getSettings();
        SpeakerSettings speakerSettings = deviceSettings.getSpeakerSettings();
        if (speakerSettings == null) {
            return false;
        }
        mSpeakerSettings = device.getSettings().getSpeakerSettings();
        if (mSpeakerSettings.getPlaybackStatus() == SpeakerSettings.PlaybackStatus.PLAY) {
            isPlaybackEnabled = true;
        }
        return isPlaybackEnabled;
    }

    /**
     * Follows the same Scheduler pattern as startLightTimer, applied to the speaker's playback
     * sleep timer.
     */
    public void startWhitenoiseTimer(Device device, String time) {
        if (device!=null) {
            DeviceSettings deviceSettings = device.getSettings();
            mSpeakerSettings = deviceSettings.getSpeakerSettings();
            Scheduler schedule = mSpeakerSettings.getPlaybackSleepTimer();
            schedule.setStartTime(TIMER_START_TIME);
            schedule.setStatus(Scheduler.Status.SINGLE_RUN);
            schedule.setDuration(time);
            mSpeakerSettings.setPlaybackSleepTimer(schedule);
            DevicesManager.getInstance().updateDevice(device, this);
            LogUtils.println(TAG, "time in" + " " + "00:00:00" + " : "+time);
        }
    }

    /**
     * The time zone id string is stored as given and the device is sent.
     */
    public void setTimeZone(Device device, String timeZoneId){
        if (device == null) {
            return;
        }
        DeviceSettings settings = device.getSettings();
        settings.setTimezone(timeZoneId);
        DevicesManager.getInstance().updateDevice(device, this);
    }

    /**
     * Sends the device as it already is, for callers that changed settings objects directly. It
     * skips the call when the device or its settings are null.
     */
    public void updateDeviceSettings(Device device) {
        if (device == null) {
            return;
        }
        DeviceSettings settings = device.getSettings();
        if (settings == null) {
            return;
        }
        DevicesManager.getInstance().updateDevice(device, this);
    }

    /**
     * Walks the chain from capabilities to camera capabilities, motion service and notification
     * capabilities, and returns false at the first null. Notification settings must also exist.
     * Support then means email or push notifications are supported.
     */
    public boolean isNotificationSupported(Device device) {
        if (device == null) {
            return false;
        }
        DeviceCapabilities deviceCapabilities = device.getCapabilities();
        if (deviceCapabilities ==null) {
            return false;
        }
        CamCapabilities cameraCapabilities = deviceCapabilities.getCamCapabilities();
        if (cameraCapabilities == null) {
            return false;
        }
        if (cameraCapabilities.getMotionServiceCapabilities() == null) {
            return false;
        }
        NotificationCapabilities notificationCapabilities = cameraCapabilities.getMotionServiceCapabilities()
                .getNotificationCapabilities();
        if (notificationCapabilities == null) {
            return false;
        }

        DeviceSettings deviceSettings = device.getSettings();
        // Each ternary turns a missing link into null, so the single check on notificationSettings
        // covers the whole settings chain.
        CamSettings camSettings = deviceSettings == null ? null : deviceSettings.getCamSettings();
        DeviceServiceSettings motionServiceSettings = camSettings == null ? null : camSettings.getMotionServiceSettings();
        NotificationSettings notificationSettings = motionServiceSettings == null ? null : motionServiceSettings.getNotificationSettings();
        if (notificationSettings == null) {
            return false;
        }
        boolean emailSupported = notificationCapabilities.isEmailNotificationSupported();
        boolean pushSupported = notificationCapabilities.isPushNotificationSupported();
        if (emailSupported || pushSupported) {
            return true;
        }
        return false;
    }

    /**
     * Reports only the push flag, not email, and gives false when any settings level is missing.
     */
    public boolean isMobileNotificationEnabled(Device device) {
        if (device == null) {
            return false;
        }

        DeviceSettings deviceSettings = device.getSettings();
        CamSettings camSettings = deviceSettings.getCamSettings();
        if (camSettings == null) {
            return false;
        }
        if (camSettings.getMotionServiceSettings() == null) {
            return false;
        }
        if (camSettings.getMotionServiceSettings() == null) {
            return false;
        }
        DeviceServiceSettings motionServiceSettings = camSettings.getMotionServiceSettings();
        NotificationSettings notificationSettings = motionServiceSettings.getNotificationSettings();
        if (notificationSettings == null) {
            return false;
        }

        return notificationSettings.isPushNotificationEnabled();
    }

    /**
     * Sets the push-notification flag to state. It requires capabilities and settings to be
     * present, and sends only when notification settings exist.
     */
    public void turnOnNotifications(Device device, boolean state) {
        if (device == null) {
            return;
        }

        DeviceCapabilities deviceCapabilities = device.getCapabilities();
        DeviceSettings deviceSettings = device.getSettings();
        if (deviceSettings == null || deviceCapabilities == null) {
            return;
        }

        CamSettings camSettings = deviceSettings.getCamSettings();
        if (camSettings == null) {
            return;
        }

        if (camSettings.getMotionServiceSettings() == null) {
            return;
        }

        NotificationSettings notificationSettings = camSettings.getMotionServiceSettings().getNotificationSettings();
        if (notificationSettings != null) {
            if (state) {
                notificationSettings.setPushNotificationEnabled(true);
            } else {
                notificationSettings.setPushNotificationEnabled(false);
            }
            DevicesManager.getInstance().updateDevice(device, this);
        }
    }

    /**
     * Event recording here is the camera's motion-enabled flag.
     */
    public boolean isEventRecordingEnabled(Device device) {
        if (device == null || device.getSettings() == null || device.getSettings().getCamSettings() == null) {
            return false;
        }
        DeviceSettings deviceSettings = device.getSettings();
        return deviceSettings.getCamSettings().isMotionEnabled();
    }

    /**
     * Writes state into the motion-enabled flag. The device is sent only when camera settings
     * exist.
     */
    public void turnOnEventRecording(Device device, boolean state) {
        if (device == null) {
            return;
        }
        DeviceSettings deviceSettings = device.getSettings();
        CamSettings camSettings = deviceSettings.getCamSettings();
        if (camSettings != null) {
            if (state) {
                camSettings.setMotionEnabled(true);
            } else {
                camSettings.setMotionEnabled(false);
            }
            DevicesManager.getInstance().updateDevice(device, this);
        }
    }

    /**
     * Only logs. No settings or fields change on success.
     */
    @Override
    public void onDeviceUpdated(String deviceId) {
        LogUtils.println(TAG, "Success");
    }

    /**
     * Logs only the first error's description. It logs an empty string when the response is null
     * or has no errors.
     */
    @Override
    public void onDeviceUpdateFailed(int responseCode, ErrorResponse errorResponse) {
        String errorDescription = "";
        if (errorResponse != null) {
            List<com.renriza.mobilesdk.Error> errors = errorResponse.getErrors();
            if (errors != null && !errors.isEmpty()) {
                errorDescription = errors.get(0).getDescription();
            }
        }
        LogUtils.println(TAG, "Failed error => "+errorDescription);
    }
}
