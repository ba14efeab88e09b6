/*
 * Supplies one pager page per device type, where each type is a pair of a name string resource id
 * and a drawable resource id. Callers append types with addDeviceData, which posts a refresh to
 * the UI thread. getItem then turns each pair into a BleDeviceTypeFragment carrying the image, the
 * text and the shared selection listener, and getDeviceNameId reads a type's name id back by
 * position.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import com.elmevel.tendsecure.fragment.CameraSetupUI.BleDeviceTypeFragment;

import java.util.ArrayList;
import java.util.List;

public class BleDevicePagerAdaper extends FragmentPagerAdapter {
	private List<Pair<Integer, Integer>> mDeviceList;
	private OnSelectDeviceTypeListener onSelectDeviceTypeListener;
	private Context mContext;

	public BleDevicePagerAdaper(FragmentManager fm, Context context) {
		super(fm);
		this.mContext = context;
		this.mDeviceList = new ArrayList<>();
	}

	@Override
	public Fragment getItem(int position) {
		if(mDeviceList == null) {
			return null;
		} else if(position < 0 || position >= mDeviceList.size()) {
			return null;
		} else {
			Pair<Integer, Integer> data = mDeviceList.get(position);
			// A null pair gives no page.
			if(data == null) {
				return null;
			}

			int nameResourceId = data.first;
			int drawableResourceID = data.second;

			BleDeviceTypeFragment instance = new BleDeviceTypeFragment();
			instance.setImage(drawableResourceID);
			instance.setText(nameResourceId);
			instance.setOnSelectDeviceTypeListener(onSelectDeviceTypeListener);

			return instance;
		}
	}

	@Override
	public int getCount() {
		return mDeviceList == null ? 0 : mDeviceList.size();
	}

	/**
	 * Does nothing unless the context is an Activity, because the refresh is posted with
	 * runOnUiThread; pairs are not checked for duplicates, so adding the same pair twice gives two
	 * pages.
	 */
	public void addDeviceData(int nameResourceId, int drawableResourceId) {
		if(mContext == null || !(mContext instanceof Activity)) {
			return;
		}

		if(mDeviceList == null) {
			mDeviceList = new ArrayList<>();
		}

		Pair<Integer, Integer> data = Pair.create(nameResourceId, drawableResourceId);
		mDeviceList.add(data);

		((Activity) mContext).runOnUiThread(() -> BleDevicePagerAdaper.this.notifyDataSetChanged());
	}

	/**
	 * Any failure, such as a position outside the list, is logged and yields 0.
	 */
	public int getDeviceNameId(int position) {
		int nameResourceId = 0;

		try {
			Pair<Integer, Integer> data = mDeviceList.get(position);
			nameResourceId = data.first;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nameResourceId;
	}

	/**
	 * Sets the listener that is passed to each device type page and runs when a type is selected.
	 *
	 * @param onSelectDeviceTypeListener The listener to execute the callback method
	 */
	public void setOnSelectDeviceListener(OnSelectDeviceTypeListener onSelectDeviceTypeListener) {
		// Pages receive the listener only when getItem builds them, so set it before the pager
		// creates its pages.
		this.onSelectDeviceTypeListener = onSelectDeviceTypeListener;
	}

	public interface OnSelectDeviceTypeListener {
		/**
		 * Callback method for when a device type is selected.
		 *
		 * @param deviceTypeId The selected device type
		 */
		void onSelectDevice(int deviceTypeId);
	}
}
