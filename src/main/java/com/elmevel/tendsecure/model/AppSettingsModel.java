/*
 * Holds one row of a settings list: text, optional description, a row Type, camera fields (alias,
 * online state, position) and click or check listeners. Each constructor sets a different subset
 * of fields for a different kind of row; the rest keep defaults, so booleans are false, position
 * is 0 and listeners are null unless passed in. Only the description and the click listener can
 * change after construction, through their setters.
 */
package com.elmevel.tendsecure.model;

import android.view.View;
import android.widget.CompoundButton;

public class AppSettingsModel {
    private String mText;
    private String mDescription;
    private Type mType;
    /**
     * Starts as an empty string, so rows built without an alias return "" rather than null.
     */
    private String mDeviceAlias = "";
    private int mPosition;
    private boolean isOnline;
    private View.OnClickListener onClickListener;
    private CompoundButton.OnCheckedChangeListener mCheckChangeListener;
    private boolean isSubscribed;

    /**
     * Nothing here checks that a row's Type fits the other arguments given to its constructor.
     */
    public enum Type {
        ITEM, TITLE, TEXT, CAMERA_ITEM, ADD_CAMERA_ITEM, APP_VERSION, CHECK_BOX, SWITCH
    }

    public AppSettingsModel() {
    }

    /**
     * Leaves the alias empty, online false, position 0 and both listeners null.
     */
    public AppSettingsModel(String text, Type type) {
        mText = text;
        mType = type;
    }

    public AppSettingsModel(String text, Type type, String deviceAlias) {
        mText = text;
        mType = type;
        mDeviceAlias = deviceAlias;
    }

    public AppSettingsModel(String text, Type type, String deviceAlias, boolean isOnline) {
        mText = text;
        mType = type;
        this.isOnline = isOnline;
        mDeviceAlias = deviceAlias;
    }

    public AppSettingsModel(String text, Type type, String deviceAlias, boolean isOnline, int position) {
        mText = text;
        mType = type;
        this.isOnline = isOnline;
        mPosition = position;
        mDeviceAlias = deviceAlias;
    }

    public AppSettingsModel(String text, Type type, CompoundButton.OnCheckedChangeListener mCheckChangeListener) {
        mText = text;
        mType = type;
        this.mCheckChangeListener = mCheckChangeListener;
    }

    /**
     * Pairs an initial subscribed flag with the listener notified when the check state changes.
     */
    public AppSettingsModel(String text, Type type, boolean isSubscribed, CompoundButton.OnCheckedChangeListener checkChangeListener) {
        this.mText = text;
        this.mType = type;
        this.mCheckChangeListener = checkChangeListener;
        this.isSubscribed = isSubscribed;
    }

    public AppSettingsModel(String title, String description, Type type) {
        this.mText = title;
        this.mDescription = description;
        this.mType = type;
    }

    public String getText() {
        return mText;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Type getType() {
        return mType;
    }

    public String getDeviceAlias() {
        return mDeviceAlias;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public int getPosition() {
        return mPosition;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public CompoundButton.OnCheckedChangeListener getCheckChangeListener() {
        return mCheckChangeListener;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }
}
