/*
 * Checks a DeviceSettings object against the capabilities of the device that DevicesManager finds
 * by id. isSettingsValid runs the camera, mic and speaker checks in that order, joined by a
 * short-circuit &&, so the first failing check stops the rest. A failing check records its single
 * message through reportError into errorResponse, and the overall result is kept in the valid
 * field for isValidInput. A component whose settings are null passes, while settings supplied for
 * a component with no capabilities fail.
 */
package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsValidation {
    private static final String TAG = "DeviceSettingsValidation";
    /**
     * Result of the last isSettingsValid call, false until a call passes. The private validators
     * use a local variable of the same name and never write this field.
     */
    private boolean valid = false;
    private ErrorResponse errorResponse;

    /**
     * Returns true when camSettings is null or when every supplied value fits camCapabilities. The
     * stages run in order: FPS, then quality, then motion. Each stage resets valid to false and
     * runs only if the previous stage passed, so at most one error is reported.
     */
    private boolean validateCamSettings(CamCapabilities camCapabilities, CamSettings camSettings) {
        boolean valid = false;

        // If there are cam settings to update
        if(camSettings == null) {
            valid = true;
        }
        else {
            // Check if the device capabilities allow for modifying the cam
            if(camCapabilities == null) {
                reportError("Device does not support the changing of camera settings");
            }
            else {
                // Check for correct FPS
                double fpsMax = camCapabilities.getFpsMax();
                double fpsMin = camCapabilities.getFpsMin();
                List<Double> fpsList = camCapabilities.getFpsList();

                Double fps = camSettings.getFps();
                if(fps != null) {
                    // A non-empty fpsList takes precedence over the range. Membership uses Double
                    // equality, so with a list of [15.0, 30.0] a value of 20.0 fails even if it
                    // lies between fpsMin and fpsMax.
                    if(fpsList != null && !fpsList.isEmpty()) {
                        if(!fpsList.contains(fps)) {
                            reportError(fps + " is not a valid value for FPS. Check fpsList for valid values.");
                        }
                        else {
                            valid = true;
                        }
                    }
                    else {
                        // Without a list the range is inclusive. For example, with min 5 and max
                        // 30, a value of 30 passes and 31 fails.
                        if(fps < fpsMin || fps > fpsMax) {
                            reportError(fps + " is not a valid value for FPS. Check fpsList for valid values.");
                        }
                        else {
                            valid = true;
                        }
                    }
                }
                else {
                    valid = true;
                }

                if(valid) {
                    // Check for valid quality
                    valid = false;
                    int qualityMax = camCapabilities.getQualityMax();
                    int qualityMin = camCapabilities.getQualityMin();
                    Integer quality = camSettings.getQuality();
                    // A null quality means no change and passes. Both bounds are inclusive.
                    if (quality != null) {
                        if (quality < qualityMin || quality > qualityMax) {
                            reportError(String.format("Quality must be from %1$s to %2$s", qualityMin, qualityMax));
                        }
                        else {
                            valid = true;
                        }
                    }
                    else {
                        valid = true;
                    }
                }

                if(valid) {
                    // Check for motion
                    valid = false;
                    // When the camera has no motion support, motion sensitivity is not checked at
                    // all and the settings pass this stage.
                    if(camCapabilities.isMotionSupported()) {
                        // Check for valid motion sensitivity
                        int motionSensitivityMax = camCapabilities.getMotionSensitivityMax();
                        int motionSensitivityMin = camCapabilities.getMotionSensitivityMin();
                        Integer motionSensitivity = camSettings.getMotionSensitivity();
                        if(motionSensitivity != null) {
                            if(motionSensitivity < motionSensitivityMin || motionSensitivity > motionSensitivityMax) {
                                reportError(String.format("Motion sensitivity must be from %1$s to %2$s", motionSensitivityMin, motionSensitivityMax));
                            }
                            else {
                                valid = true;
                            }
                        }
                        else {
                            valid = true;
                        }
                    }
                    else {
                        valid = true;
                    }
                }
            }
        }

        return valid;
    }

    private boolean validateMicSettings(MicCapabilities micCapabilities, MicSettings micSettings) {
        boolean valid = false;

        // If there are mic settings to update
        if(micSettings == null) {
            valid = true;
        }
        else {
            // Check if the device capabilities allow for modifying the mic
            if(micCapabilities == null) {
                reportError("Device does not support the changing of mic settings");
            }
            else {
                // Check for correct mic event sensitivity
                int eventSensitivity = micSettings.getEventSensitivity();
                if(eventSensitivity >= 0 && eventSensitivity <= 5) {
                    valid = true;
                }
                else {
                    reportError(String.format("Mic event sensitivity must be from %1$s to %2$s", 0, 5));
                }
            }
        }

        return valid;
    }

    private boolean validateSpeakerSettings(SpeakerCapabilities speakerCapabilities, SpeakerSettings speakerSettings) {
        boolean valid = false;

        // If there are speaker settings to update
        if(speakerSettings == null) {
            valid = true;
        }
        else {
            // Check if the device capabilities allow for modifying the speaker
            if(speakerCapabilities == null) {
                reportError("Device does not support the changing of speaker settings");
            }
            else {
                // Check for volume
                int volumeMax = speakerCapabilities.getVolumeMax();
                int volumeMin = speakerCapabilities.getVolumeMin();
                Integer volume = speakerSettings.getVolume();
                // Volume limits come from speakerCapabilities and are inclusive. A null volume
                // passes.
                if(volume != null) {
                    if(volume < volumeMin || volume > volumeMax) {
                        reportError(String.format("Speaker volume must be from %1$s to %2$s", volumeMin, volumeMax));
                    }
                    else {
                        valid = true;
                    }
                }
                else {
                    valid = true;
                }

                if(valid) {
                    // Check for valid playback position
                    valid = false;
                    Integer playbackPositionSec = speakerSettings.getPlaybackPositionSec();
                    if(playbackPositionSec != null) {
                        // Only negative positions fail. Zero is accepted, and no upper bound is
                        // checked.
                        if(playbackPositionSec < 0) {
                            reportError(playbackPositionSec + " is not a valid value for playback position input.");
                        }
                        else {
                            valid = true;
                        }
                    }
                    else {
                        valid = true;
                    }
                }
            }
        }

        return valid;
    }

    private void reportError(String msg) {
        // Builds a fresh ErrorResponse holding only this message and replaces any earlier one, so
        // errorResponse carries just the latest error.
        ErrorResponse errorResponse = new ErrorResponse();

        List<Error> errors = new ArrayList<Error>();

        Error error = new Error();
        error.setDescription(msg);
        errors.add(error);

        errorResponse.setErrors(errors);
        setErrorResponse(errorResponse);
    }

    public boolean isValidInput() {
        return valid;
    }

    public boolean isSettingsValid(String deviceId, DeviceSettings deviceSettings) {
        // Reset first so that a failure in this call is not masked by an earlier true result.
        valid = false;

        Device device = DevicesManager.getInstance().getDeviceById(deviceId);

        // A missing device, missing capabilities or null settings all fail with one shared message
        // before any component check runs.
        if(device == null || device.getCapabilities() == null || deviceSettings == null) {
            reportError("Device capabilities and settings are unavailable");
        }
        else {
            // The && chain stops at the first false. For example, a bad FPS value means the mic
            // and speaker settings are never examined.
            valid = validateCamSettings(device.getCapabilities().getCamCapabilities(), deviceSettings.getCamSettings())  &&
                    validateMicSettings(device.getCapabilities().getMicCapabilities(), deviceSettings.getMicSettings()) &&
                    validateSpeakerSettings(device.getCapabilities().getSpeakerCapabilities(), deviceSettings.getSpeakerSettings());
        }

        return valid;
    }

    private void setErrorResponse(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public ErrorResponse getErrorResponse() {
        // Replaced on each failure but not cleared when a later call passes, so read it only after
        // isSettingsValid has returned false.
        return errorResponse;
    }
}
