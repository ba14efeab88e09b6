package com.renriza.mobilesdk;

import java.util.List;

/**
 * A device as seen by the logged-in user: identity, sharing, capabilities, settings and firmware
 * state.
 */
public interface Device {
    /**
     * @return The alias/nickname the user assigned to the device.
     */
    public String getDeviceAlias();

    public String getDeviceId();

    /**
     * @return true if this device is owned by the currently logged in user.
     */
    public boolean isMyDevice();

    /**
     * @return true if this camera is private, false if it is public.
     */
    public boolean isDevicePrivate();

    /**
     * @param devicePrivate true to make the camera private or false to make the camera public.
     */
    public void setDevicePrivate(boolean devicePrivate);

    public void share(String email);

    public void unshare(String email);

    public List<UserAccess> getUserAccessList();

    public List<UserInvitation> getUserInvitationList();

    public DeviceOwnership getDeviceOwnership();

    public boolean isBambino();

    public boolean isAPCam();

    public boolean isAutoDonk();

    public void setDeviceInfoParsed();

    public boolean isDeviceInfoParsed();

    public String getBrandName();

    public String getModelName();

    public List<DevicePrivacy> getDevicePrivacyList();

    public DeviceNetwork getNetwork();

    public DeviceCapabilities getCapabilities();

    public List<AudioTrack> getAudioTrackList();

    public DeviceSettings getSettings();

    public DeviceHardware getHardware();

    public DeviceStatus getStatus();

    /**
     * Gets an enum of type PTZType (i.e. INVALID, PTZ_2, MICRO_STEP, etc)
     */
    public PTZType getPTZType();

    public String getNewFirmwareVersion();

    /**
     * @return Indicates if a new firmware version is available beyond the currently installed firmware on this camera.
     */
    public boolean isNewFirmwareAvailable();

    public FirmwareStatusType getFirmwareStatus();

    /**
     * Integer codes; CamCapabilities.getPtzType returns the raw code and 0 when absent, which
     * matches INVALID. There is no reverse lookup here.
     */
    public enum PTZType {
        INVALID(0), PTZ_1(1), PTZ_2(2), PTZ_3(3), PTZ_4(4), PTZ(5), PT_ONLY(6), MICRO_STEP(7), MICRO_STEP_ROI(8);

        private final int value;

        private PTZType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum FirmwareStatusType {FIRMWARE_STATUS_UNKNOWN, FIRMWARE_STATUS_UP_TO_DATE, FIRMWARE_STATUS_OUT_OF_DATE}

    /**
     * Codes 1 to 4 round-trip; any other code becomes REGULAR through fromValue.
     */
    public enum Rotation {
        REGULAR(1), MIRROR(2), UPSIDE_DOWN_MIRROR(3), UPSIDE_DOWN(4);

        private final int value;

        Rotation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants; never returns null.
         */
        public static Rotation fromValue(int rotation) {
            for (Rotation rot : Rotation.values()) {
                if (rot.getValue() == rotation) {
                    return rot;
                }
            }

            return Rotation.REGULAR; // just default to this
        }
    }

    /**
     * UNKNOWN (-1) is the initial media format of DecodedVideoFrameData.
     */
    public enum Codec {
        UNKNOWN(-1),
        MPEG4(1),
        MJPEG(2),
        H264(3);

        private final int value;

        Codec(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * NONE (-1) is what CamSettings.getIrMode returns for an absent or unknown code.
     */
    public enum IRMode {
        NONE(-1),
        OFF(0), ON(1), AUTO(2);

        private final int value;

        IRMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Never returns null; unmatched codes give NONE.
         */
        public static IRMode fromValue(int irMode) {
            for (IRMode mode : IRMode.values()) {
                if (mode.getValue() == irMode) {
                    return mode;
                }
            }

            return IRMode.NONE; // just default to this
        }
    }

    /**
     * OFF is 0 and ON is 1; there is no reverse lookup here.
     */
    public enum MicStatus {
        OFF(0), ON(1);

        private final int value;

        MicStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
