/*
 * Hosts a ViewPager of account pages built by AccountContainerPagerAdapter, opening on the index
 * passed under INITIAL_PAGE_KEY. The argument is read in onCreate so that it is ready when
 * onCreateView applies it to the pager. While attached, the fragment is registered on the default
 * EventBus, and each OnPageChangeEvent toggles the pager between its first two pages: forward from
 * page 0, back from page 1. Back press pops the fragment manager's back stack.
 */
package com.elmevel.tendsecure.fragment.CameraSetupUI;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.AccountContainerPagerAdapter;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This fragment will hold the viewpager for the Account creation
 */
public class CamSetupAccountContainerFragment extends Fragment implements FragmentOnBackPressedListener {
    public static final String INITIAL_PAGE_KEY = "initialPage";
    private ViewPager mViewPager;
    /**
     * Stays 0, the first page, when no arguments are passed.
     */
    private int mInitialPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArguments();
    }

    public void getPassedArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, so a bundle without it also opens the first
            // page.
            mInitialPage = bundle.getInt(INITIAL_PAGE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cam_setup_account_container, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        mViewPager = (ViewPager)view.findViewById(R.id.camera_setup_container_view_pager);
        setAdapter(mViewPager);
    }

    public void setAdapter(ViewPager viewPager) {
        viewPager.setAdapter(new AccountContainerPagerAdapter(getFragmentManager()));
        viewPager.setCurrentItem(mInitialPage);
    }

    public void nextPage() {
        // The bound is the pager's count of attached page views, not the adapter's page count;
        // ViewPager clamps a target index to the adapter's last page.
        if (mViewPager.getCurrentItem() < mViewPager.getChildCount()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    public void previousPage() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration lasts from onAttach to onDetach, so events posted while the fragment is
        // detached do not reach onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(OnPageChangeEvent event) {
        // Only pages 0 and 1 react; on any other page the event is ignored.
        switch (mViewPager.getCurrentItem()) {
            case 0:
                nextPage();
                break;
            case 1:
                previousPage();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    /**
     * Empty marker event; posting it, as CamSetupAccountCreationFragment.toLoginPage does, flips
     * the pager between its first two pages.
     */
    public static class OnPageChangeEvent {}
}
