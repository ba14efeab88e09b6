/*
 * Lists app settings rows of three kinds: a switch, a text line and a selectable item. The
 * constructor copies the caller's list into the adapter's own list, so later changes to the
 * caller's list do not show here. getView inflates each row fresh according to the model's type.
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

/**
 * This adapter is used for user to choose app settings to change.
 */
public class ProductSupportListAdapter extends BaseAdapter {

    private Context mContext;
    private List<AppSettingsModel> mHelpOptionsList = new ArrayList<>();

    public ProductSupportListAdapter(Context context, List<AppSettingsModel> list) {
        this.mContext = context;
        // The field is already initialised at declaration, so this clears an empty list. A null
        // list simply leaves the adapter empty.
        if (mHelpOptionsList != null) {
            mHelpOptionsList.clear();
        } else {
            mHelpOptionsList = new ArrayList<>();
        }
        if (list != null) {
            mHelpOptionsList.addAll(list);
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
        }
        // Positions outside the list return null rather than throwing, and getView then hands back
        // convertView unchanged.
        if ((position < 0) || (position >= mHelpOptionsList.size())) {
            return null;
        }

        return mHelpOptionsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppSettingsModel model = (AppSettingsModel) getItem(position);
        if (model != null) {
            switch (model.getType()) {
                // Switch rows show their subscribed state and send toggles to the model's own
                // listener. They return early because their layout has no item text view.
                case SWITCH:
                    // convertView is not reused, so every call inflates a new row.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.common_settings_switch, parent, false);
                    ((TextView) convertView.findViewById(R.id.headline_text)).setText(model.getText());
                    Switch on_off = (Switch) convertView.findViewById(R.id.toggle_switch);
                    on_off.setChecked(model.isSubscribed());
                    on_off.setOnCheckedChangeListener(model.getCheckChangeListener());
                    return convertView;

                case TEXT:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_text, parent, false);
                    break;

                // Text and item rows differ only in layout; both put the model's text into the
                // same text view below.
                case ITEM:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_item, parent, false);
                    break;
            }
            ((TextView) convertView.findViewById(R.id.account_settings_item_text)).setText(model.getText());
        }
        return convertView;
    }
}
