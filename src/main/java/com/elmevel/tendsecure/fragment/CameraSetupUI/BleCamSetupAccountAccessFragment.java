/*
 * Shows the account-choice step of camera setup: one button for an existing account and one for a
 * new account, each opening the account container fragment on a different page. The chosen page
 * index and any deviceTypeId from this fragment's arguments are packed into the container's
 * arguments before moveToFragment swaps screens. While this screen is shown, Bluetooth connection
 * changes show or dismiss a reconnecting progress dialog. The back arrow and the back press both
 * pop the fragment back stack.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.bluetooth.BluetoothProfile;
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
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.SquareButtonCell;

public class BleCamSetupAccountAccessFragment extends BleCamSetupBaseFragment implements BleCamConnectionListener, FragmentOnBackPressedListener {
  @BindView(R.id.existing_user) SquareButtonCell _existingUserButton;
  @BindView(R.id.new_user) SquareButtonCell _newUserButton;

  @Override @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_ble_cam_setup_account_access, container, false);
    return v;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);
  }

  /**
   * Labels are set here, after binding in onViewCreated. The null checks skip styling if a field
   * was left unbound. Passing null clears each cell's icon.
   */
  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (_existingUserButton != null) {
      _existingUserButton.setDescription(getString(R.string.already_have_account));
      _existingUserButton.setIcon(null);
    }
    if (_newUserButton != null) {
      _newUserButton.setDescription(getString(R.string.creating_new_account));
      _newUserButton.setIcon(null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    TendAmplitude.logEvent(Keys.amplitudeOnboardingAccountSelect);
  }

  // page 1 of the account container is the login page
  @OnClick(R.id.existing_user) public void showExistingUser() {
    showCamSetupAccountContainer(1);
  }

  // page 0 of the account container is the account creation page
  @OnClick(R.id.new_user) public void showCreateNewUser() {
    showCamSetupAccountContainer(0);
  }

  /**
   * A fresh Bundle is built, so only the page index and deviceTypeId reach the container. If
   * arguments exist but lack the key, getInt stores 0. With no arguments at all, the key is left
   * out.
   */
  private void showCamSetupAccountContainer(int initialPage) {
    Bundle args = new Bundle();
    args.putInt(BleCamSetupAccountContainerFragment.INITIAL_PAGE_KEY, initialPage);
    Fragment f = new BleCamSetupAccountContainerFragment();
    if (getArguments() != null) {
      args.putInt("deviceTypeId", getArguments().getInt("deviceTypeId"));
    }
    f.setArguments(args);
    moveToFragment(f, "accountContainer");
  }

  @Override public boolean isNeedReconnect() {
    return true;
  }

  /**
   * Only the connected and disconnected states act here. Intermediate states leave the dialog as
   * it is.
   */
  @Override public void onDeviceConnectionChanged(int gattStatus, int connState) {
    if (connState == BluetoothProfile.STATE_CONNECTED) {
      dismissProgressDialog();
    } else if (connState == BluetoothProfile.STATE_DISCONNECTED) {
      showProgressDialog(R.string.ble_device_reconnecting);
    }
  }

  /**
   * One method serves both the on-screen back arrow and the host's back-press callback.
   */
  @OnClick(R.id.camera_setup_back_arrow)
  @Override public void onBackPressed() {
    getFragmentManager().popBackStack();
  }
}
