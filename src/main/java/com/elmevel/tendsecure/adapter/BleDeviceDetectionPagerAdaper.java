package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraSetupUI.BleDeviceDetectedFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the detected BLE device view pager
 */
public class BleDeviceDetectionPagerAdaper extends FragmentPagerAdapter {
    private OnSelectDeviceListener onSelectDeviceListener;
    private List<BluetoothDevice> mDeviceList;
    private Context mContext;
    private int mDeviceTypeId;
    private int mGeneration;

    /**
     * deviceTypeId is a string resource id. getDeviceNameFilter switches on the id itself, not its
     * text, to pick a name prefix.
     */
    public BleDeviceDetectionPagerAdaper(FragmentManager fm, int deviceTypeId, Context context) {
        super(fm);
        this.mDeviceTypeId = deviceTypeId;
        this.mDeviceList = new ArrayList<>();
        this.mContext = context;
    }

    /**
     * Creates the page for a detected device
     *
     * @param position Device position
     * @return Device detected fragment if the position is valid else null object
     */
    @Override
    public Fragment getItem(int position) {
        // Returns null when the list is missing or the position is out of range. Each call builds
        // a new page with the listener current at that moment, so a listener set later reaches
        // only pages created afterwards.
        if (mDeviceList == null) {
            return null;
        } else if (position < 0 || position >= mDeviceList.size()) {
            return null;
        } else {
            BluetoothDevice device = mDeviceList.get(position);
            BleDeviceDetectedFragment instance = new BleDeviceDetectedFragment();
            instance.setDevice(device);
            instance.setOnSelectDeviceListener(onSelectDeviceListener);
            return instance;
        }
    }

    @Override
    public int getCount() {
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    @Override
    public long getItemId(int position) {
        // Pages built before the last clear are not reused for the same position.
        return ((long) mGeneration << 32) + position;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Adds new device to the device list
     *
     * @param device The detected device
     */
    public void addDevice(BluetoothDevice device) {
        // Updates need an Activity to post notifyDataSetChanged to the UI thread. With any other
        // context the device is dropped without notice.
        if (this.mContext == null || !(this.mContext instanceof Activity)) {
            return;
        }

        if (mDeviceList == null) {
            return;
        }

        // A device is added at most once, as judged by equals, and only if its name passes the
        // filter. The list is changed on the calling thread; only the refresh goes to the UI
        // thread.
        if (!mDeviceList.contains(device) && isFilteredDevice(device)) {
            mDeviceList.add(device);
            ((Activity) mContext).runOnUiThread(() -> BleDeviceDetectionPagerAdaper.this.notifyDataSetChanged());
        }
    }

    /**
     * If device name filter is not null, check if the currently dected device matches the filter
     *
     * @param device Device detected via ble
     * @return If no filter, return true. If filter, check if device name matches the filter and return boolean result
     */
    private boolean isFilteredDevice(BluetoothDevice device) {
        // Devices with no advertised name are never listed, even when there is no filter.
        String deviceName = device.getName();
        if (deviceName == null || deviceName.isEmpty()) {
            return false;
        }

        String filter = getDeviceNameFilter();
        if (filter == null) {
            return true;
        } else {
            // This is a case-insensitive prefix match, so a device named "StuartCam-1A2B" passes
            // the filter "stuartcam".
            filter = filter.toLowerCase();
            deviceName = deviceName.toLowerCase();

            return deviceName.startsWith(filter);
        }
    }

    /**
     * Used to filter ble scan results.
     *
     * @return A string (i.e. a filter) to be used to match the device name of the returned results of the ble scan. A null string will return all results.
     */
    private String getDeviceNameFilter() {
        // Unknown device types get no filter, so every named device is listed.
        switch (mDeviceTypeId) {
            case R.string.device_type_minion_cam:
                return "minioncam";
            case R.string.device_type_stuart_cam:
                return "stuartcam";
            case R.string.device_type_lynx_indoor2:
                return "lynxindoor2";
            default:
                return null;
        }
    }

    /**
     * Clears the device list
     */
    public void clearDevices() {
        // Like addDevice, this does nothing without an Activity context, and the list keeps its
        // devices.
        if (mContext == null || !(mContext instanceof Activity)) {
            return;
        }

        if (mDeviceList == null) {
            return;
        }

        mDeviceList.clear();
        mGeneration++;
        ((Activity) mContext).runOnUiThread(() -> BleDeviceDetectionPagerAdaper.this.notifyDataSetChanged());
    }

    /**
     * Sets the listener that is passed to each device page and runs when a device is selected.
     *
     * @param onSelectDeviceListener The listener to execute the callback method
     */
    public void setOnSelectDeviceListener(OnSelectDeviceListener onSelectDeviceListener) {
        this.onSelectDeviceListener = onSelectDeviceListener;
    }

    public interface OnSelectDeviceListener {
        /**
         * Callback method for when a device is selected.
         *
         * @param device The selected device
         */
        void onSelectDevice(BluetoothDevice device);
    }
}
