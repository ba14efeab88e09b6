/*
 * Shows a list of option names as checkable rows. Rows reuse convertView and show the option's
 * display name. Only in mode 3 does the adapter set the checked state: it unchecks each row, then
 * checks the one whose name matches, ignoring case, the display name of the clock type stored in
 * shared preferences. In other modes the adapter never sets the checked state.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.renriza.mobilesdk.UiSettingClockType;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.AppSettingsUI.TimeDisplaySelectionFragment;
import com.elmevel.tendsecure.model.CameraSettingOptionsModel;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import java.util.ArrayList;

public class AppSettingsOptionAdapter extends BaseAdapter {
    private Context mContext;
    private int mMode;
    private ArrayList<CameraSettingOptionsModel> mOptionList;

    public AppSettingsOptionAdapter(Context context, ArrayList<CameraSettingOptionsModel> optionList, int mode) {
        // The option list is kept by reference, not copied.
        this.mOptionList = optionList;
        this.mContext = context;
        this.mMode = mode;
    }

    @Override
    public int getCount() {
        return null == mOptionList ? 0 : mOptionList.size();
    }

    @Override
    public Object getItem(int i) {
        // Null for a missing list or an out-of-range index, which getView treats like an unknown
        // item.
        if (null == mOptionList) {
            return null;
        }

        if (i < 0 || i >= mOptionList.size()) {
            return null;
        }

        return mOptionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.settings_option_item, viewGroup, false);
        }

        // The row layout must provide a CheckedTextView with the platform id text1.
        CheckedTextView userOptionTextView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        CameraSettingOptionsModel selectedItem = null;
        // An item that is not a CameraSettingOptionsModel sets nothing, so a recycled row keeps
        // the text of the option it showed before.
        Object item = getItem(i);
        if (item != null) {
            if (item instanceof CameraSettingOptionsModel) {
                selectedItem = (CameraSettingOptionsModel) item;
            }
        }

        if (selectedItem != null) {
            userOptionTextView.setText(selectedItem.getDisplayName());
            // mode 3: time display selection
            if (mMode == 3) {
                // Cleared first so a recycled row that was checked for another option does not
                // stay checked.
                userOptionTextView.setChecked(false);
                // If the stored value maps to no clock type (a null result), every row stays
                // unchecked.
                UiSettingClockType clockType = UiSettingClockType.clockTypeForIntValue(SharedPrefsHelper.getTimeDisplay(mContext));
                if (clockType != null) {
                    String displayName = TimeDisplaySelectionFragment.displayNameForClockType(clockType);
                    if (displayName != null && displayName.equalsIgnoreCase(selectedItem.getDisplayName())) {
                        userOptionTextView.setChecked(true);
                    }
                }
            }
        }

        return convertView;
    }
}
