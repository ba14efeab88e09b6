/*
 * Base fragment that inflates an image-and-text layout and keeps both views for subclasses to
 * fill. The views are looked up in onViewCreated, so subclasses must call super first, and both
 * fields are null before then.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;

public class BleDeviceImgTxtFragment extends Fragment {

    protected TextView mTextView;

    protected ImageView mImageView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_type, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both ids must exist in the inflated layout, or the casts give null views.
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        mTextView = (TextView) view.findViewById(R.id.text_view);
    }

}
