/*
 * Builds a one-row settings list that shows the stored media connection type and lets the user
 * pick a new one from a single-choice dialog. The choice is kept as an int under the
 * "media_connection_type" key in default shared preferences, and 0 (auto) is used when nothing is
 * stored. onCreateView builds the list and mAdapter. Tapping the row opens the dialog, whose
 * listener saves the picked index and then rebuilds the adapter rows from preferences, so the row
 * shows the value just saved.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.CameraSettingsAdapter;
import com.elmevel.tendsecure.model.CameraSettingsModel;

import java.util.ArrayList;

public class AdvancedAppSettingsFragment extends AppSettingsBaseFragment {

    /**
     * Created in setAdapter during onCreateView, and used by notifyAdapter and the click listener,
     * so both rely on the view having been built with the list present.
     */
    private CameraSettingsAdapter mAdapter;

    /**
     * These are the values stored under "media_connection_type". They also equal the dialog item
     * positions 0 to 3, because the dialog saves the chosen position directly.
     */
    public static final int PREFER_MEDIA_CONNECTION_TYPE_AUTO = 0;
    public static final int PREFER_MEDIA_CONNECTION_TYPE_SERVER_RELAY = 1;
    public static final int PREFER_MEDIA_CONNECTION_TYPE_P2P_LOCAL = 2;
    public static final int PREFER_MEDIA_CONNECTION_TYPE_RTP = 3;

    @Override
    protected String getTitle() {
        return getString(R.string.app_settings_advanced);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_settings_advanced, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View rootView) {
        ListView advancedSettingsList = (ListView) rootView.findViewById(R.id.advanced_app_settings_list);
        // If the inflated layout has no such list, no listener or adapter is set and mAdapter
        // stays null.
        if (advancedSettingsList != null) {
            advancedSettingsList.setOnItemClickListener(mOnItemClickListener);
            setAdapter(advancedSettingsList);
        }
    }

    private void setAdapter(ListView advancedSettingsList) {
        mAdapter = new CameraSettingsAdapter(getActivity(), null, getSettingsModels());
        advancedSettingsList.setAdapter(mAdapter);
    }

    /**
     * Reads the preference fresh on every call, so a rebuild after a save picks up the new value.
     */
    private ArrayList<CameraSettingsModel> getSettingsModels() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        ArrayList<CameraSettingsModel> models = new ArrayList<>();

        CameraSettingsModel mediaConnectionTypeModel = new CameraSettingsModel();
        mediaConnectionTypeModel.setType("text");
        mediaConnectionTypeModel.setHeadLine(getString(R.string.media_connection_type));
        // The stored int is turned into its label for display, e.g. a stored 2 shows as "P2P
        // Local".
        mediaConnectionTypeModel.setDescription(getMediaConnectionTypeFromId(pref.getInt("media_connection_type", PREFER_MEDIA_CONNECTION_TYPE_AUTO)));

        models.add(mediaConnectionTypeModel);

        return models;
    }

    private void showMediaConnectionTypeSettings() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int preferredType = pref.getInt("media_connection_type", PREFER_MEDIA_CONNECTION_TYPE_AUTO);
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        // which is the position in the array built below, so the saved int equals the matching
        // constant only while the array order follows the constant values.
        DialogInterface.OnClickListener singleChoiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("media_connection_type", which);
                // commit writes synchronously, so the getSettingsModels call inside notifyAdapter
                // reads the value just written.
                editor.commit();
                dialog.dismiss();
                notifyAdapter();
            }
        };

        String[] mediaConnectionTypes =
                new String[]{
                        getMediaConnectionTypeFromId(PREFER_MEDIA_CONNECTION_TYPE_AUTO),
                        getMediaConnectionTypeFromId(PREFER_MEDIA_CONNECTION_TYPE_SERVER_RELAY),
                        getMediaConnectionTypeFromId(PREFER_MEDIA_CONNECTION_TYPE_P2P_LOCAL),
                        getMediaConnectionTypeFromId(PREFER_MEDIA_CONNECTION_TYPE_RTP)
                };

        alert.setSingleChoiceItems(mediaConnectionTypes, preferredType, singleChoiceListener);

        alert.create().show();
    }

    /**
     * Replaces the adapter's rows with rows rebuilt from preferences, then tells the list to
     * redraw.
     */
    public void notifyAdapter() {
        mAdapter.updateItems(getSettingsModels());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Any id other than 1, 2 or 3, including an unexpected stored value, maps to "AUTO".
     */
    private String getMediaConnectionTypeFromId(int id) {
        String mediaConnectionType = "AUTO";
        switch (id) {
            case PREFER_MEDIA_CONNECTION_TYPE_SERVER_RELAY:
                mediaConnectionType = "Server Relay";
                break;
            case PREFER_MEDIA_CONNECTION_TYPE_P2P_LOCAL:
                mediaConnectionType = "P2P Local";
                break;
            case PREFER_MEDIA_CONNECTION_TYPE_RTP:
                mediaConnectionType = "RTP";
                break;
        }
        return mediaConnectionType;
    }


    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CameraSettingsModel model = (CameraSettingsModel) mAdapter.getItem(position);
            if (model == null)
                return;

            // Rows are identified by headline text rather than position, so only the media
            // connection row opens the dialog.
            if (getString(R.string.media_connection_type).equals(((CameraSettingsModel) mAdapter.getItem(position)).getHeadLine())) {
                showMediaConnectionTypeSettings();
            }

        }
    };
}
