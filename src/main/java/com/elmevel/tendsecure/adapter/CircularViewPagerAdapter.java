/*
 * Supplies ViewPager pages, one per device alias, and uses a sorted alias list as the page order.
 * instantiateItem looks up the Device for the alias at a position through DevicesManager and
 * stores it in mDevice. It then inflates the live video layout and shows either an offline panel
 * or a play icon, based on that device's state. Each page view is tagged with its alias, so
 * getItemPosition can find the page's new index after the list changes. updateDeviceAlias and
 * removeDevice change the list and then call notifyDataSetChanged on the UI thread; the settings
 * icon on every page posts a MACameraSettingsEvent.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicePower;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.events.main.MACameraSettingsEvent;
import com.elmevel.tendsecure.util.DeviceComparator;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.view.VideoPlayerGLSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CircularViewPagerAdapter extends PagerAdapter implements View.OnClickListener {

    public static final String VIEW_TAG = "";
    /**
     * Alias order is page order. The list is sorted with comparator in the constructor and in each
     * updateDeviceAlias.
     */
    private List<String> mDeviceAliasList = new ArrayList<>();
    private Context mContext;
    /**
     * Device for the page being built. initDevice sets it and initViews reads it, so it only has
     * meaning during a single instantiateItem call.
     */
    private Device mDevice;
    private final DeviceComparator comparator = new DeviceComparator();

    public CircularViewPagerAdapter(Context c, List<String> items) {
        this.mContext = c;
        if(mDeviceAliasList != null){
            mDeviceAliasList.clear();
        }else{
            mDeviceAliasList = new ArrayList<>();
        }
        if(items != null && !items.isEmpty()){
            mDeviceAliasList.addAll(items);
        }

        // Sorted once here. A null or empty input gives zero pages.
        Collections.sort(mDeviceAliasList, comparator);
    }

    public void updateDeviceAlias(List<String> items){
        if(this.mContext != null && this.mContext instanceof Activity) {
            // The list is copied before posting, so changes the caller makes later can't reach the
            // adapter before the UI thread runs the update. When mContext is not an Activity, the
            // call does nothing.
            final List<String> newItems = items == null ? null : new ArrayList<>(items);
            ((Activity) mContext).runOnUiThread(()->{
                if (mDeviceAliasList != null) {
                    mDeviceAliasList.clear();
                } else {
                    mDeviceAliasList = new ArrayList<>();
                }
                if (newItems != null && !newItems.isEmpty()) {
                    mDeviceAliasList.addAll(newItems);
                    Collections.sort(mDeviceAliasList, comparator);
                }
                // Makes the pager call getItemPosition for each existing page, which moves each
                // page to its new index or destroys it.
                notifyDataSetChanged();
            });
        }
    }

    /**
     * Removes the given device alias and returns its former index, or -1 if it was not removed.
     */
    public int removeDevice(String deviceAlias){
        int index = -1;
        if(this.mContext != null && this.mContext instanceof Activity) {
            // The list shrinks at once on the calling thread, and only the notify is posted to the
            // UI thread. Taking out one alias keeps the rest in sorted order, so no re-sort
            // follows.
            index = mDeviceAliasList.indexOf(deviceAlias);
            if(index == -1){
                return index;
            }
            mDeviceAliasList.remove(index);
            ((Activity) mContext).runOnUiThread(()->{ notifyDataSetChanged(); });
        }
        return index;
    }

    public String getItem(int position) {
        if (mDeviceAliasList != null && !mDeviceAliasList.isEmpty()) {
            // Out-of-range positions are clamped rather than rejected. With three aliases,
            // position 5 returns index 2 and position -1 returns index 0.
            if (position < 0) {
                position = 0;
            } else if (position >= mDeviceAliasList.size()) {
                position = mDeviceAliasList.size() - 1;
            }
            return mDeviceAliasList.get(position);
        } else {
            return null;
        }
    }

    public int indexOfDeviceAlias(String alias){
        if(mDeviceAliasList == null){
            return POSITION_NONE;
        }
        // An absent alias returns POSITION_NONE, the same marker getItemPosition uses, so callers
        // must compare against that value.
        if(mDeviceAliasList.contains(alias)){
            return mDeviceAliasList.indexOf(alias);
        }
        return POSITION_NONE;
    }

    @Override
    public int getItemPosition(Object object) {
        if(mDeviceAliasList == null){
            return POSITION_NONE;
        }
        // The tag set in instantiateItem holds VIEW_TAG followed by the alias, and it is matched
        // against the alias list as stored.
        String key = (String) ((View)object).getTag();
        LogUtils.println("----- getItemPosition for " + object + "; tag=" +
                        "" + key + "; position=" + mDeviceAliasList.indexOf(key));
        // A found alias returns its current index, so the pager keeps the page and moves it. A
        // missing alias returns POSITION_NONE, which makes the pager destroy the page.
        if(mDeviceAliasList.contains(key)){
            return mDeviceAliasList.indexOf(key);
        }
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mDeviceAliasList == null ? 0 : mDeviceAliasList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page key is the inflated view itself, because instantiateItem returns the view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LogUtils.println("----- instantiateItem: position=" + position +"; tag=" + getItem(position));
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_live_video, container, false);
        // initDevice must run before initViews, because initViews reads the mDevice that
        // initDevice sets.
        initDevice(position);
        initViews(view);
        // This tag is what lets getItemPosition map the view back to its alias after the list
        // changes.
        view.setTag(VIEW_TAG + getItem(position));
        container.addView(view);

        return view;
    }

    private void initDevice(int position) {
        this.mDevice = DevicesManager.getInstance().getDeviceByAlias(getItem(position));
    }

    private void initViews(View view) {
        VideoPlayerGLSurface surface = (VideoPlayerGLSurface) view.findViewById(R.id.glSurfaceView);
        TextView cameraName = (TextView) view.findViewById(R.id.camera_display_name);
        LinearLayout offlineIconLayout  = (LinearLayout) view.findViewById(R.id.offline_icon_layout);
        LinearLayout playIconLayout  = (LinearLayout) view.findViewById(R.id.play_icon_layout);
        TextView cameraViewIcon = (TextView) view.findViewById(R.id.camera_setting_view);
        cameraViewIcon.setOnClickListener(this);

        View progressLayout = view.findViewById(R.id.orgami_progress_layout);

        // If no device is found for the alias, the layout stays as inflated and the camera name is
        // left unset.
        if(mDevice != null) {
            cameraName.setText(mDevice.getSettings().getDisplayName());
            if(!Utils.isDeviceOnline(mDevice)){
                //If offline, show the OFFLINE icon.
                surface.setVisibility(View.INVISIBLE);
                progressLayout.setVisibility(View.INVISIBLE);
                playIconLayout.setVisibility(View.INVISIBLE);
                offlineIconLayout.setVisibility(View.VISIBLE);
                // Only the two handled shutdown reasons replace the offline texts and hide the
                // tooltip. Any other reason, or no power status, keeps the layout's default texts.
                if(this.mDevice.getStatus().getPower() != null && this.mDevice.getStatus().getPower().getShutdownReason() != null) {
                    TextView titleText = (TextView) offlineIconLayout.findViewById(R.id.offline_icon_desc_title);
                    TextView bodyText = (TextView) offlineIconLayout.findViewById(R.id.offline_icon_desc_body);
                    TextView tooltip = (TextView) offlineIconLayout.findViewById(R.id.offline_icon_tooltip_button);

                    DevicePower.ShutdownReason reason = this.mDevice.getStatus().getPower().getShutdownReason();
                    if (reason == DevicePower.ShutdownReason.BATTERY_OVERHEAT) {
                        titleText.setText(R.string.offline_icon_desc_cam_hot_title);
                        bodyText.setText(R.string.offline_icon_desc_cam_hot_body);
                        tooltip.setVisibility(View.GONE);
                    } else if (reason == DevicePower.ShutdownReason.BATTERY_LOW) {
                        titleText.setText(R.string.offline_icon_desc_batt_low_title);
                        bodyText.setText(R.string.offline_icon_desc_batt_low_body);
                        tooltip.setVisibility(View.GONE);
                    }
                }
            }else{
                //If online, show the PLAY icon
                offlineIconLayout.setVisibility(View.INVISIBLE);
                progressLayout.setVisibility(View.INVISIBLE);
                playIconLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        LogUtils.println("----- destroyItem: position=" + position +"; object=" + object + "; tag=" + ((View) object).getTag());
        ((Activity)mContext).runOnUiThread(()->{
            container.removeView((View) object);
        });
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if(viewId == R.id.camera_setting_view) {
            // Every page shares this listener, and the event is built with no arguments, so it
            // does not say which page was tapped.
            EventBus.getDefault().post(new MACameraSettingsEvent());
        }
    }
}
