/*
 * Receives the outcome of sending from InvitationFragment after it has closed itself.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import com.renriza.mobilesdk.ErrorResponse;

interface InvitationFragmentListener
{
    void onUserInvitationSendSucceeded();

    void onUserInvitationSendFailed(int resultCode, ErrorResponse errorResponse);
}
