/*
 * Offers three night vision choices (on, off, auto) for one camera and applies the one the user
 * taps. onCreate resolves the Device from the "deviceId" argument, or from "deviceAlias" when no
 * id is given. onCreateView wires the list and its click handler, and onActivityCreated fills the
 * adapter. A tap saves the row's displayed text through SharedPrefsHelper, sends the matching
 * Device.IRMode through DeviceUpdateUtil, and then finishes the host activity with RESULT_OK.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.CameraSettingsOptionAdapter;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.model.CameraSettingOptionsModel;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import java.util.ArrayList;

public class NightVisionFragment extends Fragment implements
        FragmentOnBackPressedListener, AdapterView.OnItemClickListener {

    private ListView nightVisionListView;
    /**
     * Stays null when there are no arguments, when neither key is present, or when the manager
     * finds no match; it is passed to updateIRMode as is.
     */
    private Device mDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArgument();
    }

    public void getPassedArgument() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String deviceId = bundle.getString("deviceId");
            String deviceAlias = bundle.getString("deviceAlias");

            // Prefer the device id, fall back to the alias
            if (deviceId != null) {
                // When both keys are present, the id wins and the alias is ignored.
                mDevice = DevicesManager.getInstance().getDeviceById(deviceId);
            } else if (deviceAlias != null) {
                mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_night_vision, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        nightVisionListView = (ListView) view.findViewById(R.id.option_list);
        nightVisionListView.setOnItemClickListener(this);
        // The empty footer is added with isSelectable false, so taps on it reach no item click. It
        // is added here in onCreateView, before setAdapter runs in onActivityCreated, which older
        // Android versions require for footers.
        nightVisionListView.addFooterView(new View(getActivity()), null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here because initViews must already have created the list in
        // onCreateView.
        setAdapter();
    }


    public void setAdapter() {
        // The order in which options are added fixes the positions onItemClick switches on: 0 on,
        // 1 off, 2 auto. Reordering them would send the wrong mode.
        ArrayList<CameraSettingOptionsModel> nightVisionOptions = new ArrayList<>();


        CameraSettingOptionsModel nightVisionOptionModelOn = new CameraSettingOptionsModel();
        nightVisionOptionModelOn.setDisplayName(getString(R.string.mode_on_txt));
        nightVisionOptions.add(nightVisionOptionModelOn);

        CameraSettingOptionsModel nightVisionOptionModelOff = new CameraSettingOptionsModel();
        nightVisionOptionModelOff.setDisplayName(getString(R.string.mode_off_txt));
        nightVisionOptions.add(nightVisionOptionModelOff);

        CameraSettingOptionsModel nightVisionOptionModelAuto = new CameraSettingOptionsModel();
        nightVisionOptionModelAuto.setDisplayName(getString(R.string.night_vision_auto));
        nightVisionOptions.add(nightVisionOptionModelAuto);

        CameraSettingsOptionAdapter adapter = new
                CameraSettingsOptionAdapter(getActivity(), nightVisionOptions, 1);
        nightVisionListView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row view must hold a CheckedTextView with id android.R.id.text1; otherwise the cast
        // or the lookup fails.
        TextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
        String selectedModeNight = textView.getText().toString();
        // The saved value is the localized label from string resources, so what is stored depends
        // on the display language.
        SharedPrefsHelper.setNightVisionMode(getActivity(), selectedModeNight);

        // Positions map to the order built in setAdapter. Any other position sends no device
        // update, but the label has already been saved and the activity still finishes.
        switch (position) {
            case 0:
                DeviceUpdateUtil.SHARED_INSTANCE.updateIRMode(mDevice, Device.IRMode.ON);
                break;

            case 1:
                DeviceUpdateUtil.SHARED_INSTANCE.updateIRMode(mDevice, Device.IRMode.OFF);
                break;

            case 2:
                DeviceUpdateUtil.SHARED_INSTANCE.updateIRMode(mDevice, Device.IRMode.AUTO);
                break;

            default:
                break;
        }
        // Every tap finishes the whole host activity, not just this fragment, and hands RESULT_OK
        // back to the caller.
        getActivity().setResult((Activity.RESULT_OK));
        getActivity().finish();
    }

}
