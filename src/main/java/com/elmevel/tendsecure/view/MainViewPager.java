package com.elmevel.tendsecure.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.adapter.CircularViewPagerAdapter;

import java.lang.reflect.Field;

/**
 * View pager whose swiping can be switched off (pages then change only through setCurrentItem)
 * and whose animated page changes can be given a fixed duration.
 */
public class MainViewPager extends ViewPager {

    /**
     * ViewPager's onPageChangeListener, plus a page selection that tells whether the playing video
     * has to be stopped.
     */
    public interface OnMainViewPageChangeListener extends ViewPager.OnPageChangeListener {
        void onPageSelected(int position, boolean isUserVideoStopNeeded);
    }

    private boolean mPagingEnabled = true;

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }

    /**
     * Every animated page change, by setCurrentItem(item, true) or by a fling, then takes
     * durationMs milliseconds.
     */
    public void setScrollDuration(int durationMs) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Interpolator interpolator = (Interpolator) interpolatorField.get(null);
            scrollerField.set(this, new FixedDurationScroller(getContext(), interpolator, durationMs));
        } catch (Exception e) {
            LogUtils.println("MainViewPager: cannot set scroll duration: " + e);
        }
    }

    /**
     * The page view of the current item, or null. Only pages of a CircularViewPagerAdapter can be
     * found: they carry CircularViewPagerAdapter.VIEW_TAG plus their alias as tag.
     */
    public View getCurrentView() {
        PagerAdapter adapter = getAdapter();
        if (!(adapter instanceof CircularViewPagerAdapter)) {
            return null;
        }

        String tag = CircularViewPagerAdapter.VIEW_TAG + ((CircularViewPagerAdapter) adapter).getItem(getCurrentItem());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (tag.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

    private static class FixedDurationScroller extends Scroller {
        private final int mDuration;

        FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            mDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}
