/*
 * Turns camera setup error codes into localized user messages. generateCamErrorMsg takes a whole
 * ErrorResponse and reads only its first Error. It has separate messages for a missing response,
 * an empty error list and a blank code. generateMessage maps a single Error and falls back to the
 * unrecognized-code message. Both match codes against the ErrorConstants strings by exact,
 * case-sensitive equality, and both return "" when the context is null.
 */
package com.elmevel.tendsecure.setup;

import android.content.Context;

import com.renriza.mobilesdk.Error;
import com.renriza.mobilesdk.ErrorResponse;
import com.elmevel.tendsecure.R;

import java.util.List;

public abstract class CameraErrors {

    /**
     * timeout_sec is used only for the CONNECTION_ERROR message, where it fills the format
     * argument; for example, 30 fills the connection text with "30".
     */
    public static String generateCamErrorMsg(Context context, int timeout_sec, ErrorResponse dsError) {
        if (context == null) {
            return "";
        }
        String errorMsg;
        // A null response is treated as no reply at all and reported as a timed-out connection,
        // whatever timeout_sec holds.
        if (dsError == null) {
            errorMsg = context.getString(R.string.cam_error_connection_timed_out);
        } else {
            List<Error> errorList = dsError.getErrors();
            // A response that arrived but carries no errors gets its own message, distinct from
            // the timeout above.
            if (errorList == null || errorList.isEmpty()) {
                errorMsg = context.getString(R.string.cam_error_no_errors_found);
            } else {
                // Only the first error is shown; any later entries in the list are ignored.
                String erroCode = errorList.get(0).getErrorCode();
                // This check matters because a switch on a null String throws
                // NullPointerException.
                if (erroCode == null || erroCode.isEmpty()) {
                    errorMsg = context.getString(R.string.cam_error_unrecognized_error_code);
                } else {
                    switch (erroCode) {
                        // Both password codes fall through to the same incorrect Wi-Fi password
                        // text.
                        case ErrorConstants.INCORRECT_PASSWORD:
                        case ErrorConstants.PASSWORD_REQUIRED:
                            errorMsg = context.getString(R.string.cam_error_wifi_password_incorrect);
                            break;
                        case ErrorConstants.INCORRECT_SSID:
                            errorMsg = context.getString(R.string.cam_error_incorrect_ssid);
                            break;
                        case ErrorConstants.CONNECTION_ERROR_AP:
                            errorMsg = context.getString(R.string.cam_error_connection_error_ap);
                            break;
                        case ErrorConstants.CONNECTION_ERROR_INTERNET:
                            errorMsg = context.getString(R.string.cam_error_internet_connection);
                            break;
                        case ErrorConstants.CONNECTION_ERROR_SERVER:
                            errorMsg = context.getString(R.string.cam_error_server_connection);
                            break;
                        case ErrorConstants.CONNECTION_ERROR:
                            errorMsg = String.format(context.getString(R.string.cam_error_connection), String.valueOf(timeout_sec));
                            break;
                        case ErrorConstants.USER_LOGIN_UNEXPECTED_ERROR:
                            errorMsg = context.getString(R.string.cam_error_user_login_unexpected);
                            break;
                        case ErrorConstants.USER_LOGIN_NETWORK_ERROR:
                            errorMsg = context.getString(R.string.cam_error_registration_network);
                            break;
                        case ErrorConstants.CAMERA_REGISTRATION_FAILED:
                            errorMsg = context.getString(R.string.cam_error_login2_failed_to_register);
                            break;
                        case ErrorConstants.LOGIN_FAILED:
                            errorMsg = context.getString(R.string.cam_error_login2_failed_to_login);
                            break;
                        case ErrorConstants.USERNAME_EMPTY:
                            errorMsg = context.getString(R.string.cam_error_create_username_cannot_be_empty);
                            break;
                        case ErrorConstants.PASSWORD_EMPTY:
                            errorMsg = context.getString(R.string.cam_error_create_password_cannot_be_empty);
                            break;
                        // A taken username and an existing account both show the
                        // account-already-exists text.
                        case ErrorConstants.USERNAME_ALREADY_TAKEN:
                        case ErrorConstants.EXISTING_ACCOUNT:
                            errorMsg = context.getString(R.string.cam_error_create_account_already_exists);
                            break;
                        case ErrorConstants.UNKNOWN_ERROR:
                            errorMsg = context.getString(R.string.cam_error_unknown_error);
                            break;
                        // The registration unexpected and network codes reuse the user-login
                        // unexpected text and the registration network text.
                        case ErrorConstants.CAMERA_REGISTRATION_UNEXPECTED_ERROR:
                            errorMsg = context.getString(R.string.cam_error_user_login_unexpected);
                            break;
                        case ErrorConstants.CAMERA_REGISTRATION_NETWORK_ERROR:
                            errorMsg = context.getString(R.string.cam_error_registration_network);
                            break;
                        default:
                            // An unlisted code is shown as is, together with its description;
                            // String.valueOf turns a null description into the text "null" instead
                            // of throwing.
                            errorMsg = String.format(context.getString(R.string.cam_error_default_msg), erroCode, String.valueOf(dsError.getErrors().get(0).getDescription()));
                            break;
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * No timeout value reaches this method, and PASSWORD_REQUIRED and USERNAME_ALREADY_TAKEN have
     * no case here, so they get the default message.
     */
    public static String generateMessage(Context context, Error error) {
        if (context == null || error == null) {
            return "";
        }
        String errorMsg;
        // The error code must be non-null: a switch on a null String throws NullPointerException,
        // and only the Error itself is null-checked above.
        switch (error.getErrorCode()) {
            case ErrorConstants.INCORRECT_SSID:
                errorMsg = context.getString(R.string.cam_error_incorrect_ssid);
                break;
            case ErrorConstants.INCORRECT_PASSWORD:
                errorMsg = context.getString(R.string.cam_error_wifi_password_incorrect);
                break;
            case ErrorConstants.CONNECTION_ERROR_AP:
                errorMsg = context.getString(R.string.cam_error_connection_error_ap);
                break;
            case ErrorConstants.CONNECTION_ERROR_INTERNET:
                errorMsg = context.getString(R.string.cam_error_internet_connection);
                break;
            case ErrorConstants.CONNECTION_ERROR_SERVER:
                errorMsg = context.getString(R.string.cam_error_server_connection);
                break;
            case ErrorConstants.CONNECTION_ERROR:
                // The connection format receives an empty string, so its placeholder is filled
                // with nothing instead of a timeout.
                errorMsg = String.format(context.getString(R.string.cam_error_connection), "");
                break;
            case ErrorConstants.USER_LOGIN_UNEXPECTED_ERROR:
                errorMsg = context.getString(R.string.cam_error_user_login_unexpected);
                break;
            case ErrorConstants.USER_LOGIN_NETWORK_ERROR:
                errorMsg = context.getString(R.string.cam_error_registration_network);
                break;
            case ErrorConstants.CAMERA_REGISTRATION_FAILED:
                errorMsg = context.getString(R.string.cam_error_login2_failed_to_register);
                break;
            case ErrorConstants.LOGIN_FAILED:
                errorMsg = context.getString(R.string.cam_error_login2_failed_to_login);
                break;
            case ErrorConstants.USERNAME_EMPTY:
                errorMsg = context.getString(R.string.cam_error_create_username_cannot_be_empty);
                break;
            case ErrorConstants.PASSWORD_EMPTY:
                errorMsg = context.getString(R.string.cam_error_create_password_cannot_be_empty);
                break;
            case ErrorConstants.EXISTING_ACCOUNT:
                errorMsg = context.getString(R.string.cam_error_create_account_already_exists);
                break;
            case ErrorConstants.UNKNOWN_ERROR:
                errorMsg = context.getString(R.string.cam_error_unknown_error);
                break;
            case ErrorConstants.CAMERA_REGISTRATION_UNEXPECTED_ERROR:
                errorMsg = context.getString(R.string.cam_error_user_login_unexpected);
                break;
            case ErrorConstants.CAMERA_REGISTRATION_NETWORK_ERROR:
                errorMsg = context.getString(R.string.cam_error_registration_network);
                break;
            // Any code not listed, including an empty string, yields the unrecognized-code text
            // without the code itself.
            default:
                errorMsg = context.getString(R.string.cam_error_unrecognized_error_code);
                break;
        }
        return errorMsg;
    }
}
