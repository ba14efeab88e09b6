/*
 * Shared helpers for the camera setup fragments hosted by BleCameraSetupActivity: one reusable
 * progress dialog, plus navigation, alerts, debug text and connection state passed on to the host
 * activity. Navigation, alerts, debug text and the preference read catch any exception and only
 * log it. A fragment whose getActivity() is null or not that activity therefore fails quietly
 * instead of crashing. Lifecycle hooks clear the debug text on stop and close the dialog on
 * destroy.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;

/**
 * Base fragment for the BLE camera setup fragments.
 */
public class BleCamSetupBaseFragment extends Fragment implements FragmentOnBackPressedListener {

    /**
     * Created lazily on the first show and then reused by every later showProgressDialog call, so
     * only one dialog exists per fragment.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onStop() {
        super.onStop();

        // Sends an empty message, which clears the host's debug text when this page stops.
        showDebugInfo("");
    }

    @Override
    public void onDestroy() {
        // Closes a still-showing dialog before the fragment is torn down.
        dismissProgressDialog();
        super.onDestroy();
    }

    public void showProgressDialog(int messageId) {
        showProgressDialog(messageId, null);
    }

    public void showProgressDialog(int messageId, DialogInterface.OnCancelListener onCancelListener) {
        showProgressDialog(getString(messageId), onCancelListener);
    }

    protected void showProgressDialog(String message, DialogInterface.OnCancelListener onCancelListener) {
        // The dialog keeps the activity it was first built with for as long as the fragment lives.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Because the dialog is reused, passing null keeps whatever cancel listener an earlier
        // call set.
        if (onCancelListener != null) {
            mProgressDialog.setOnCancelListener(onCancelListener);
        }
        mProgressDialog.show();
    }

    protected void dismissProgressDialog() {
        // The isShowing check makes repeated or early calls, including the one in onDestroy, do
        // nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void moveToFragment(Fragment fragment, String tag) {
        try {
            getBleActivity().addFragment(fragment, tag);
        } catch (Exception exception) {
            Log.e("moveToFragment", "Exception. Maybe this page is just off screen?");
        }
    }

    protected void showAlert(int title, int message) {
        try {
            getBleActivity().buildAlert(title, message);
        } catch (Exception exception) {
            Log.e("showAlert", "Exception. Maybe this page is just off screen?");
        }
    }

    protected void showAlert(int message) {
        try {
            getBleActivity().buildAlert(message);
        } catch (Exception exception) {
            Log.e("showAlert", "Exception. Maybe this page is just off screen?");
        }
    }

    protected void showDebugInfo(String message) {
        try {
            getBleActivity().showDebugInfo(message);
        } catch (Exception exception) {
            Log.e("showDebugInfo", "Exception. Maybe this page is just off screen?");
        }
    }

    /**
     * This forwarder has no catch, so it throws when the fragment is detached or hosted by another
     * activity.
     */
    protected boolean isConnectedToCam() {
        return getBleActivity().isConnectedToCam();
    }

    private BleCameraSetupActivity getBleActivity() {
        return (BleCameraSetupActivity) getActivity();
    }

    public boolean isAdvancedModeEnabled() {
        try {
            // Falls back to false when the key is absent or the read throws.
            return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("advanced_mode", false);
        } catch (Exception exception) {
            Log.e("isAdvancedModeEnabled", "Exception. Maybe this page is just off screen?");
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back action pops one entry off the fragment back stack.
        getFragmentManager().popBackStack();
    }

}
