/*
 * Collects Bluetooth devices found during a scan and lists them for the user to pick from.
 * addDevice accepts each device once, and only if its name passes a prefix filter chosen by the
 * default device type given at construction; it then refreshes the list on the UI thread.
 * clearDevices empties the list. Each row shows an icon for the device's own type and the device
 * name, and a tap passes the device to the listener set through setOnSelectDeviceListener.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BLEScanResultAdapter extends RecyclerView.Adapter<BLEScanResultAdapter.BLEDeviceViewHolder> {
    private Context mContext;
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    private OnSelectDeviceListener onSelectDeviceListener;
    /**
     * A string resource id used as a device type key. It selects the name filters, not the row
     * icons.
     */
    private int mDefaultDeviceTypeId;

    public interface OnSelectDeviceListener {
        void onSelectDevice(BluetoothDevice device);
    }

    public BLEScanResultAdapter(Context context, int defaultDeviceTypeId) {
        mContext = context;
        mDefaultDeviceTypeId = defaultDeviceTypeId;
    }

    @NonNull
    @Override
    public BLEDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_ble_scan_result_item, parent, false);
        return new BLEDeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull BLEDeviceViewHolder deviceViewHolder, int position) {
        // Null list, out-of-range position or null device leave the holder as it was.
        if (null == deviceList) {
            return;
        }

        if (position < 0 || position >= deviceList.size()) {
            return;
        }

        final BluetoothDevice bluetoothDevice = deviceList.get(position);
        if(bluetoothDevice == null) {
            return;
        }

        // The icon comes from the device itself: flexi and minion devices get their own images,
        // and every other type gets the lynx image.
        int deviceTypeId = Utils.getDeviceTypeId(bluetoothDevice);
        switch (deviceTypeId) {
            case R.string.device_type_flexi_cam:
                deviceViewHolder.iconImageView.setImageResource(R.drawable.flexi_front);
                break;
            case R.string.device_type_minion_cam:
                deviceViewHolder.iconImageView.setImageResource(R.drawable.minion_front);
                break;
            default:
                deviceViewHolder.iconImageView.setImageResource(R.drawable.lynx_front);
                break;
        }

        deviceViewHolder.nameTextView.setText(bluetoothDevice.getName());
        // The listener is read at tap time, so one set after binding still receives taps.
        deviceViewHolder.itemView.setOnClickListener((view) -> {
            if (onSelectDeviceListener != null) {
                onSelectDeviceListener.onSelectDevice(bluetoothDevice);
            }
        });
    }

    @Override
    public int getItemCount() {
        return deviceList == null ? 0 : deviceList.size();
    }

    public void setOnSelectDeviceListener(OnSelectDeviceListener onSelectDeviceListener) {
        this.onSelectDeviceListener = onSelectDeviceListener;
    }

    /**
     * Ignored unless the context is an Activity, because the refresh is posted with runOnUiThread.
     * The list is changed on the calling thread before the refresh is posted.
     */
    public void addDevice(BluetoothDevice device) {
        if (mContext == null || !(mContext instanceof Activity)) {
            return;
        }

        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }

        // Duplicates are found with BluetoothDevice.equals, which compares addresses, so a device
        // reported many times during a scan is listed once.
        if (deviceList.contains(device) || !isFilteredDevice(device)) {
            return;
        }

        deviceList.add(device);
        ((Activity) mContext).runOnUiThread(() -> notifyDataSetChanged());
    }

    /**
     * Devices with no name are rejected. When the type has no filters, every named device passes.
     * Matching is a case-insensitive prefix test, so "MinionCam-1234" passes the "minioncam"
     * filter.
     */
    private boolean isFilteredDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        if (deviceName == null || deviceName.isEmpty()) {
            return false;
        }

        String[] nameFilters = getDeviceNameFilters();
        if (nameFilters != null && nameFilters.length > 0) {
            for (String filterText : nameFilters) {
                if (deviceName.toLowerCase().startsWith(filterText.toLowerCase())) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    private String[] getDeviceNameFilters() {
        switch (mDefaultDeviceTypeId) {
            // Minion and stuart types share both prefixes, so either default type lists both kinds
            // of camera.
            case R.string.device_type_minion_cam:
            case R.string.device_type_stuart_cam:
                return new String[]{
                        "minioncam",
                        "stuartcam"
                };
            case R.string.device_type_lynx_indoor2:
                return new String[]{
                        "lynxindoor2"
                };
            case R.string.device_type_flexi_cam:
                return new String[]{
                        "flexicam"
                };
            default:
        }

        // Any other default type has no filter, so isFilteredDevice accepts every named device.
        return null;
    }

    /**
     * Empties the list, creating it if it is null, and posts a refresh on the UI thread.
     */
    public void clearDevices() {
        if (deviceList != null) {
            deviceList.clear();
        } else {
            deviceList = new ArrayList<>();
        }

        ((Activity) mContext).runOnUiThread(() -> notifyDataSetChanged());
    }

    class BLEDeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView iconImageView;
        TextView nameTextView;

        BLEDeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            iconImageView = (ImageView) itemView.findViewById(R.id.ble_scan_result_device_icon);
            nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
        }
    }
}
