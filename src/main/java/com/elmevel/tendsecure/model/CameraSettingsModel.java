/*
 * Describes one row of a camera settings screen as a mutable holder of display data and callbacks.
 * Every field except id is set through a setter after construction, and only the one-argument
 * constructor sets id. Nothing ties the fields to the chosen type, so a row can carry listeners
 * for several kinds at once. isEnabled starts true, defaultSwitchPosition false, ints at 0 and
 * references at null.
 */
package com.elmevel.tendsecure.model;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.util.ArrayList;

public class CameraSettingsModel {
    /**
     * Values meant for mType, stored as plain strings; readers must match them exactly, for
     * example "text_button" uses an underscore while the others are camelCase.
     */
    public static final String TYPE_ICON = "icon";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_ICON_TEXT = "iconText";
    public static final String TYPE_SWITCH = "switch";
    public static final String TYPE_SLIDER = "slider";
    public static final String TYPE_BUTTON = "button";
    public static final String TYPE_TEXT_SINGLE_LINE = "textSingleLine";
    public static final String TYPE_IMAGE_AND_TEXT_SINGLE_LINE = "imageAndTextSingleLine";
    public static final String TYPE_TEXT_BUTTON = "text_button";
    public static final String TYPE_RECYCLER_VIEW = "recyclerView";
    public static final String TYPE_CAMERA_STATUS_ICONS = "cameraStatusIcons";

    private String id;
    private String mHeadLine;
    private String mDescription;
    private String mType;
    /**
     * Rows count as enabled unless setEnabled(false) is called.
     */
    private boolean isEnabled = true;
    private Typeface mTypeface;
    /**
     * Stays 0 until setImageResourceId is called; it sits beside the String icon field and both
     * can be set at once.
     */
    private int imageResourceId;
    private String icon;
    private boolean defaultSwitchPosition = false;
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
    private View.OnClickListener onClickListener;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private RecyclerView.Adapter recyclerViewAdapter;
    /**
     * setRoleIDList stores the caller's list by reference, so later changes to that list show
     * through getRoleIDList.
     */
    private ArrayList<String> roleIDList;
    /**
     * Status values are kept as the same Bundle passed to setCameraStatuses, not a copy.
     */
    private Bundle statuses;
    /**
     * setSensitivityLevel applies no range check; any int is stored as given.
     */
    private int sensitivityLevel;

    public CameraSettingsModel() {
    }

    /**
     * The only way to give a row an id; there is no setter, and the no-argument constructor leaves
     * it null.
     */
    public CameraSettingsModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getSensitivityLevel() {
        return sensitivityLevel;
    }

    public void setSensitivityLevel(int sensitivityLevel) {
        this.sensitivityLevel = sensitivityLevel;
    }

    public void setRoleIDList(ArrayList<String> roleIDList) {
        this.roleIDList = roleIDList;
    }

    public ArrayList<String> getRoleIDList() {
        return roleIDList;
    }

    public String getHeadLine() {
        return mHeadLine;
    }

    public void setHeadLine(String headLine) {
        mHeadLine = headLine;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public boolean getDefaultSwitchPosition() {
        return defaultSwitchPosition;
    }

    public void setDefaultSwitchPosition(boolean defaultSwitchPosition) {
        this.defaultSwitchPosition = defaultSwitchPosition;
    }

    public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
        return onSeekBarChangeListener;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.onSeekBarChangeListener = onSeekBarChangeListener;
    }

    public void setCameraStatuses(Bundle cameraStatuses) {
        statuses = cameraStatuses;
    }

    public Bundle getCameraStatuses() {
        return statuses;
    }

    public RecyclerView.Adapter getRecyclerViewAdapter() {
        return recyclerViewAdapter;
    }

    public void setRecyclerViewAdapter(RecyclerView.Adapter recyclerViewAdapter) {
        this.recyclerViewAdapter = recyclerViewAdapter;
    }
}
