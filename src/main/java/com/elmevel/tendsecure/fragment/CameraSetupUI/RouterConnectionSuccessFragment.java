/*
 * Screen shown after a router connection succeeds. It asks whether the user has an account and
 * sends them to CamSetupAccountContainerFragment. Button texts are set in onActivityCreated, after
 * ButterKnife has bound the two SquareButtonCell fields in onCreateView. The chosen button sets
 * the container's initialPage: 1 for an existing user, 0 for a new one. Both the back arrow and
 * the system back press pop the fragment back stack.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.view.SquareButtonCell;

public class RouterConnectionSuccessFragment extends Fragment implements FragmentOnBackPressedListener {
    @BindView(R.id.existing_user)
    SquareButtonCell _existingUserButton;
    @BindView(R.id.new_user)
    SquareButtonCell _newUserButton;

    public RouterConnectionSuccessFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_router_connection_success, container, false);

        // Fills the two button fields and attaches the click handlers for both buttons and the
        // back arrow.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null checks skip configuration if the bindings are absent, for example after unbind.
        if (_existingUserButton != null) {
            _existingUserButton.setDescription(getString(R.string.already_have_account));
            _existingUserButton.setIcon(null);
        }

        if (_newUserButton != null) {
            _newUserButton.setDescription(getString(R.string.creating_new_account));
            _newUserButton.setIcon(null);
        }
    }

    @OnClick(R.id.existing_user)
    public void showExistingUser() {
        // For example, tapping "existing user" passes 1, so the account container opens with
        // initialPage 1.
        showCamSetupAccountContainer(1);
    }

    @OnClick(R.id.new_user)
    public void showCreateNewUser() {
        showCamSetupAccountContainer(0);
    }

    private void showCamSetupAccountContainer(int initialPage) {
        Bundle args = new Bundle();
        args.putInt("initialPage", initialPage);
        CamSetupAccountContainerFragment cameraSetupAccountFrag = new CamSetupAccountContainerFragment();
        cameraSetupAccountFrag.setArguments(args);

        // Replaces R.id.container with a slide animation under the tag "accountContainer".
        BaseFragmentActivity.replaceFragmentWithSlideInOutAnim(R.id.container, getFragmentManager(),
                cameraSetupAccountFrag, "accountContainer");
    }

    /**
     * The same method serves as the back-arrow click handler and as the host's back-press
     * callback, so both simply pop the back stack.
     */
    @OnClick(R.id.camera_setup_back_arrow)
    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }
}
