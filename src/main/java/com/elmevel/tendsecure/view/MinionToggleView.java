/*
 * Two-position switch between NONE (left) and MINION (right), starting in NONE. A tap on the side
 * that is not selected moves the switch, sets the mode and posts a CCMinionToggleEvent with the
 * new MODE value. A tap on the selected side does nothing. setUIMode syncs the mode and position
 * from outside without posting.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.cam_controls.CCMinionToggleEvent;

import org.greenrobot.eventbus.EventBus;

public class MinionToggleView extends BaseToggleView {

    public enum MODE {
        NONE,
        MINION
    }

    private MODE mMode;

    public MinionToggleView(Context context) {
        super(context);
        mMode = MODE.NONE;
        super.setTextForIcons(context.getString(R.string.icon_microphone), context.getString(R.string.icon_minion));
    }

    public MinionToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMode = MODE.NONE;
        super.setTextForIcons(context.getString(R.string.icon_microphone), context.getString(R.string.icon_minion));
    }

    public MinionToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMode = MODE.NONE;
        super.setTextForIcons(context.getString(R.string.icon_microphone), context.getString(R.string.icon_minion));
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while the layout itself is disabled. This is separate from the icon state
        // set by setToggleEnabled.
        if (!isEnabled()) {
            return;
        }
        switch (v.getId()) {
            case R.id.left_pos_icon:
                if (!getPosition().equals(POSITION.LEFTPOS)) {
                    setPosition(POSITION.LEFTPOS);
                    setBgColor(POSITION.LEFTPOS);
                    mMode = MODE.NONE;
                    // The event carries the enum value, where the other switches in this package
                    // send strings.
                    EventBus.getDefault().post(new CCMinionToggleEvent(mMode));
                }
                break;
            case R.id.right_pos_icon:
                if (!getPosition().equals(POSITION.RIGHTPOS)) {
                    setPosition(POSITION.RIGHTPOS);
                    setBgColor(POSITION.RIGHTPOS);
                    mMode = MODE.MINION;
                    EventBus.getDefault().post(new CCMinionToggleEvent(mMode));
                }
                break;
        }
    }


    public MODE getToggleMode() {
        return mMode;
    }

    /**
     * Always redraws, even when the mode already matches, and never posts an event. A null mode
     * throws when the switch reads it.
     */
    public void setUIMode(MODE mode) {
        mMode = mode;
        switch (mode) {
            case NONE:
                setPosition(POSITION.LEFTPOS);
                setBgColor(POSITION.LEFTPOS);
                break;
            case MINION:
                setPosition(POSITION.RIGHTPOS);
                setBgColor(POSITION.RIGHTPOS);
                break;
        }
    }

}
