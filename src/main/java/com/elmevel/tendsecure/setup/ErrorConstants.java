/*
 * Holds the string error codes that CameraErrors matches in its switch statements to choose a user
 * message.
 */
package com.elmevel.tendsecure.setup;

public abstract class ErrorConstants {

    /**
     * These values are used as case labels, so each must stay a compile-time constant; two equal
     * values in the same switch fail to compile, and matching is exact and case-sensitive.
     */
    static final String INCORRECT_PASSWORD = "incorrectPassword";
    static final String PASSWORD_REQUIRED = "passwordRequired";
    static final String CONNECTION_ERROR_AP = "connectionErrorAp";
    static final String CAMERA_REGISTRATION_FAILED = "cameraRegisterFailed";
    static final String LOGIN_FAILED = "loginFailed";
    static final String USERNAME_EMPTY = "usernameEmpty";
    static final String PASSWORD_EMPTY = "passwordEmpty";
    static final String EXISTING_ACCOUNT = "existingAccount";
    /**
     * Public, unlike the rest, so code outside this package can read it.
     */
    public static final String ERROR_CODE_USERNAME_EXISTS = "username-exists";
    static final String UNKNOWN_ERROR = "unknownError";
    static final String INCORRECT_SSID = "incorrectSSID";
    static final String CONNECTION_ERROR_INTERNET = "connectionErrorInternet";
    static final String CONNECTION_ERROR_SERVER = "connectionErrorServer";
    static final String CONNECTION_ERROR = "connectionError";
    static final String USERNAME_ALREADY_TAKEN = "usernameAlreadyTaken";
    static final String CAMERA_REGISTRATION_UNEXPECTED_ERROR = "cameraRegistrationUnexpectedError";
    static final String CAMERA_REGISTRATION_NETWORK_ERROR = "cameraRegistrationNetworkError";
    static final String USER_LOGIN_UNEXPECTED_ERROR = "userLoginUnexpectedError";
    static final String USER_LOGIN_NETWORK_ERROR = "userLoginNetworkError";
}
