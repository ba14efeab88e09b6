package com.renriza.mobilesdk;

/**
 * A user account
 */
public interface User
{
    /**
     * Interface fields are implicitly public static final. Display name maps to "fullName", and
     * "id" and "userid" are separate keys.
     */
    final String KEY_ID = "id";
    final String KEY_DISPLAYNAME = "fullName";
    final String KEY_USERNAME = "username";
    final String KEY_USERID = "userid";
    final String KEY_EMAIL = "email";
    final String KEY_PASSWORD = "password";
    final String KEY_CATEGORY = "category";
    final String KEY_ALIAS = "alias";


    /**
     * Gets the unique identifier for the user
     * @return string represent the user id
     */
    String getId();

    /**
     * Gets the email address associated with the user
     * @return string represent the email
     */
    String getEmail();

    /**
     * Gets the display name associated with the user
     * @return string represent the display name
     */
    String getDisplayName();

    /**
     * Gets the username associated with the user
     * @return string represent the username
     */
    String getUsername();

    /**
     * Gets the userId associated with the user
     * @return string represent the userId
     */
    String getUserId();

    /**
     * Gets the user password
     * @return string represent the password
     */
    String getPassword();
}
