/*
 * Gives a ViewPager the four authentication screens by position: 0 account creation, 1 login, 2
 * forgot password and 3 forgot username. Each getItem call builds a new fragment, and any position
 * outside 0–3 falls back to login.
 */
package com.elmevel.tendsecure.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elmevel.tendsecure.fragment.AuthenticationUI.AccountCreationFragment;
import com.elmevel.tendsecure.fragment.AuthenticationUI.ForgotPasswordFragment;
import com.elmevel.tendsecure.fragment.AuthenticationUI.ForgotUsernameFragment;
import com.elmevel.tendsecure.fragment.AuthenticationUI.LoginFragment;

public class AccountPagerAdapter extends FragmentStatePagerAdapter {

    public AccountPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                return new AccountCreationFragment();
            case 1:
                return new LoginFragment();
            case 2:
                return new ForgotPasswordFragment();
            case 3:
                return new ForgotUsernameFragment();
            default:
                return new LoginFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem; a larger count would only add more login pages.
        return 4;
    }
}
