/*
 * Backs a ListView of help options built from AppSettingsModel items; each item is drawn as a text
 * row, a plain item row or a labelled switch, depending on its type. The constructor copies the
 * given items into its own list, so later changes to the caller's list are not seen. For TEXT and
 * ITEM types, getView inflates a new row on every call rather than reusing convertView, then
 * writes the model's text into it. Switch rows use their own layout and carry the model's checked
 * state and listener.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.AppSettingsModel;

import java.util.ArrayList;
import java.util.List;

public class HelpOptionsListAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Private copy of the options; starts empty and is filled only by the constructor.
     */
    private List<AppSettingsModel> mHelpOptionsList = new ArrayList<>();

    public HelpOptionsListAdapter(Context context, List<AppSettingsModel> helpOptionsList) {
        this.mContext = context;
        if (mHelpOptionsList != null) {
            mHelpOptionsList.clear();
        } else {
            mHelpOptionsList = new ArrayList<>();
        }
        // A null or empty argument leaves the adapter with zero rows.
        if (helpOptionsList != null && !helpOptionsList.isEmpty()) {
            mHelpOptionsList.addAll(helpOptionsList);
        }
    }

    @Override
    public int getCount() {
        return mHelpOptionsList == null ? 0 : mHelpOptionsList.size();
    }

    @Override
    public Object getItem(int position) {
        if (mHelpOptionsList == null) {
            return null;
        } else if (position >= 0 && position < mHelpOptionsList.size()) {
            return mHelpOptionsList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppSettingsModel settingsModel = (AppSettingsModel) getItem(position);
        View view = convertView;

        if (settingsModel != null) {
            switch (settingsModel.getType()) {

                case TEXT: {
                    // A fresh inflate on every call means a recycled row never keeps a layout from
                    // another type.
                    view = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_text, parent, false);

                    break;
                }

                case ITEM: {

                    view = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_item, parent, false);
                    break;
                }

                case SWITCH: {
                    View switchView = LayoutInflater.from(mContext).inflate(R.layout.common_settings_switch, parent, false);
                    TextView text = switchView.findViewById(R.id.headline_text);
                    text.setText(settingsModel.getText());
                    Switch toggleSwitch = switchView.findViewById(R.id.toggle_switch);
                    // The checked state is set before the listener is attached, so restoring it
                    // does not call the model's listener.
                    toggleSwitch.setChecked(settingsModel.isSubscribed());
                    toggleSwitch.setOnCheckedChangeListener(settingsModel.getCheckChangeListener());

                    return switchView;
                }

                // Any other type keeps convertView as the row, and only its text is updated below.
                default: {
                    break;
                }
            }

            // Both the TEXT and ITEM layouts must contain a TextView with this id, since the text
            // is written here for either type.
            TextView text = view.findViewById(R.id.account_settings_item_text);
            text.setText(settingsModel.getText());
        }
        return view;
    }

}
