/*
 * Two-position switch between full view (left) and region-of-interest zoom (right). setDevice
 * places the switch from the cam number in the device's view state: cam 1 means left, and any
 * other value means right. A tap on the side that is not selected moves the switch and calls
 * toggle. toggle looks the device up again by id, changes the cam in the view state and sends it
 * with updateViewState. No event is posted, and null is passed where a result listener would go.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ViewState;
import com.renriza.util.MyStaticObject;
import com.elmevel.tendsecure.R;

public class CameraToggle extends BaseToggleView {
    private enum MODE {ROI, FULL_VIEW}
    private static final String TAG = "CameraToggle";
    private Device mDevice;

    public CameraToggle(Context context) {
        super(context);
        super.setTextForIcons(context.getString(R.string.icon_zoom_out), context.getString(R.string.icon_interest));
    }

    public CameraToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setTextForIcons(context.getString(R.string.icon_zoom_out), context.getString(R.string.icon_interest));
    }

    public CameraToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setTextForIcons(context.getString(R.string.icon_zoom_out), context.getString(R.string.icon_interest));
    }

    @Override
    public void onClick(View v) {
        // Checks the layout's own enabled flag, not the icon state set by setToggleEnabled.
        if(!isEnabled()){
            return;
        }

        switch (v.getId()) {
            case R.id.left_pos_icon:
                if (!getPosition().equals(POSITION.LEFTPOS)) {
                    Log.d(TAG, "LEFT POSITION IS SELECTED");
                    setPosition(POSITION.LEFTPOS);
                    setBgColor(POSITION.LEFTPOS);
                    toggle(MODE.FULL_VIEW);
                }
                break;
            case R.id.right_pos_icon:
                if (!getPosition().equals(POSITION.RIGHTPOS)) {
                    Log.d(TAG, "RIGHT POSITION IS SELECTED");
                    setPosition(POSITION.RIGHTPOS);
                    setBgColor(POSITION.RIGHTPOS);
                    toggle(MODE.ROI);
                }
                break;
        }
    }

    /**
     * Returns without sending anything if no device is stored, the id no longer resolves, or the
     * cam count is not 2. In each of those cases the switch has already moved.
     */
    private void toggle(MODE mode) {
        if(mDevice == null){
            return;
        }

        // refresh device
        String dSN = mDevice.getDeviceId();
        // Replaces the stored device with whatever the manager returns for the same id. A null
        // result ends the call.
        mDevice = DevicesManager.getInstance().getDeviceById(dSN);
        if(mDevice == null){
            return;
        }

        if (mDevice.getCapabilities().getCamCapabilities().getViewModes().getCams() != 2)
            return;

        ViewState viewState = mDevice.getSettings().getCamSettings().getViewState();

        // A missing view state is replaced with a new one, and its cam is then compared and set
        // before sending.
        if (viewState == null)
            viewState = new ViewState();

        int curViewModeCam = viewState.getCam();
        // An update is sent only when the cam differs from the target. For ROI, a cam of 1 becomes
        // 2 and the zoom rate index is reset to 0. For FULL_VIEW, a cam of 2 becomes 1.
        if (mode.equals(MODE.ROI)) {
            // zoom in to the ROI
            if (curViewModeCam != 2) {
                MyStaticObject.setZoomRateIndex(0);
                viewState.setCam(2);
                DevicesManager.getInstance().updateViewState(mDevice.getDeviceId(), viewState, null);
            }
        } else if (mode.equals(MODE.FULL_VIEW)) { // zoom out or toggle to full view
            if (curViewModeCam != 1) {
                viewState.setCam(1);
                DevicesManager.getInstance().updateViewState(mDevice.getDeviceId(), viewState, null);
            }
        }
    }

    /**
     * The device is stored first. Any failure in the settings chain, such as a null device, is
     * caught and printed, and the position stays unchanged.
     */
    public void setDevice(Device device) {
        this.mDevice = device;
        try {
            if (mDevice.getSettings().getCamSettings().getViewState().getCam() == 1) {
                setPosition(POSITION.LEFTPOS);
                setBgColor(POSITION.LEFTPOS);
            } else {
                setPosition(POSITION.RIGHTPOS);
                setBgColor(POSITION.RIGHTPOS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
