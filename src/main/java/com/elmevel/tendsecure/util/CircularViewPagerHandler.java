package com.elmevel.tendsecure.util;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.elmevel.tendsecure.view.MainViewPager;

/**
 * Makes swiping circular: dragging past the last page jumps to the first one and dragging before
 * the first page jumps to the last one. Every page change event is passed on to the listener.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

    private final MainViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPosition;
    private int mScrollState;

    public CircularViewPagerHandler(Context context, MainViewPager viewPager) {
        this.mViewPager = viewPager;
        this.mCurrentPosition = viewPager.getCurrentItem();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A drag that ends without settling did not move the pager: it was pulled past an end.
        if (state == ViewPager.SCROLL_STATE_IDLE && mScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            jumpToOtherEnd();
        }
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private void jumpToOtherEnd() {
        if (mViewPager.getAdapter() == null) {
            return;
        }
        int lastPosition = mViewPager.getAdapter().getCount() - 1;
        if (lastPosition <= 0) {
            return;
        }
        if (mCurrentPosition == 0) {
            mViewPager.setCurrentItem(lastPosition, false);
        } else if (mCurrentPosition == lastPosition) {
            mViewPager.setCurrentItem(0, false);
        }
    }
}
