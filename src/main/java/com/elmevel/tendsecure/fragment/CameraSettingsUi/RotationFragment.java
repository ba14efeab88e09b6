/*
 * Offers two camera rotation choices (regular and flipped) for one device and applies the one the
 * user taps. onCreate resolves the Device from the "deviceId" argument, or from "deviceAlias" when
 * no id is given. onCreateView wires the list and its click handler, and onActivityCreated fills
 * the adapter. A tap saves the row's displayed text with SharedPrefsHelper.setRotationMode, sends
 * the matching Device.Rotation through DeviceUpdateUtil, and then finishes the host activity with
 * RESULT_OK.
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

public class RotationFragment extends Fragment implements FragmentOnBackPressedListener, AdapterView.OnItemClickListener {


    private ListView rotationListView;
    /**
     * Stays null when no argument resolves to a device; it is passed to updateRotation unchanged.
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
                // The id takes priority; the alias is used only when no id was passed.
                mDevice = DevicesManager.getInstance().getDeviceById(deviceId);
            } else if (deviceAlias != null) {
                mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rotation, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        rotationListView = (ListView) view.findViewById(R.id.option_list);
        rotationListView.setOnItemClickListener(this);
        // The footer is not selectable and is added before setAdapter runs in onActivityCreated,
        // the order older ListView versions demand.
        rotationListView.addFooterView(new View(getActivity()), null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rotationListView already exists here.
        setAdapter();
    }


    public void setAdapter() {
        // The order of additions gives position 0 to regular and 1 to flip, which is the mapping
        // onItemClick's switch relies on.
        ArrayList<CameraSettingOptionsModel> nightVisionOptions = new ArrayList<>();


        CameraSettingOptionsModel nightVisionOptionModelOn = new CameraSettingOptionsModel();
        nightVisionOptionModelOn.setDisplayName(getString(R.string.rotation_regular));
        nightVisionOptions.add(nightVisionOptionModelOn);

        CameraSettingOptionsModel nightVisionOptionModelOff = new CameraSettingOptionsModel();
        nightVisionOptionModelOff.setDisplayName(getString(R.string.rotation_flip));
        nightVisionOptions.add(nightVisionOptionModelOff);

        CameraSettingsOptionAdapter adapter = new
                CameraSettingsOptionAdapter(getActivity(), nightVisionOptions, 3);
        rotationListView.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Needs a CheckedTextView with id android.R.id.text1 inside the tapped row.
        TextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);

        String selectedModeNight = textView.getText().toString();
        // The stored value is the localized label text, not the enum.
        SharedPrefsHelper.setRotationMode(getActivity(), selectedModeNight);
        switch (position) {
            case 0:
                DeviceUpdateUtil.SHARED_INSTANCE.updateRotation(mDevice, Device.Rotation.REGULAR);
                break;
            case 1:
                // The flip row maps to UPSIDE_DOWN.
                DeviceUpdateUtil.SHARED_INSTANCE.updateRotation(mDevice, Device.Rotation.UPSIDE_DOWN
                );
                break;
            // Positions other than 0 or 1 update nothing, but the label is still saved and the
            // activity still finishes.
            default:
                break;
        }
        // Each tap ends the host activity with RESULT_OK rather than popping the back stack.
        getActivity().setResult((Activity.RESULT_OK));
        getActivity().finish();
    }

}
