/*
 * Asks the user to flip the camera's switch down and checks it over Bluetooth before moving to the
 * completion page; Flexi cams skip the page from onCreate. Pressing Done passes at once if
 * Bluetooth is no longer connected. Otherwise it sends an info request and starts a timer, and a
 * request still unanswered when the timer finishes is taken as the switch being down. The request
 * callbacks and the timer share the answer flag, and the timer is cancelled when the view is
 * destroyed.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renriza.mobilesdk.BluetoothManager;
import com.renriza.mobilesdk.DeviceBluetoothSetupManager;
import com.renriza.mobilesdk.DeviceNativeSetupManager;
import com.renriza.mobilesdk.DeviceSetupInfo;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.CustomCountDownTimer;

/**
 * Page indicate to user to flip the switch down
 *
 */
public class BleCamSetupSwitchDownFragment extends BleCamSetupBaseFragment implements FragmentOnBackPressedListener, View.OnClickListener
{
    private TextView noticeTextView;
    private CustomCountDownTimer switchCheckTimer;
    /**
     * Set by either request callback, success or failure. Any answer means the camera still
     * responds, so the switch is not yet down.
     */
    private boolean hasReceiveCmdResponse;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        LogUtils.println("----- BleCamSetupSwitchDownFragment: args==null ? " + (args == null) +
                ";   deviceTypeId = " + (args == null ? 0 : args.getInt("deviceTypeId")));

        // The jump happens in onCreate, before any view is created for this page.
        if (args != null && args.getInt("deviceTypeId") == R.string.device_type_flexi_cam) {
            // Flexi Cam doesn't use the switch
            moveToCompletePage();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_cam_setup_switch_down, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        noticeTextView = (TextView) view.findViewById(R.id.notice_text_view);

        // set button listeners
        Button button = (Button) view.findViewById(R.id.done_button);
        button.setOnClickListener(this);
    }

    @Override
    public void onDestroyView()
    {
        // Stops a pending check so onFinish cannot touch the view or navigate after the view is
        // gone.
        if (switchCheckTimer != null) {
            switchCheckTimer.cancel();
            switchCheckTimer = null;
        }
        super.onDestroyView();
    }

    private void handleDoneButton() {
        // validate switch being down
        final BluetoothManager bluetoothManager = BluetoothManager.getInstance();
        // A lost connection counts as proof the switch is down, and disconnect is still called
        // before moving on.
        if (!bluetoothManager.isConnectedToDevice()) {
            bluetoothManager.disconnect();
            // switch validated
            moveToCompletePage();
        } else {
            checkSwitchBySendingCommand();
        }
    }

    private void checkSwitchBySendingCommand() {
        DeviceBluetoothSetupManager.retrieveInfo(new DeviceNativeSetupManager.InfoRetrievalListener() {
            @Override
            public void onInfoRetrievalSucceeded(DeviceSetupInfo deviceSetupInfo) {
                hasReceiveCmdResponse = true;
            }

            @Override
            public void onInfoRetrievalFailed(int responseCode, ErrorResponse errorResponse) {
                hasReceiveCmdResponse = true;
            }
        });

        showProgressDialog(R.string.ble_checking_switch);
        hasReceiveCmdResponse = false;
        // Constructed with 3000 and 1000. onTick is empty, so only onFinish matters, and it clears
        // the field so onDestroyView has nothing left to cancel.
        switchCheckTimer = new CustomCountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
                switchCheckTimer = null;
                if (!hasReceiveCmdResponse) {
                    BluetoothManager.getInstance().disconnect();
                    // switch validated
                    moveToCompletePage();
                } else {
                    // An answer arrived in the window, so the user is warned and the notice text
                    // turns to the error color. The page stays, and Done can be pressed again.
                    Toast.makeText(getActivity(), getString(R.string.toast_double_check_switch), Toast.LENGTH_LONG).show();
                    noticeTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.validation_error));
                    noticeTextView.setText(getString(R.string.warning_switch_not_flipped));
                }
            }
        };
        switchCheckTimer.start();
    }

    private void moveToCompletePage() {
        Fragment completeFragment = new BleCamSetupCompleteFragment();
        // Only deviceTypeId is forwarded, and only when this page had arguments.
        if (getArguments() != null) {
            Bundle args = new Bundle();
            args.putInt("deviceTypeId", getArguments().getInt("deviceTypeId"));
            completeFragment.setArguments(args);
        }
        moveToFragment(completeFragment, "complete");
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this page.
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.done_button) {
            handleDoneButton();
        }
    }
}
