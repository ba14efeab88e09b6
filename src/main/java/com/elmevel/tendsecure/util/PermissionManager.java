/*
 * Wraps runtime permission checks and requests for activities and fragments; the request methods
 * return true only when a system request was actually sent.
 */
package com.elmevel.tendsecure.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionManager {

    /**
     * The arrays must line up by index, and pmTypes must be at least as long as grantResults.
     * Empty grantResults, as from a cancelled request, returns false.
     */
    public static boolean isFullyGranted(String[] pmTypes, String[] permissions, int[] grantResults) {
        boolean isAllowed = grantResults.length > 0;
        for (int i = 0, len = grantResults.length; i < len; i++) {
            // Both the order of names and each result must match. For example, pmTypes {CAMERA,
            // RECORD_AUDIO} with permissions {RECORD_AUDIO, CAMERA} fails even when both are
            // granted.
            if (!permissions[i].equals(pmTypes[i]) ||
                    grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isAllowed = false;
                break;
            }
        }

        return isAllowed;
    }

    public static boolean requestPermissions(int requestId, Activity activity, String[] permissions) {
        if (activity != null && !permissionsGranted(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestId);
            return true;
        }

        return false;
    }

    public static boolean requestPermissions(int requestId, Fragment fragment, String[] permissions) {
        if (fragment == null) {
            return false;
        }

        // If getActivity() returns null, permissionsGranted returns false, so the request is still
        // sent through the fragment.
        if (!permissionsGranted(fragment.getActivity(), permissions)) {
            fragment.requestPermissions(permissions, requestId);
            return true;
        }

        return false;
    }

    private static boolean permissionsGranted(Activity activity, String[] permissions) {
        if (activity == null) {
            return false;
        }

        // Null permissions count as granted, and so does any set below Android M, where
        // permissions are granted at install.
        if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Counts grants instead of stopping at the first denial; an empty array gives 0 == 0 and
        // counts as granted.
        int granted = 0;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted++;
            }
        }

        return granted == permissions.length;
    }

}
