/*
 * Lists the choices for one camera setting as checkable rows and checks the row that matches the
 * value saved through SharedPrefsHelper. The mode given at construction picks which saved value is
 * read and which field of the option it is compared with. Each bind reads the saved value again,
 * so after a preference changes, refreshing the list moves the check mark.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.CameraSettingOptionsModel;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import java.util.ArrayList;

/**
 * This adapter class will show night vision, timezone and rotation options
 */
public class CameraSettingsOptionAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<CameraSettingOptionsModel> mOptionList;
    /**
     * Night vision and rotation compare the saved value with the option's display name, while
     * timezone compares it with the option's zone id.
     */
    private int mMode;

    /**
     * Construct camera settings option adapter
     *
     * @param context Activity context
     * @param models Camera settings option model
     * @param mode Camera setting mode (1 night vision, 2 timezone, 3 rotation)
     */
    public CameraSettingsOptionAdapter(Context context, ArrayList<CameraSettingOptionsModel> models, int mode) {
        // The caller's list is stored, not copied, so changes made to it appear here once the list
        // view refreshes.
        this.mOptionList = models;
        this.mContext = context;
        this.mMode = mode;
    }

    @Override
    public int getCount() {
        return mOptionList == null ? 0 : mOptionList.size();
    }

    @Override
    public Object getItem(int position) {
        if (mOptionList == null) {
            return null;
        } else if (position < 0 || position >= mOptionList.size()) {
            return null;
        } else {
            return mOptionList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.settings_option_item, parent, false);
        }
        // The row layout must contain a CheckedTextView with the platform id text1.
        CheckedTextView checkableTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
        Object object = getItem(position);
        CameraSettingOptionsModel option = null;
        if (object != null && object instanceof CameraSettingOptionsModel) {
            option = (CameraSettingOptionsModel) object;
        }

        if (option != null) {
            checkableTextView.setText(option.getDisplayName());
            // Any other mode sets only the text.
            switch (mMode) {
                case 1:
                    String prefValue = SharedPrefsHelper.getNightVisionMode(mContext);
                    // The comparison ignores case, so a saved "Auto" checks an option displayed as
                    // "auto".
                    if (prefValue.equalsIgnoreCase(option.getDisplayName())) {
                        checkableTextView.setChecked(true);
                    } else {
                        checkableTextView.setChecked(false);
                    }
                    break;
                case 2:
                    String prefValue1 = SharedPrefsHelper.getTimezoneId(mContext);
                    if (prefValue1.equalsIgnoreCase(option.getZoneId())) {
                        checkableTextView.setChecked(true);
                    } else {
                        checkableTextView.setChecked(false);
                    }
                    break;
                case 3:
                    String prefValue2 = SharedPrefsHelper.getRotationMode(mContext);
                    if (prefValue2.equalsIgnoreCase(option.getDisplayName())) {
                        checkableTextView.setChecked(true);
                    } else {
                        checkableTextView.setChecked(false);
                    }
                    break;
            }
        }
        return view;
    }
}
