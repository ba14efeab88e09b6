/*
 * One page of a device-detection pager: it shows a detected Bluetooth device with a fixed image
 * and the device's name, and hands the device to a listener when the page is tapped. setDevice
 * must be called before the view is created for the page to be filled and clickable.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.BleDeviceDetectionPagerAdaper;

public class BleDeviceDetectedFragment extends BleDeviceImgTxtFragment implements View.OnClickListener {

    private BluetoothDevice mDevice;
    private BleDeviceDetectionPagerAdaper.OnSelectDeviceListener mOnSelectDeviceListener;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a device the view gets no click listener and the inherited views stay empty.
        if (mDevice != null) {
            view.setOnClickListener(this);
            mImageView.setImageResource(R.drawable.baby_sleeping);
            String name = mDevice.getName();
            mTextView.setText(name);
        }
    }

    public void setDevice(BluetoothDevice device) {
        this.mDevice = device;
    }

    public void setOnSelectDeviceListener(BleDeviceDetectionPagerAdaper.OnSelectDeviceListener listener) {
        this.mOnSelectDeviceListener = listener;
    }


    @Override
    public void onClick(View v) {
        // Taps before a listener is set are ignored.
        if (mOnSelectDeviceListener != null) {
            mOnSelectDeviceListener.onSelectDevice(mDevice);
        }
    }
}
