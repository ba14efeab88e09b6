/*
 * Shows the list of access levels for a camera, preselecting the role from the arguments and
 * naming the camera in the description. Picks go to the listener set through
 * setAccessLevelSelectionListener. The adapter receives whatever listener the field holds when
 * onCreateView runs, so the setter has to be called before the view is created for picks to reach
 * it.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.CameraSettingsOptionActivity;
import com.elmevel.tendsecure.adapter.AccessLevelSelectionAdapter;

public class AccessLevelSelectionFragment extends Fragment {

    @BindView(R.id.access_level_choise_descr)
    TextView descr;
    @BindView(R.id.access_level_choice)
    RecyclerView recyclerView;

    private AccessLevelSelectionAdapter mAccessLevelSelectionAdapter;
    private AccessLevelSelectionAdapter.AccessLevelSelectionListener mAccessLevelSelectionListener;

    private String accessLevelRole;
    private String cameraName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_level_selection, container, false);
        ButterKnife.bind(this, view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        Bundle b = getArguments();
        if (b != null) {
            // With no arguments, accessLevelRole stays null and the adapter starts without a
            // preselected role id.
            accessLevelRole = b.getString("access_level_role");
            cameraName = b.getString("deviceName");
            descr.setText(getString(R.string.access_control_selection_description, cameraName));
        }

        // Uses the two-argument adapter constructor, passing the listener value held at this
        // moment.
        mAccessLevelSelectionAdapter = new AccessLevelSelectionAdapter(accessLevelRole, mAccessLevelSelectionListener);
        recyclerView.setAdapter(mAccessLevelSelectionAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host to be CameraSettingsOptionActivity.
        CameraSettingsOptionActivity activity = (CameraSettingsOptionActivity) getActivity();
        activity.setActionBarTitle(getString(R.string.changing_access));
    }

    /**
     * Only stores the listener. It is handed to the adapter in onCreateView, so calling this
     * afterwards does not change the current list.
     */
    public void setAccessLevelSelectionListener(AccessLevelSelectionAdapter.AccessLevelSelectionListener accessLevelSelectionListener) {
        mAccessLevelSelectionListener = accessLevelSelectionListener;
    }
}
