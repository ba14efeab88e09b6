/*
 * Lazily creates one shared holder of a single camera-change listener; changePosition forwards a
 * position to the most recently set listener and does nothing when none is set.
 */
package com.elmevel.tendsecure.model;

public class CameraChangeModel {
    private static CameraChangeModel ourInstance;
    private OnCameraChangeListener mListener;

    public static CameraChangeModel getInstance() {
        if (ourInstance == null) {
            ourInstance = new CameraChangeModel();
        }
        return ourInstance;
    }

    private CameraChangeModel() {
    }

    public void setCameraChangeListener(OnCameraChangeListener listener) {
        mListener = listener;
    }

    public void changePosition(int position) {
        if (mListener != null) {
            mListener.OnCameraChange(position);
        }
    }

    public interface OnCameraChangeListener {
        void OnCameraChange(int position);
    }
}
