/*
 * Shows one selectable device type as an image and a label, both given as resource ids through the
 * setters before the view exists and applied in onViewCreated to the inherited image and text
 * views. A tap anywhere on the root view reports the label's resource id to the listener set
 * through setOnSelectDeviceTypeListener.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.elmevel.tendsecure.adapter.BleDevicePagerAdaper;

public class BleDeviceTypeFragment extends BleDeviceImgTxtFragment implements View.OnClickListener{
    private Integer mDeviceTypeImgSrc;
    private Integer mDeviceTypeName;
    private BleDevicePagerAdaper.OnSelectDeviceTypeListener mOnSelectDeviceTypeListener;

    public BleDeviceTypeFragment() {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(this);
        // Each id is applied only if its setter was called, so an unset one leaves the base
        // layout's image or text as it is.
        if (mDeviceTypeImgSrc != null) {
            mImageView.setImageResource(mDeviceTypeImgSrc);
        }
        if (mDeviceTypeName != null) {
            mTextView.setText(mDeviceTypeName);
        }
    }

    public void setImage(int resourceId){
        mDeviceTypeImgSrc = resourceId;
    }

    public void setText(int resourceId){
        mDeviceTypeName = resourceId;
    }

    public void setOnSelectDeviceTypeListener(BleDevicePagerAdaper.OnSelectDeviceTypeListener onselectDeviceTypeListener) {
        this.mOnSelectDeviceTypeListener = onselectDeviceTypeListener;
    }

    @Override
    public void onClick(View v) {
        if (mOnSelectDeviceTypeListener != null) {
            // The label's resource id is what identifies the chosen type to the listener, and it
            // is null if setText was never called.
            mOnSelectDeviceTypeListener.onSelectDevice(mDeviceTypeName);
        }
    }

}
