/*
 * Supplies the main screen's pages to a ViewPager as fragments added one at a time through
 * addFragment, each with a title, and builds a custom tab view that shows an icon string and that
 * title. Fragments and titles sit in two parallel lists that addFragment always grows together, so
 * index i of one matches index i of the other. Every fragment stays referenced by the list, even
 * while FragmentStatePagerAdapter saves and removes the state of pages that are out of view.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmevel.tendsecure.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivityPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    /**
     * Icon string for each tab by position, which covers the first three tabs.
     */
    private int[] iconArray = {R.string.icon_live, R.string.icon_events, R.string.icon_origami};

    private Context context;

    public MainActivityPagerAdapter(FragmentManager manager, Context context) {
        super(manager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (mFragmentList == null) {
            return null;
        } else if (position >= 0 && position < mFragmentList.size()) {
            return mFragmentList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return (mFragmentList == null) ? 0 : mFragmentList.size();
    }

    public void addFragment(Fragment fragment, String title) {
        // Fragments are added only with an Activity context, because the change notice is posted
        // to its UI thread; with any other context the call does nothing.
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        if (mFragmentList == null || mFragmentTitleList == null) {
            return;
        }
        // Both lists grow in the same call so titles stay aligned with their fragments.
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);

        ((Activity) context).runOnUiThread(() -> MainActivityPagerAdapter.this.notifyDataSetChanged());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (mFragmentTitleList == null) {
            return null;
        } else if (position >= 0 && position < mFragmentTitleList.size()) {
            return mFragmentTitleList.get(position);
        } else {
            return null;
        }
    }


    public View getTabView(int position) {
        // Inflated with no parent, so the root's layout params from the XML are not applied until
        // the view is placed in a tab.
        View v = LayoutInflater.from(context).inflate(R.layout.tab_custom_main, null);
        TextView tabIcon = v.findViewById(R.id.tab_icon);
        // position indexes iconArray directly, so a tab view can be built only for positions 0 to
        // 2.
        tabIcon.setText(context.getString(iconArray[position]));
        TextView tabInfo = v.findViewById(R.id.tab_title);
        tabInfo.setText(getPageTitle(position));
        return v;
    }
}
