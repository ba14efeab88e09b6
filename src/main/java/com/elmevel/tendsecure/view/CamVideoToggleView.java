/*
 * Two-position switch between camera mode (left) and video mode (right), starting in CAMERA_MODE.
 * A tap on either icon flips the current mode, redraws the highlight and posts a
 * CCCameraVideoToggleEvent with the new mode string. setToggleMode sets the mode and position from
 * outside without posting an event.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCCameraVideoToggleEvent;

import org.greenrobot.eventbus.EventBus;

public class CamVideoToggleView extends BaseToggleView {

    /**
     * The enum holds the state. The two strings are the event payloads for the matching values.
     */
    public enum MODE { CAMERA_MODE, VIDEO_MODE }
    public static final String CAMERA_MODE = "camera_mode";
    public static final String VIDEO_MODE = "video_mode";

    private Context mContext;
    private MODE mMode;

    public CamVideoToggleView(Context context) {
        super(context);
        mMode = MODE.CAMERA_MODE;
        super.setTextForIcons(context.getString(R.string.icon_camera), context.getString(R.string.icon_video_camera));
        mContext = context;
    }

    public CamVideoToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMode = MODE.CAMERA_MODE;
        super.setTextForIcons(context.getString(R.string.icon_camera), context.getString(R.string.icon_video_camera));
        mContext = context;
    }

    public CamVideoToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMode = MODE.CAMERA_MODE;
        super.setTextForIcons(context.getString(R.string.icon_camera), context.getString(R.string.icon_video_camera));
        mContext = context;
    }

    public MODE getToggleMode() {
        return this.mMode;
    }

    /**
     * Any mode other than CAMERA_MODE is drawn on the right.
     */
    public void setToggleMode(MODE mode) {
        this.mMode = mode;
        if (mode.equals(MODE.CAMERA_MODE)) {
            setPosition(POSITION.LEFTPOS);
            setBgColor(POSITION.LEFTPOS);
        } else {
            setPosition(POSITION.RIGHTPOS);
            setBgColor(POSITION.RIGHTPOS);
        }
    }

    @Override
    public void onClick(View v) {
        // Both icon ids fall through to the same branch, so the side tapped does not matter. For
        // example, in CAMERA_MODE a tap on the left icon still switches to VIDEO_MODE and posts
        // VIDEO_MODE.
        switch (v.getId()) {
            case R.id.left_pos_icon:
            case R.id.right_pos_icon:
                if (mMode.equals(MODE.CAMERA_MODE)) {
                    mMode = MODE.VIDEO_MODE;
                    setPosition(POSITION.RIGHTPOS);
                    setBgColor(POSITION.RIGHTPOS);
                    EventBus.getDefault().post(new CCCameraVideoToggleEvent(VIDEO_MODE));
                } else {
                    mMode = MODE.CAMERA_MODE;
                    setPosition(POSITION.LEFTPOS);
                    setBgColor(POSITION.LEFTPOS);
                    EventBus.getDefault().post(new CCCameraVideoToggleEvent(CAMERA_MODE));
                }
                break;
        }
    }

}
