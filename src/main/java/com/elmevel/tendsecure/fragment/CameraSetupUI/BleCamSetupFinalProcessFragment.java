/*
 * Runs the camera owner login over Bluetooth as the last setup step. It uses the stored account
 * username and the static userAccountPwd, and sends them each time the fragment resumes.
 * pageStatus becomes COMMANDING when the login is sent, DONE on success and IDLE on failure.
 * Connection callbacks use it to resend the login or repeat the success navigation, and
 * isNeedReconnect stops asking for reconnection once it is DONE.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceBluetoothSetupManager;
import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupResponse;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.setup.CameraErrors;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.view.NovoBookTextView;

public class BleCamSetupFinalProcessFragment extends BleCamSetupBaseFragment implements BleCamConnectionListener,
        View.OnClickListener {
    private ProgressBar mProgressBar;
    private NovoBookTextView mTextView;
    /**
     * The password sent with the stored username for the owner login. Being static, its value is
     * shared by every instance of this fragment.
     */
    public static String userAccountPwd;

    private enum PageStatus {
        IDLE, COMMANDING, DONE
    }

    private PageStatus pageStatus = PageStatus.IDLE;

    /**
     * This lock pairs the success transition to DONE with isNeedReconnect, which reads pageStatus
     * under the same lock.
     */
    private final Object syncObject = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble_cam_setup_final_process, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView backArrow = (TextView) view.findViewById(R.id.camera_setup_back_arrow);
        backArrow.setOnClickListener(this);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTextView = (NovoBookTextView) view.findViewById(R.id.text_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login is sent again on every resume, not just the first.
        doLogin();
    }

    private void doLogin() {
        pageStatus = PageStatus.COMMANDING;
        String username = RenrizaAccountManager.getInstance().getUsername();
        DeviceBluetoothSetupManager.ownerLogin(username, userAccountPwd, new DeviceNativeSetupManager
                        .OwnerLoginListener() {
            @Override
            public void onOwnerLoginSucceeded(DeviceSetupResponse deviceSetupResponse) {
                try {
                    // Holding the lock means isNeedReconnect sees the status either before the
                    // whole success handling or after it, never partway through.
                    synchronized (syncObject) {
                        showDebugInfo("Login <= Success");
                        pageStatus = PageStatus.DONE;
                        doLoginSuccessAfterAction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOwnerLoginFailed(int errorCode, ErrorResponse errorResponse) {
                try {
                    // IDLE means later connection changes neither resend the login nor navigate,
                    // so the error text stays shown.
                    pageStatus = PageStatus.IDLE;
                    String msg = CameraErrors.generateCamErrorMsg(getActivity(), errorCode, errorResponse);
                    mProgressBar.setVisibility(View.GONE);
                    mTextView.setText(msg);
                    showDebugInfo("Login <= Failure\n" + "   <Message> " + msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The debug line records the username but masks the password.
        showDebugInfo("Login => " + username + " / <password>");
    }

    private void doLoginSuccessAfterAction() {
        SharedPrefsHelper.setIsDoingCamSetup(getActivity(), false);
        gotoNextScreen();
    }

    private void gotoPreviousScreen() {
        onBackPressed();
    }

    private void gotoNextScreen() {
        Fragment newFragment = new BleCamSetupCompleteFragment();
        moveToFragment(newFragment, "complete");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.camera_setup_back_arrow:
                gotoPreviousScreen();
                break;
        }
    }

    @Override
    public void onDeviceConnectionChanged(int gattStatus, int connectionState) {
        // When connectionState is 2, a pending login is resent and a finished one repeats the
        // success navigation; IDLE does nothing.
        if (connectionState == 2) {
            if (pageStatus == PageStatus.COMMANDING) {
                doLogin();
            } else if (pageStatus == PageStatus.DONE) {
                doLoginSuccessAfterAction();
            }
        }
    }

    @Override
    public boolean isNeedReconnect() {
        synchronized (syncObject) {
            // Returns false only after a successful owner login.
            return pageStatus != PageStatus.DONE;
        }
    }
}
