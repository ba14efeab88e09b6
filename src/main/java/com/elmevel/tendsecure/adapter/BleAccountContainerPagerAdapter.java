/*
 * Gives a ViewPager the two account pages of camera setup: registration at position 0 and
 * existing-user login at every other position. Each new fragment gets the navigation listener that
 * is set when it is built. When a bundle was given, it also gets a new arguments bundle holding
 * only deviceTypeId. getNavigatedIndexByClassName maps a fragment class to the page to move to,
 * and getTitleStringId gives each page's title.
 */
package com.elmevel.tendsecure.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.CameraSetupUI.BleCamSetupAccountCreationFragment;
import com.elmevel.tendsecure.fragment.CameraSetupUI.BleCamSetupExistingUserLoginFragment;

public class BleAccountContainerPagerAdapter extends FragmentStatePagerAdapter {

    private OnItemNavigationListener mOnItemNavigationListener;

    private Bundle bundle;

    public BleAccountContainerPagerAdapter(@NonNull FragmentManager fm, Bundle bundle) {
        super(fm);  this.bundle = bundle;
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        // Both fragment classes are used through ItemNavigationSetter to receive the listener. The
        // later cast means each must also be a Fragment.
        ItemNavigationSetter fragment;
        switch (i) {
            case 0:
                fragment = new BleCamSetupAccountCreationFragment();
                break;
            default:
                fragment = new BleCamSetupExistingUserLoginFragment();
                break;
        }

        // A listener passed to setmOnItemNavigationListener reaches only fragments created after
        // that call.
        fragment.setOnItemNavigationListener(mOnItemNavigationListener);

        Fragment f = (Fragment) fragment;
        if(this.bundle != null){
            LogUtils.println("----- getItem: position = " + i + ";   deviceTypeId = " + this.bundle.getInt("deviceTypeId"));
            Bundle b = new Bundle();
            // getInt gives 0 when the given bundle has no deviceTypeId, so the fragment then
            // receives 0.
            b.putInt("deviceTypeId", this.bundle.getInt("deviceTypeId"));
            f.setArguments(b);
        }

        return f;
    }

    public void setmOnItemNavigationListener(OnItemNavigationListener mOnItemNavigationListener) {
        this.mOnItemNavigationListener = mOnItemNavigationListener;
    }

    /**
     * Maps the class that asks to navigate to the page to show: the registration fragment leads to
     * login at 1, and any other class leads to registration at 0.
     */
    public int getNavigatedIndexByClassName(Class className) {
        String recognized = BleCamSetupAccountCreationFragment.class.getName();
        if (className.getName().equals(recognized)) {
            return 1;
        }

        return 0;
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Any position other than 0 gets the login title, matching getItem.
     */
    public int getTitleStringId(int position){
        switch (position){
            case 0:
                return R.string.account_container_register_title;
            default:
                return R.string.account_container_login_title;
        }
    }

    public interface OnItemNavigationListener {
        void onItemNavigation(Class className);
    }

    public interface ItemNavigationSetter {
        void setOnItemNavigationListener(OnItemNavigationListener onItemNavigationListener);
    }
}
