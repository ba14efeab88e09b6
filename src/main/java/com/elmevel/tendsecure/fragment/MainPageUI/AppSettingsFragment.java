/*
 * Shows a settings list with account rows, an optional advanced row, one row per camera and an
 * add-camera row, and sends each tap to an activity, a dialog or logout. getAppSettingsModels
 * rebuilds the whole row list each time it is called. The result goes into the adapter through
 * swapItems on three triggers: user retrieval succeeding, UI-settings retrieval succeeding, or an
 * ASOnCameraSettingChangeEvent arriving on EventBus. onResume starts both retrievals with this
 * fragment as the listener. The fragment is subscribed to EventBus only between onAttach and
 * onDetach.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.UiSettingClockType;
import com.renriza.mobilesdk.UiSettingsForUser;
import com.renriza.mobilesdk.UiSettingsManager;
import com.renriza.mobilesdk.UsersManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AppSettingsOptionsActivity;
import com.elmevel.tendsecure.activity.BleCameraSetupActivity;
import com.elmevel.tendsecure.activity.CameraSettingsActivity;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.AppSettingsAdapter;
import com.elmevel.tendsecure.events.ASGearClickEvent;
import com.elmevel.tendsecure.events.ASOnCameraSettingChangeEvent;
import com.elmevel.tendsecure.fragment.AppSettingsUI.TimeDisplaySelectionFragment;
import com.elmevel.tendsecure.model.AppSettingsModel;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AppSettingsFragment extends Fragment
        implements UsersManager.OnUserRetrievalFinishedListener, UiSettingsManager.UiSettingsForUserRetrievalListener {

    private final static String TAG = AppSettingsFragment.class.getSimpleName();
    public final static String NOTIFY_APP_SETTINGS = "AppSettingsFragment";
    /**
     * Created only in setAdapter, so it stays null until onCreateView finds the list view. The
     * callbacks and the event handler check for null, but the tap helpers assume the adapter
     * exists.
     */
    private AppSettingsAdapter mAdapter;

    public AppSettingsFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the unregister in onDetach, so the @Subscribe methods receive events only
        // while the fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        //retrieve current user
        UsersManager.getInstance().retrieveCurrentUser(this);
        //retrieve ui settings for current user
        UiSettingsManager.getInstance().retrieveUiSettingsForUser(this);

        ((MainActivity) getActivity()).checkEmailVerification(false);
    }

    @Subscribe
    public void onEvent(ASOnCameraSettingChangeEvent event) {
        // An event can arrive after attach but before onCreateView has built the adapter, so that
        // case is skipped.
        if (mAdapter != null) {
            mAdapter.swapItems(getAppSettingsModels());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs the analytics view event each time the hint becomes true, not on each resume.
        if (isVisibleToUser) {
            TendAmplitude.logEvent(Keys.amplitudeAppSettingsView);
        }
    }

    public void initViews(View view) {
        ListView listView = (ListView) view.findViewById(R.id.app_settings_list);
        // If the layout has no list with this id, no adapter is created and mAdapter stays null.
        if (listView != null) {
            listView.setOnItemClickListener(mOnItemClickListener);
            setAdapter(listView);
        }
    }

    public void setAdapter(ListView listView) {
        mAdapter = new AppSettingsAdapter(getActivity(), getAppSettingsModels());
        listView.setAdapter(mAdapter);
    }

    /**
     * Returns an empty list when the fragment is detached, because getString needs an attached
     * activity. Row order here is display order, but taps are matched by row text, not by
     * position.
     */
    public ArrayList<AppSettingsModel> getAppSettingsModels() {
        ArrayList<AppSettingsModel> models = new ArrayList<>();
        if (getActivity() != null) {
            models.add(new AppSettingsModel(getString(R.string.app_version), AppSettingsModel.Type.APP_VERSION));
            // Toggling this row's check box runs mCheckChangeListener, which stores the
            // remember-me flag.
            models.add(new AppSettingsModel(getString(R.string.auto_login), AppSettingsModel.Type.CHECK_BOX, mCheckChangeListener));
            models.add(new AppSettingsModel(getString(R.string.change_email), AppSettingsModel.Type.APP_VERSION));
            models.add(new AppSettingsModel(getString(R.string.change_password), AppSettingsModel.Type.ITEM));

            //time display
            UiSettingClockType clock = UiSettingClockType.clockTypeForIntValue(SharedPrefsHelper.getTimeDisplay(getActivity()));
            // The time row is added only when the stored int maps to a clock type that has a
            // non-empty display name; otherwise there is no time row and isTimeDisplay never
            // matches.
            if (clock != null) {
                String clockString = TimeDisplaySelectionFragment.displayNameForClockType(clock);
                if (clockString != null && clockString.length() > 0) {
                    models.add(new AppSettingsModel(getString(R.string.time_display), clockString, AppSettingsModel.Type.TEXT));
                }
            }

            models.add(new AppSettingsModel(getString(R.string.about), AppSettingsModel.Type.ITEM));
            models.add(new AppSettingsModel(getString(R.string.help), AppSettingsModel.Type.ITEM));
            models.add(new AppSettingsModel(getString(R.string.logoff), AppSettingsModel.Type.APP_VERSION));

            // Reads the boolean "advanced_mode" from the default SharedPreferences, defaulting to
            // false, so the advanced row is hidden unless that flag was set.
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("advanced_mode", false)){
                models.add(new AppSettingsModel(getString(R.string.app_settings_advanced), AppSettingsModel.Type.ITEM));
            }

            // Cameras portion
            models.add(new AppSettingsModel(getString(R.string.account_settings_camera_item_title), AppSettingsModel.Type.TITLE));
            // Camera rows always sit between the camera title row and the add-camera row.
            addDevicesToList(models);
            models.add(new AppSettingsModel(getString(R.string.account_settings_add_new_camera), AppSettingsModel.Type.ADD_CAMERA_ITEM));

        }
        return models;
    }

    public void addDevicesToList(ArrayList<AppSettingsModel> models) {
        // With no DevicesManager instance, the title and add-camera rows still appear, but there
        // are no camera rows.
        if (DevicesManager.getInstance() == null) {
            return;
        }
        List<Device> devices = DevicesManager.getInstance().getDevices(DevicesManager.DeviceOwner.ALL, false);

        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            // With several devices the numbers are 1-based: three devices get 1, 2 and 3. A single
            // device gets 0, since size 1 is not greater than 1 and i is 0.
            int deviceNum = devices.size() > 1 ? (i + 1) : i;
            // The alias and online flag stored here are what openCameraSettingsActivity later
            // reads from the model.
            models.add(new AppSettingsModel(device.getSettings().getDisplayName(), AppSettingsModel.Type.CAMERA_ITEM, device.getDeviceAlias(), device.getStatus().isOnline(), deviceNum));
        }
    }

    @Subscribe
    public void onEvent(ASGearClickEvent event) {
        // Camera rows are opened through this event rather than through list taps, which
        // onItemClick skips for CAMERA_ITEM.
        openCameraSettingsActivity(event.getModel());
    }

    public void openCameraSettingsActivity(AppSettingsModel model) {
        // The online flag was captured when the row list was built, so it can be stale until the
        // next rebuild.
        if (model.isOnline()) {
            Intent intent = new Intent(getActivity(), CameraSettingsActivity.class);
            // If CameraSettingsActivity is already in the task, CLEAR_TOP | SINGLE_TOP closes the
            // activities above it and reuses that instance instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("deviceAlias", model.getDeviceAlias());
            // Started through the host activity, so the result with request code 1 goes to the
            // activity's onActivityResult. startCameraSetup and handleTimeDisplay use the
            // fragment's own startActivityForResult instead.
            getActivity().startActivityForResult(intent, 1);
        } else {
            buildAlert();
        }
    }

    public void buildAlert() {
        // Cannot be cancelled with back or outside taps; the negative button with a null listener
        // just dismisses it.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_device_offline_no_settings)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.done_text), null)
                .show();
    }

    public void startCameraSetup() {
        Intent intent = new Intent(getActivity(), BleCameraSetupActivity.class);
        startActivityForResult(intent, 1);
    }

    // Click handlers
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is used directly as the adapter index, which matches because this list
            // adds no header views.
            AppSettingsModel model = (AppSettingsModel) mAdapter.getItem(position);
            if (model == null) {
                Log.d(TAG, "AccountSettingsModel is null for position " + position);
                return;
            }
            // camera items are opened through the gear icon instead
            if (model.getType() == AppSettingsModel.Type.CAMERA_ITEM) {
                return;
            }
            // The add-camera row starts BLE camera setup.
            if (model.getType() == AppSettingsModel.Type.ADD_CAMERA_ITEM) {
                startCameraSetup();
                return;
            }

            // Dispatch works by comparing row text with localized strings, so two rows with the
            // same text would both match and the first branch in this chain wins. In the final
            // else, the three checks are independent ifs.
            if (isLogoff(position)) {
                handleLogOff();
            } else if (isTimeDisplay(position)) {
                handleTimeDisplay();
            } else if (isChangePassword(position)) {
                handleChangePassword();
            } else if (isChangeEmail(position)) {
               handleChangeEmail();
            } else {
                if (isAbout(position)) {
                    handleAbout();
                }
                if (isAdvancedSettings(position)){
                    handleAdvancedSettings();
                }
                if (isHelp(position)){
                    handleHelp();
                }
            }
        }
    };

    /**
     * logOff runs only on the positive button; "no" just dismisses the dialog.
     */
    private void handleLogOff() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.logoff_confirmation)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logOff();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Calls MainActivity.logout first. It then reads the username before clearAccount so it can
     * write it back with saveAccount and a null second argument.
     */
    public void logOff() {
        ((MainActivity) getActivity()).logout();
        RenrizaAccountManager manager = RenrizaAccountManager.getInstance();
        String username = manager.getUsername();
        manager.clearAccount();
        manager.saveAccount(username, null);
    }

    private void handleChangeEmail() {
        // go to AppSettingsOptionsActivity mode:1

        openAppSettingOptions("mode", 1);

    }

    private void handleChangePassword() {
        //go to AppSettingsOptionsActivity mode:2


        openAppSettingOptions("mode", 2);

    }

    /**
     * Same Bundle layout as openAppSettingOptions but with mode 3. This row uses
     * startActivityForResult with request code 1, so the result returns to this fragment.
     */
    private void handleTimeDisplay() {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 3);
        Intent intent = new Intent(getActivity(), AppSettingsOptionsActivity.class);
        intent.putExtra("ACCOUNT_OPTION", bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * Nests the single int under the "ACCOUNT_OPTION" extra as a Bundle. Callers pass mode 1 for
     * email, 2 for password, 4 for advanced and 5 for help. The activity is started without
     * waiting for a result.
     */
    private void openAppSettingOptions(String mode,int i) {
        Bundle bundle = new Bundle();
        bundle.putInt(mode, i);
        Intent intent = new Intent(getActivity(), AppSettingsOptionsActivity.class);
        intent.putExtra("ACCOUNT_OPTION", bundle);
        startActivity(intent);
    }

    private void handleAbout() {
        //open web view with about page
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("bundleKey", 1);
        startActivity(intent);
    }

    private void handleHelp() {
        openAppSettingOptions("mode", 5);
    }

    private void handleAdvancedSettings(){
        openAppSettingOptions("mode",4);
    }

    /**
     * Each is* helper fetches the item at the position again and compares its text with a
     * localized string. Each assumes the item is non-null, which onItemClick has already checked.
     */
    private boolean isAbout(int position) {
        AppSettingsModel model = (AppSettingsModel) mAdapter.getItem(position);
        return getString(R.string.about).equals(model.getText());
    }

    private boolean isLogoff(int position) {
        AppSettingsModel model = (AppSettingsModel) mAdapter.getItem(position);
        return getString(R.string.logoff).equals(model.getText());
    }

    private boolean isChangeEmail(int position) {
        AppSettingsModel model = (AppSettingsModel) mAdapter.getItem(position);
        return getString(R.string.change_email).equals(model.getText());
    }

    private boolean isChangePassword(int position) {
        AppSettingsModel model = (AppSettingsModel) mAdapter.getItem(position);
        return getString(R.string.change_password).equals(model.getText());
    }

    private boolean isTimeDisplay(int position) {
        AppSettingsModel model = (AppSettingsModel) mAdapter.getItem(position);
        return getString(R.string.time_display).equals(model.getText());
    }

    private boolean isAdvancedSettings(int position){
        AppSettingsModel model = (AppSettingsModel) mAdapter.getItem(position);
        return getString(R.string.app_settings_advanced).equals(model.getText());
    }

    private boolean isHelp(int position) {
        AppSettingsModel model = (AppSettingsModel) mAdapter.getItem(position);
        return getString(R.string.help).equals(model.getText());
    }

    private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Writes the checked state straight to shared preferences on every toggle.
            SharedPrefsHelper.setRememberMe(getActivity(), b);
        }
    };


    /**
     * The user object is not used; a successful retrieval only triggers a rebuild of the rows.
     * getContext is checked because the callback can arrive after the fragment is detached.
     * Exceptions are caught and printed.
     */
    @Override
    public void onUserRetrievalSucceeded(RenrizaUser user) {
        try {
            if (getContext() == null) {
                return;
            }

            if (mAdapter != null) {
                mAdapter.swapItems(getAppSettingsModels());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure nothing changes and the list keeps its previous rows.
     */
    @Override
    public void onUserRetrievalFailed(int errorCode, ErrorResponse errorResponse) {

    }

    /**
     * Copies the clock type from the retrieved UI settings into local preferences, then rebuilds
     * the rows. Any null along the way returns early and leaves the stored preference unchanged.
     */
    @Override
    public void onUiSettingsForUserRetrievalSucceeded() {
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }

            UiSettingsManager settingsManager = UiSettingsManager.getInstance();
            if (settingsManager == null) {
                return;
            }

            UiSettingsForUser uiSettingsForUser = settingsManager.getUiSettingsForUser();
            if (uiSettingsForUser == null) {
                return;
            }

            UiSettingClockType clock = uiSettingsForUser.getClock();
            if (clock == null) {
                return;
            }
            // Must be stored before the rebuild, because getAppSettingsModels reads the time
            // display from these preferences.
            SharedPrefsHelper.setTimeDisplay(context, clock.getIntValue());
            if (mAdapter != null) {
                mAdapter.swapItems(getAppSettingsModels());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUiSettingsForUserRetrievalFailed(int errorCode, ErrorResponse errorResponse) {

    }

}
