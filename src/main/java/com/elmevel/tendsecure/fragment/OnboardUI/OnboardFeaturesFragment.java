/*
 * Shows the onboarding feature carousel and sends the user to the account screen or a web page.
 * onCreateView inflates the layout, and initViews wires both buttons and the skip text to this
 * fragment's onClick, fills the bullet array and attaches the pager adapter with this fragment as
 * page-change listener. Each page selection repaints the bullets and, on the last page, swaps the
 * skip text for the button container. Sign-up and skip both end in performSkip, which differ only
 * in the initial page passed to AccountActivity.
 */
package com.elmevel.tendsecure.fragment.OnboardUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AccountActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.OnboardFeaturesPageAdapter;
import com.elmevel.tendsecure.model.OnboardFeaturePagesEnum;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

public class OnboardFeaturesFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    //  region Members
    private ImageView[] mBullet = new ImageView[OnboardFeaturePagesEnum.values().length];
    private TextView mSkipTextView;
    private LinearLayout buttonLayoutContainer;
    //  endregion

    //  region Override Section
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboard_features, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        Button mGetStartedButton = view.findViewById(R.id.get_started_button);
        Button mBuyDeviceButton = view.findViewById(R.id.buy_device_button);
        mBuyDeviceButton.setOnClickListener(this);
        mGetStartedButton.setOnClickListener(this);

        mBullet[0] = view.findViewById(R.id.onboard_feature_bullet_1);
        mBullet[1] = view.findViewById(R.id.onboard_feature_bullet_2);
        mBullet[2] = view.findViewById(R.id.onboard_feature_bullet_3);
        mBullet[3] = view.findViewById(R.id.onboard_feature_bullet_4);
        // Darkens the first bullet up front so the indicator matches the pager's opening page 0
        // before any onPageSelected call.
        mBullet[0].setImageResource(R.drawable.page_indicator_black_bullet);
        buttonLayoutContainer = view.findViewById(R.id.buttons_container);
        mSkipTextView = view.findViewById(R.id.skip_text_view);
        mSkipTextView.setOnClickListener(this);

        ViewPager onboardFeatureViewPager = view.findViewById(R.id.onboard_feature_viewpager);
        setViewPagerAdapter(onboardFeatureViewPager);
    }

    public void setViewPagerAdapter(ViewPager viewPager) {
        OnboardFeaturesPageAdapter fragmentAdapter = new OnboardFeaturesPageAdapter(getActivity(), this);
        viewPager.setAdapter(fragmentAdapter);
        // Registering this fragment is what drives the bullet repaint and button swap in
        // onPageSelected.
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        // Get Started opens AccountActivity at page 0 and the skip text at page 1; clicks from any
        // other id do nothing.
        switch (view.getId()) {
            case R.id.get_started_button:
                goToSignUpPage();
                break;
            case R.id.buy_device_button:
                goToTendWebPage();
                break;
            case R.id.skip_text_view:
                performSkip(1);
                break;
        }
    }

    /**
     * Clears the first-use flag so onboarding is not shown again. Opens AccountActivity with
     * "initialPage" set to the given page inside a nested bundle under the "bundle" extra. Finishes the host so
     * Back does not return to onboarding.
     */
    public void performSkip(int loginOrSignUpPage) {
        SharedPrefsHelper.setFirstUseFlag(getActivity(), false);
        Bundle bundle = new Bundle();
        bundle.putInt("initialPage", loginOrSignUpPage);
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        // The page travels inside a nested Bundle, so AccountActivity must read "initialPage" from
        // the "bundle" extra, not from the intent directly.
        intent.putExtra("bundle", bundle);
        startActivity(intent);
        getActivity().finish();
    }

    public void goToTendWebPage() {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // WebViewActivity reads the integer under "bundleKey"; this screen always sends 0 and does
        // not finish itself, so Back returns here.
        intent.putExtra("bundleKey", 0);
        startActivity(intent);
    }

    public void goToSignUpPage() {
        // Same flow as skip, including clearing the first-use flag and finishing the host, but
        // opens page 0 instead of 1.
        performSkip(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Resets every bullet to light before darkening the selected one, so exactly one is dark;
        // moving from page 1 to page 2 lights bullet 1 and darkens bullet 2.
        for (int i = 0; i < OnboardFeaturePagesEnum.values().length; i++) {
            mBullet[i].setImageResource(R.drawable.page_indicator_light_bullet);
        }

        mBullet[position].setImageResource(R.drawable.page_indicator_black_bullet);
        handleButtonsVisibility(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    //  endregion

    //  region Private Section
    private void handleButtonsVisibility(int position) {
        // With the four pages initViews wires, position 3 shows the buttons and positions 0 to 2
        // show the skip text.
        if (position == OnboardFeaturePagesEnum.values().length - 1) {
            setButtonVisible(true);
        } else {
            setButtonVisible(false);
        }
    }
    //  endregion

    //  region Public Section
    public void setButtonVisible(boolean isVisible) {
        // Keeps the two controls mutually exclusive: exactly one of the button container and the
        // skip text is visible after each call.
        if (isVisible) {
            buttonLayoutContainer.setVisibility(View.VISIBLE);
            mSkipTextView.setVisibility(View.GONE);
        } else {
            mSkipTextView.setVisibility(View.VISIBLE);
            buttonLayoutContainer.setVisibility(View.GONE);
        }
    }
    //  endregion
}
