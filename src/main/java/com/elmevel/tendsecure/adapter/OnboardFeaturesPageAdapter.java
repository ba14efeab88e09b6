/*
 * Supplies the onboarding pager's pages, one per constant of the feature page enum. The first page
 * is a welcome layout, and each later page shows the text and image of the enum constant at its
 * position. Each page view is itself the key object the pager tracks: it is added to the container
 * in instantiateItem and removed in destroyItem.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.OnboardUI.OnboardFeaturesFragment;
import com.elmevel.tendsecure.model.OnboardFeaturePagesEnum;

public class OnboardFeaturesPageAdapter extends PagerAdapter {
    private Context mContext;
    private OnboardFeaturesFragment mOnboardFeaturesFragment;

    public OnboardFeaturesPageAdapter(Context context, OnboardFeaturesFragment onboardFeaturesFragment) {
        this.mContext = context;
        this.mOnboardFeaturesFragment = onboardFeaturesFragment;
    }

    @Override
    public int getCount() {
        return OnboardFeaturePagesEnum.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // Position 0 ignores its enum constant's text and image.
        if (position == 0) {
            view = View.inflate(mContext, R.layout.fragment_onboard_welcome, null);
        } else {
            view = View.inflate(mContext, R.layout.view_onboard_feature_page, null);
            TextView title = (TextView) view.findViewById(R.id.onboard_feature_page_text);
            ImageView liveVideoImage = (ImageView) view.findViewById(R.id.onboard_feature_page_image);
            title.setText(mContext.getString(OnboardFeaturePagesEnum.values()[position].getTextId()));
            liveVideoImage.setBackgroundResource(OnboardFeaturePagesEnum.values()[position].getImageId());

        }
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
