/*
 * Final step of the BLE camera setup flow: it shows a front image matching the camera type passed
 * in the arguments, then decides how to leave when Done, the back arrow or the back key is used.
 * With no logged-in account it returns RESULT_OK with a completed status to the calling activity;
 * otherwise it shows a progress dialog and requests a fresh device list, whose callbacks post
 * events and close the activity or show an error. A separate path, driven by the login callbacks,
 * checks Play services, saves the account, starts messaging registration and opens the main
 * activity with the incoming bundle.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.events.ASOnCameraSettingChangeEvent;
import com.elmevel.tendsecure.events.DeviceAddedEvent;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.receiver.fcm.RegistrationIntentService;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import org.greenrobot.eventbus.EventBus;

public class BleCamSetupCompleteFragment extends BleCamSetupBaseFragment
        implements AuthenticationManager.OnLoginFinishedListener, DevicesManager.DeviceListListener, FragmentOnBackPressedListener, View.OnClickListener {

    private static final String TAG = BleCamSetupCompleteFragment.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private String mUserName;
    private String mUserPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ble_cam_setup_complete, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle bundle = getArguments();
        // The deviceTypeId argument holds a string resource id that is compared with three camera
        // type ids; any other value, or no arguments at all, keeps the layout's default image.
        if(bundle != null && bundle.getInt("deviceTypeId") == R.string.device_type_lynx_indoor2) {
            ImageView cameraImage = (ImageView) view.findViewById(R.id.camera_image);
            cameraImage.setImageResource(R.drawable.lynx_front);
        } else if(bundle != null && bundle.getInt("deviceTypeId") == R.string.device_type_flexi_cam) {
            ImageView cameraImage = (ImageView) view.findViewById(R.id.camera_image);
            cameraImage.setImageResource(R.drawable.flexi_front);
        } else if(bundle != null && bundle.getInt("deviceTypeId") == R.string.device_type_minion_cam) {
            ImageView cameraImage = (ImageView) view.findViewById(R.id.camera_image);
            cameraImage.setImageResource(R.drawable.minion_front);
        }

        Button doneButton = (Button) view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        TendAmplitude.logEvent(Keys.amplitudeOnboardingFinished);
    }

    public void handleDoneButton() {
        // The settings-change event is posted before either branch, so subscribers hear it whether
        // or not the device list is reloaded.
        EventBus.getDefault().post(new ASOnCameraSettingChangeEvent());

        if (!AuthenticationManager.getInstance().isLoggedIn()) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent();
                // Whoever reads this result can check the deviceSetupStatus extra for the value
                // completed.
                intent.putExtra("deviceSetupStatus", "completed");
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } else {
            showProgressDialog(R.string.ble_update_device_list_message);
            // The answer arrives later through onDeviceListRetrievalSucceeded or
            // onDeviceListRetrievalFailed, and both of them dismiss the dialog shown above.
            DevicesManager.getInstance().retrieveDeviceList(null, this);
        }
    }

    // Play services are not checked when logged in to the China server
    private boolean checkPlayServices() {

        String loginHost = SharedPrefsHelper.getLoginHost(getActivity());
        if(loginHost.equals("mobileserver.renriza.com.cn")) {
            return true;
        }

        // Any result other than SUCCESS makes this return false, so onLoginSucceeded skips saving
        // the account and starting the main activity.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // Progress is hidden before the resolution dialog appears, and that dialog reports
                // back under PLAY_SERVICES_RESOLUTION_REQUEST as its request code.
                Utils.hideProgress(getFragmentManager());
                apiAvailability.getErrorDialog(getActivity(), resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // An error the user cannot resolve ends the hosting activity instead of showing a
                // dialog.
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    public void registerGoogleCloudMessaging() {
        Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
        getActivity().startService(intent);
    }

    public void startMainActivity() {
        final Intent intent = getActivity().getIntent();
        // The bundle extra from this activity's launch intent is passed on unchanged to
        // MainActivity; if it is absent, null is put instead.
        final Bundle bundle = intent.getBundleExtra("bundle");

        Intent i = new Intent(getActivity(), MainActivity.class);
        i.putExtra("bundle", bundle);
        startActivity(i);
        // The setup activity is finished so that it does not stay beneath the main screen.
        getActivity().finish();
    }

    @Override
    public void onLoginSucceeded() {
        dismissProgressDialog();

        if (checkPlayServices()) {
            // Saving the account and registering for messaging happen only after the Play services
            // check passes, and both come before leaving the screen.
            RenrizaAccountManager.getInstance().saveAccount(mUserName, mUserPassword);

            registerGoogleCloudMessaging();

            startMainActivity();
        }
    }

    @Override
    public void onLoginFailed(int status) {
        Log.e(TAG, "Failed to login.");

        showDebugInfo("Failed to login - " + status);

        dismissProgressDialog();
        showAlert(R.string.error, R.string.ble_update_device_list_error);
    }

    @Override
    public void onDeviceListRetrievalSucceeded() {
        // The try block covers callbacks that arrive after the fragment is detached, when
        // getActivity() returns null and finish() would throw.
        try {
            dismissProgressDialog();

            // DeviceAddedEvent and the settings-change event reach subscribers before this
            // activity closes.
            EventBus.getDefault().post(new DeviceAddedEvent());

            EventBus.getDefault().post(new ASOnCameraSettingChangeEvent());

            getActivity().finish();
        } catch (Exception e) {
            Log.e(TAG, "Fragment is already detached.");
        }
    }

    @Override
    public void onDeviceListRetrievalFailed(int status, ErrorResponse errorResponse) {

        Log.e(TAG, "Failed to retrieve new device list.");

        // The status code goes to showDebugInfo before the user-facing alert, which uses the same
        // message as a failed login.
        showDebugInfo("Failed to update device list - " + status);

        dismissProgressDialog();
        showAlert(R.string.error, R.string.ble_update_device_list_error);
    }

    @Override
    public void onBackPressed() {
        // The back key is routed to the same exit path as Done.
        handleDoneButton();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // The back arrow and Done lead to the same exit path; clicks on any other view are
        // ignored.
        if( id == R.id.camera_setup_back_arrow || id == R.id.done_button ) {
            handleDoneButton();
        }

    }
}
