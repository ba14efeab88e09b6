/*
 * Base for the settings screens: on each resume it casts the host to AppSettingsOptionsActivity
 * and sets its title from getTitle, printing any exception, such as a failed cast, instead.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.support.v4.app.Fragment;

import com.elmevel.tendsecure.activity.AppSettingsOptionsActivity;

public abstract class AppSettingsBaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        try {
            getAppSettingActivity().setTitle(getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AppSettingsOptionsActivity getAppSettingActivity() {
        return (AppSettingsOptionsActivity) getActivity();
    }

    protected abstract String getTitle();
}
