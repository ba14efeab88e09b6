/*
 * Lets the user pick a 12-hour or 24-hour clock and saves the choice both locally and through the
 * UI-settings manager. onCreateView sets up the list view, and onActivityCreated then fills it
 * with the two options. A tap turns the row's text back into a clock type, stores its int value in
 * shared preferences and updates the user's UI settings with this fragment as listener. The
 * success or failure callback then ends the hosting activity with a matching result code. A tapped
 * label that matches no clock type ends the activity with RESULT_OK without saving anything.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.UiSettingClockType;
import com.renriza.mobilesdk.UiSettingsForUser;
import com.renriza.mobilesdk.UiSettingsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.TendApplication;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.adapter.AppSettingsOptionAdapter;
import com.elmevel.tendsecure.model.CameraSettingOptionsModel;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import java.util.ArrayList;

/**
 * A fragment allowing the user to choose the display of time in the app
 */
public class TimeDisplaySelectionFragment extends AppSettingsBaseFragment implements AdapterView.OnItemClickListener,
        UiSettingsManager.UiSettingsForUserUpdateListener {

    /**
     * Assigned in initViews during onCreateView; setAdapter relies on it already being set.
     */
    private ListView timeDisplayListView;

    @Override
    protected String getTitle() {
        return getString(R.string.time_display);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_time_display, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set here, after onCreateView has already attached the click listener and
        // the footer to the list.
        setAdapter();
    }

    private void initViews(View rootView) {
        timeDisplayListView = (ListView) rootView.findViewById(R.id.option_list);
        timeDisplayListView.setOnItemClickListener(this);
        // Adds an empty footer after the options. Passing false keeps it unselectable.
        View footerView = new View(getActivity());
        timeDisplayListView.addFooterView(footerView, null, false);
    }

    /**
     * Row labels come from the same string resources that clockTypeForDisplayName compares
     * against, so a tapped row's text maps back to its clock type. The constant 3 is passed to the
     * adapter as is.
     */
    private void setAdapter() {
        ArrayList<CameraSettingOptionsModel> list = new ArrayList<>();
        CameraSettingOptionsModel mode12hr = new CameraSettingOptionsModel();
        mode12hr.setDisplayName(getString(R.string.time_display_12hr_text));
        list.add(mode12hr);
        CameraSettingOptionsModel mode24hr = new CameraSettingOptionsModel();
        mode24hr.setDisplayName(getString(R.string.time_display_24hr_text));
        list.add(mode24hr);

        AppSettingsOptionAdapter adapter = new AppSettingsOptionAdapter(getActivity(), list, 3);
        timeDisplayListView.setAdapter(adapter);
    }

    /**
     * Resolves the label through the application context, so it works without a fragment instance.
     * Enum values other than the two handled give null, and a null clockType throws
     * NullPointerException from the switch.
     */
    public static String displayNameForClockType(final UiSettingClockType clockType) {
        switch (clockType) {
            case CLOCK_12HR:
                return TendApplication.getContext().getString(R.string.time_display_12hr_text);
            case CLOCK_24HR:
                return TendApplication.getContext().getString(R.string.time_display_24hr_text);
            default:
                return null;
        }
    }

    /**
     * Reverse of displayNameForClockType, comparing while ignoring case; an unmatched label gives
     * null, and a null displayName throws.
     */
    private static UiSettingClockType clockTypeForDisplayName(final String displayName) {
        if (displayName.equalsIgnoreCase(TendApplication.getContext().getString(R.string.time_display_12hr_text))) {
            return UiSettingClockType.CLOCK_12HR;
        } else if (displayName.equalsIgnoreCase(TendApplication.getContext().getString(R.string.time_display_24hr_text))) {
            return UiSettingClockType.CLOCK_24HR;
        } else {
            return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The label is read from the tapped row view, which must contain a CheckedTextView with id
        // android.R.id.text1, rather than from the adapter's data.
        CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
        String displayString = textView.getText().toString();
        UiSettingClockType clockType = clockTypeForDisplayName(displayString);
        FragmentActivity activity = getActivity();
        if (clockType != null) {
            if (activity != null) {
                // The local preference is written before the remote update, so it keeps the new
                // value even if that update later fails.
                SharedPrefsHelper.setTimeDisplay(activity, clockType.getIntValue());
            }
            UiSettingsForUser uiSettingsForUser = UiSettingsManager.getInstance().getUiSettingsForUser();
            //create the uiSettings object if none exists, as we will be updating its clock value.
            if (uiSettingsForUser == null) {
                uiSettingsForUser = new UiSettingsForUser();
            }
            uiSettingsForUser.setClock(clockType);
            // Passing this means one of the two callbacks below finishes the activity once the
            // update completes.
            UiSettingsManager.getInstance().updateUiSettingsForUser(uiSettingsForUser, this);
        } else {
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    @Override
    public void onUiSettingsForUserUpdateSucceeded() {
        // getActivity returns null if the fragment has been detached before the callback arrives,
        // and then nothing happens.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(MainActivity.ACTIVITY_RESULT_CODE_TIME_DISPLAY_CHANGE_SUCCESS);
            activity.finish();
        }
    }

    @Override
    public void onUiSettingsForUserUpdateFailed(int httpStatusCode, ErrorResponse errorResponse) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A failed update reports RESULT_CANCELED, while the shared preference written in
            // onItemClick keeps the new value.
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
