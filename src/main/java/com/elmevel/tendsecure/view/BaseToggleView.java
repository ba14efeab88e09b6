/*
 * Base for the two-position switches. It inflates a layout with a left icon and a right icon,
 * registers itself as the click listener on both, and leaves onClick to subclasses. The selected
 * POSITION is stored apart from the drawn highlight, so subclasses call setPosition and setBgColor
 * together to keep them in step. setTextForIcons and setBgColor use the icons that init assigns,
 * so they work only after the base constructor has run.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elmevel.tendsecure.R;

public abstract class BaseToggleView extends LinearLayout implements View.OnClickListener {

    private TendTextView mLeftPosIcon;
    private TendTextView mRightPosIcon;
    private boolean mToggleEnabled;

    protected enum POSITION {
        LEFTPOS,
        RIGHTPOS
    };
    /**
     * Starts at LEFTPOS and stays there until a subclass syncs it or the user taps.
     */
    private POSITION mPosition = POSITION.LEFTPOS;

    public BaseToggleView(Context context) {
        super(context);
        init(context);
    }

    public BaseToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public POSITION getPosition() {
        return mPosition;
    }

    public void setPosition(POSITION position){
        mPosition = position;
    }

    public void setLeftIconColor(Context context, int colorId) {
        if (mLeftPosIcon != null) {
            mLeftPosIcon.setTextColor(ContextCompat.getColor(context, colorId));
        }
    }

    public void setRightIconColor(Context context, int colorId) {
        if (mRightPosIcon != null) {
            mRightPosIcon.setTextColor(ContextCompat.getColor(context, colorId));
        }
    }

    /**
     * Enables or disables only the two icon views. The layout's own isEnabled, which some
     * subclasses check in onClick, is left unchanged.
     */
    public void setToggleEnabled(boolean enabled) {
        mLeftPosIcon.setEnabled(enabled);
        mRightPosIcon.setEnabled(enabled);
    }

    protected void init(Context context) {
        // With attachToRoot true, this view becomes the parent, so the lookups below search its
        // newly added children.
        View v =  LayoutInflater.from(context).inflate(R.layout.custom_toggle_view,this,true);
        mLeftPosIcon = (TendTextView) v.findViewById(R.id.left_pos_icon);
        mLeftPosIcon.setOnClickListener(this);
        mRightPosIcon = (TendTextView) v.findViewById(R.id.right_pos_icon);
        mRightPosIcon.setOnClickListener(this);
        mToggleEnabled = true;
    }

    /**
     * setTextSize(float) takes scaled pixels, so 15 is 15sp on both icons.
     */
    protected void setTextForIcons(String leftIcon, String rightIcon){
        mLeftPosIcon.setText(leftIcon);
        mLeftPosIcon.setTextSize(15.0F);
        mRightPosIcon.setText(rightIcon);
        mRightPosIcon.setTextSize(15.0F);
    }

    /**
     * Puts the circle behind the chosen icon and clears the other icon to transparent, so exactly
     * one side is highlighted. It does not change mPosition.
     */
    protected void setBgColor(POSITION position) {
        if (position == POSITION.LEFTPOS) {
            mRightPosIcon.setBackgroundColor(Color.TRANSPARENT);
            mLeftPosIcon.setBackground(getResources().getDrawable(R.drawable.circle_black));
        } else {
            mLeftPosIcon.setBackgroundColor(Color.TRANSPARENT);
            mRightPosIcon.setBackground(getResources().getDrawable(R.drawable.circle_black));
        }
    }

}
