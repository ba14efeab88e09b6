/*
 * Shows the app settings list from AppSettingsModel entries, choosing a layout and a binding for
 * each entry's type. The constructor copies the given items, and swapItems later replaces them on
 * the UI thread and refreshes the list. For each type, getView inflates a new row, fills its texts
 * and wires its check box listener. When a camera row's gear icon is tapped it posts an
 * ASGearClickEvent on the event bus. Version-style rows build their detail text from the current
 * user, the email verification flag or the package version.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.UsersManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.ASGearClickEvent;
import com.elmevel.tendsecure.model.AppSettingsModel;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AppSettingsAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The adapter keeps its own list, so later changes to the caller's list have no effect until
     * swapItems is called.
     */
    private ArrayList<AppSettingsModel> mItems = new ArrayList<>();

    /**
     * A null or empty items list leaves the adapter with no rows.
     */
    public AppSettingsAdapter(Context context, ArrayList<AppSettingsModel> items) {
        mContext = context;

        if (mItems != null) {
            mItems.clear();
        } else {
            mItems = new ArrayList<>();
        }

        if (items != null && !items.isEmpty()) {
            mItems.addAll(items);
        }
    }

    /**
     * Does nothing unless the context is an Activity, because the refresh is posted with
     * runOnUiThread. The given items are copied on the caller's thread and the list itself
     * changes on the UI thread.
     */
    public void swapItems(ArrayList<AppSettingsModel> items) {
        if (mContext == null || !(mContext instanceof Activity)) {
            return;
        }

        final ArrayList<AppSettingsModel> newItems = items == null ? null : new ArrayList<>(items);

        ((Activity) mContext).runOnUiThread(() -> {
            if (mItems != null) {
                mItems.clear();
            } else {
                mItems = new ArrayList<>();
            }

            if (newItems != null && !newItems.isEmpty()) {
                mItems.addAll(newItems);
            }

            notifyDataSetChanged();
        });
    }

    @Override
    public int getCount() {
        return null == mItems ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // A missing list or an out-of-range position gives null, and getView then returns
        // convertView unchanged.
        if (null == mItems) {
            return null;
        }

        if (i < 0 || i >= mItems.size()) {
            return null;
        }

        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is also the id, so ids do not stay tied to an item across swapItems.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        AppSettingsModel item = (AppSettingsModel) getItem(i);
        if (item == null) {
            return convertView;
        }

        // Each case inflates its own layout instead of reusing convertView. Every view lookup is
        // null-checked, so a layout without one of the ids just leaves that part unset.
        switch (item.getType()) {
            case TITLE:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_title, viewGroup, false);
                // Titles are disabled and have no click listener, so they act as section headers
                // rather than selectable rows.
                convertView.setEnabled(false);
                convertView.setOnClickListener(null);

                {
                    TextView titleTextView = (TextView) convertView.findViewById(R.id.account_settings_item_text);
                    if (titleTextView != null) {
                        titleTextView.setText(item.getText());
                    }
                }

                break;

            case ITEM:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_item, viewGroup, false);
                {
                    TextView titleTextView = (TextView) convertView.findViewById(R.id.account_settings_item_text);
                    if (titleTextView != null) {
                        titleTextView.setText(item.getText());
                    }
                }
                break;

            case TEXT:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_text, viewGroup, false);
                {
                    TextView titleTextView = (TextView) convertView.findViewById(R.id.account_settings_item_text);
                    if (titleTextView != null) {
                        titleTextView.setText(item.getText());
                    }

                    TextView detailTextView = (TextView) convertView.findViewById(R.id.account_settings_item_detail);
                    if (detailTextView != null) {
                        String description = item.getDescription();
                        // A null or empty description hides the detail view with GONE, so it takes
                        // no space in the row.
                        if (description != null && description.length() > 0) {
                            detailTextView.setText(description);
                            detailTextView.setVisibility(View.VISIBLE);
                        } else {
                            detailTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case CHECK_BOX:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_check_box, viewGroup, false);
                {
                    TextView titleTextView = (TextView) convertView.findViewById(R.id.account_settings_item_text);
                    if (titleTextView != null) {
                        titleTextView.setText(item.getText());
                    }

                    CheckBox autoLoginCheckBox = (CheckBox) convertView.findViewById(R.id.auto_login_check_box);
                    if (autoLoginCheckBox != null) {
                        // The listener is attached before setChecked. So if the stored remember-me
                        // value differs from the inflated box's starting state, the item's
                        // listener is called once during binding with that value.
                        autoLoginCheckBox.setOnCheckedChangeListener(item.getCheckChangeListener());
                        autoLoginCheckBox.setChecked(SharedPrefsHelper.isRememberMe(mContext));
                    }
                }
                break;

            case CAMERA_ITEM:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_camera_item, viewGroup, false);
                {
                    TextView cameraNameTextView = (TextView) convertView.findViewById(R.id.account_settings_item_text);
                    if (cameraNameTextView != null) {
                        cameraNameTextView.setText(item.getText());
                        // Offline cameras get a greyed name and gear icon. Online rows keep the
                        // layout's default colour.
                        if (!item.isOnline()) {
                            cameraNameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.tend_grey_alpha_80));
                        }
                    }

                    TextView iconTextView = (TextView) convertView.findViewById(R.id.settings_icon_text_view);
                    if (iconTextView != null) {
                        if (!item.isOnline()) {
                            iconTextView.setTextColor(ContextCompat.getColor(mContext, R.color.tend_grey_alpha_80));
                        }

                        iconTextView.setOnClickListener(v -> {
                            // A gear tap does not select the row. It posts the whole model item on
                            // the default EventBus for subscribers to handle.
                            EventBus.getDefault().post(new ASGearClickEvent(item));
                        });
                    }
                }
                break;

            case ADD_CAMERA_ITEM:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_add_camera_item, viewGroup, false);
                {
                    TextView addCameraTextView = (TextView) convertView.findViewById(R.id.account_settings_item_text);
                    if (addCameraTextView != null) {
                        addCameraTextView.setText(item.getText());
                    }
                }
                break;

            case APP_VERSION:
                convertView = LayoutInflater.from(mContext).inflate(R.layout.app_settings_list_version_text, viewGroup, false);
                {
                    TextView titleTextView = (TextView) convertView.findViewById(R.id.account_settings_item_text);
                    if (titleTextView != null) {
                        titleTextView.setText(item.getText());
                    }

                    TextView detailTextView = (TextView) convertView.findViewById(R.id.account_settings_item_detail);
                    if (detailTextView != null) {
                        // APP_VERSION rows are told apart by their text. The log-off row shows the
                        // current username, or null when there is no user. The change-email row
                        // shows an unverified label or nothing. Any other row shows the app
                        // version.
                        if (item.getText().equalsIgnoreCase(mContext.getString(R.string.logoff))) {
                            String username = null;
                            final UsersManager usersManager = UsersManager.getInstance();
                            if (usersManager != null) {
                                final RenrizaUser user = usersManager.getCurrentUser();
                                if (user != null) {
                                    username = user.getUsername();
                                }
                            }

                            detailTextView.setText(username);
                        } else if(item.getText().equalsIgnoreCase(mContext.getString(R.string.change_email))
                        ){
                            // Any exception while reading the verification flag, such as a null
                            // current user, blanks the detail text.
                            try {
                                if (!AuthenticationManager.getInstance().getCurrentUser().getKeyEmailVerified()){
                                    detailTextView.setText(mContext.getString(R.string.unverified));
                                    detailTextView.setTextColor(-65536);
                                }else{
                                    detailTextView.setText("");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                detailTextView.setText("");
                            }

                        } else {
                            // If NameNotFoundException is thrown, pInfo stays null and the version
                            // text stays empty.
                            PackageInfo pInfo = null;
                            try {
                                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            String version = "";
                            if (pInfo != null) {
                                version = pInfo.versionName;
                                // When the default preference advanced_mode is on, the version
                                // code is appended. For example, versionName "2.3" with
                                // versionCode 57 shows "2.3.0(57)".
                                if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("advanced_mode", false)) {
                                    version += ".0("+ pInfo.versionCode + ")";
                                }
                            }

                            detailTextView.setText(version);
                        }
                    }
                }
                break;

            default:
                break;
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each value of the Type enum.
        return AppSettingsModel.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        AppSettingsModel item = (AppSettingsModel) getItem(position);
        if (null != item) {
            AppSettingsModel.Type type = item.getType();
            type.ordinal();
        }

        return super.getItemViewType(position);
    }
}
