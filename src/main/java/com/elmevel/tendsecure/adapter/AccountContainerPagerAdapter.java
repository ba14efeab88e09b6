/*
 * Supplies the two pages of the account step pager and creates a new fragment each time the pager
 * asks for a page. Position 0 holds account creation, and every other position holds existing-user
 * login.
 */
package com.elmevel.tendsecure.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elmevel.tendsecure.fragment.CameraSetupUI.CamSetupAccountCreationFragment;
import com.elmevel.tendsecure.fragment.CameraSetupUI.CamSetupExistingUserLoginFragment;

/**
 * There are two pages: 0 account creation, 1 existing-user login. Any other index gives the login
 * page.
 */
public class AccountContainerPagerAdapter extends FragmentStatePagerAdapter {

    public AccountContainerPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                return new CamSetupAccountCreationFragment();
            default:
                return new CamSetupExistingUserLoginFragment();
        }
    }

    @Override
    public int getCount() {
        // This count must match the pages getItem can tell apart, because the pager asks only for
        // positions below it.
        return 2;
    }
}
