/*
 * Hosts the account pages of camera setup in a ViewPager and keeps the header title in step with
 * the visible page. The starting page comes from the INITIAL_PAGE_KEY argument, which is read in
 * onCreate, and the same arguments are handed to the pager adapter. A page asks to switch by
 * calling onItemNavigation with its own class, which the adapter maps to an index. Bluetooth
 * connection changes toggle a reconnecting dialog and are then forwarded to the fragment on the
 * current page.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.BleAccountContainerPagerAdapter;
import com.elmevel.tendsecure.listener.BleCamConnectionListener;
import com.elmevel.tendsecure.view.TendTextView;

public class BleCamSetupAccountContainerFragment extends BleCamSetupBaseFragment implements
  BleAccountContainerPagerAdapter.OnItemNavigationListener, BleCamConnectionListener, ViewPager.OnPageChangeListener,
  View.OnClickListener {
  private ViewPager mViewPager;
  private BleAccountContainerPagerAdapter mPagerAdapter;
  private TextView mTitleTextView;
  private int initialPage = 0;
  public static final String INITIAL_PAGE_KEY = "initialPage";

  public static String camServerDomail;

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getPassedArguments();
  }

  /**
   * Missing arguments, or arguments without the key, leave initialPage at 0, so the pager opens on
   * page 0 by default.
   */
  public void getPassedArguments() {
    Bundle args = getArguments();
    if (args != null) {
      initialPage = args.getInt(INITIAL_PAGE_KEY);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_ble_account_container, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ((TendTextView)view.findViewById(R.id.camera_setup_back_arrow)).setOnClickListener(this);

    mTitleTextView = (TextView)view.findViewById(R.id.title_text_view);
    // The adapter uses the child fragment manager, so its page fragments are nested in this
    // fragment. It also receives the arguments, including the copied deviceTypeId.
    mPagerAdapter = new BleAccountContainerPagerAdapter(getChildFragmentManager(), getArguments());
    mPagerAdapter.setmOnItemNavigationListener(this);
    mViewPager = (ViewPager)view.findViewById(R.id.view_pager);
    mViewPager.setAdapter(mPagerAdapter);
    mViewPager.addOnPageChangeListener(this);
    mViewPager.setCurrentItem(initialPage);
    // The title is set directly for the starting page; after that, onPageSelected keeps it
    // current.
    setTitle(initialPage);
  }

  private void setTitle(int pageIndex) {
    int titleStringResId = mPagerAdapter.getTitleStringId(pageIndex);
    mTitleTextView.setText(titleStringResId);
  }



  @Override public boolean isNeedReconnect() {
    return true;
  }

  @Override
  public void onItemNavigation(Class fragmentClazz) {
    // The creation page passes its own class from gotoLoginPage, and the adapter turns that class
    // into the index to show.
    int pageIndex = mPagerAdapter.getNavigatedIndexByClassName(fragmentClazz);
    mViewPager.setCurrentItem(pageIndex);
  }

  @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override public void onDeviceConnectionChanged(int gattStatus, int connState) {
    if (connState == BluetoothProfile.STATE_CONNECTED) {
      dismissProgressDialog();
    } else if (connState == BluetoothProfile.STATE_DISCONNECTED) {
      showProgressDialog(R.string.ble_device_reconnecting);
    }

    int i = mViewPager.getCurrentItem();
    // The cast requires every page fragment the adapter returns to implement
    // BleCamConnectionListener; otherwise this throws ClassCastException.
    BleCamConnectionListener l = (BleCamConnectionListener)mPagerAdapter.getItem(i);
    l.onDeviceConnectionChanged(gattStatus, connState);
  }

  @Override public void onPageSelected(int position) {
    setTitle(position);
  }

  @Override public void onPageScrollStateChanged(int state) {

  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.camera_setup_back_arrow) {
      getActivity().onBackPressed();
    }
  }
}
