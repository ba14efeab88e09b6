/*
 * Backs a list of Wi-Fi networks reported during camera setup, with one row per network showing
 * its SSID, a lock icon when secured and a signal-strength icon. setVisibleWifiList filters the
 * incoming list, appends what is left and posts a refresh to the UI thread, and clearItems empties
 * the list the same way. getView fills either a recycled row or a newly inflated one.
 */
package com.elmevel.tendsecure.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceSetupVisibleWifi;
import com.elmevel.tendsecure.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BleWirelessNetworkAdapter extends BaseAdapter {
	private List<DeviceSetupVisibleWifi> mItems;
	private Context mContext;

	public BleWirelessNetworkAdapter(Context context) {
		this.mContext = context;
		this.mItems = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public DeviceSetupVisibleWifi getItem(int position) {
		if(mItems == null) {
			return null;
		} else if(position < 0 || position >= mItems.size()) {
			return null;
		} else {
			return mItems.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.cam_setup_wireless_network_list_row, null);
		}

        Object object = getItem(position);
        DeviceSetupVisibleWifi deviceItem = null;
        if(object != null && object instanceof DeviceSetupVisibleWifi) {
            deviceItem = (DeviceSetupVisibleWifi)object;
        }

		if(deviceItem != null) {
			TextView ssidTextView = (TextView) view.findViewById(R.id.onboard_wireless_network_name);
			ssidTextView.setText(deviceItem.getSsid());

			ImageView secureIconImageView = (ImageView) view.findViewById(R.id.onboard_wireless_secure_icon);
			// INVISIBLE rather than GONE keeps the icon's space, so names line up whether or not a
			// network is secured.
			int visibility = deviceItem.getSecure() ? View.VISIBLE : View.INVISIBLE;
			secureIconImageView.setVisibility(visibility);

			int strengthImgResource = getSignalStrengthImgResource(deviceItem.getStrength());
			ImageView strengthIconImageView = (ImageView) view.findViewById(R.id.onboard_wireless_signal_strength_icon);
			strengthIconImageView.setImageResource(strengthImgResource);
		}

		return view;
	}

	/**
	 *
	 * @param signalStrength Signal strength of the SSID
	 * @return The icon image id for the strength of the SSID, or 0 if none matches.
	 */
	private int getSignalStrengthImgResource(int signalStrength) {
		// The strength is bucketed by integer division by 20: 47 gives 2 and wireless_icon_40, and
		// 100 to 119 give 5, while values below 20 or from 120 up match no case and return 0.
		int imgResource = 0;
		int cat = signalStrength / 20;

		switch(cat) {
			case 1:
				imgResource = R.drawable.wireless_icon_20;
				break;
			case 2:
				imgResource = R.drawable.wireless_icon_40;
				break;
			case 3:
				imgResource = R.drawable.wireless_icon_60;
				break;
			case 4:
				imgResource = R.drawable.wireless_icon_80;
				break;
			case 5:
				imgResource = R.drawable.wireless_icon_100;
				break;
		}

		return imgResource;
	}

	/**
	 * Returns without change unless the context is an Activity; new networks are appended after
	 * those already shown, so call clearItems first to replace the list.
	 */
	public void setVisibleWifiList(List<DeviceSetupVisibleWifi> availableWlanNetworks) {
		if(mContext == null || !(mContext instanceof Activity)) {
			return;
		}

		List<DeviceSetupVisibleWifi> filteredList = getFilteredVisibleWifiList(availableWlanNetworks);
		// An empty or fully filtered result leaves the list and the display unchanged.
		if(filteredList == null || filteredList.isEmpty()) {
			return;
		}

		mItems.addAll(filteredList);
		((Activity) mContext).runOnUiThread(() -> BleWirelessNetworkAdapter.this.notifyDataSetChanged());
	}

	/**
	 * Removes networks with an empty SSID and networks of Tend products
	 *
	 * @param availableWlanNetworks List of available WLAN networks
	 * @return The same list after filtering
	 */
	private List<DeviceSetupVisibleWifi> getFilteredVisibleWifiList(List<DeviceSetupVisibleWifi> availableWlanNetworks) {
		// Removes entries from the caller's list in place through the iterator, so the list passed
		// in is altered and is also the one returned.
		Iterator<DeviceSetupVisibleWifi> iterator = availableWlanNetworks.iterator();

		while (iterator.hasNext()) {
			DeviceSetupVisibleWifi wifi = iterator.next();
			if(wifi.getSsid().isEmpty() || isTendProductSsid(wifi)) {
				iterator.remove();
			}
		}

		return availableWlanNetworks;
	}

	private static boolean isTendProductSsid(DeviceSetupVisibleWifi wifi) {
		if(wifi == null) {
			return false;
		} else {
			String ssidName = wifi.getSsid();

			if(ssidName == null || ssidName.isEmpty()) {
				return false;
			}

			// Matching is a case-insensitive prefix test, so an SSID such as "stuartcam-01"
			// matches STUART's "StuartCam".
			for(TendProductName tendProductName: TendProductName.values()) {
				String productName = tendProductName.getValue();
				productName = productName.toLowerCase();
				ssidName = ssidName.toLowerCase();

				if(ssidName.startsWith(productName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Clears all items in the list
	 */
	public void clearItems() {
		// Recreates the list when it is null, so later addAll calls have a target.
		if(mItems != null) {
			mItems.clear();
		} else {
			mItems = new ArrayList<>();
		}

		((Activity) mContext).runOnUiThread(() -> BleWirelessNetworkAdapter.this.notifyDataSetChanged());
	}

	/**
	 * Provides identifiers for attributes used to identify a Tend product. Use the identifiers to compare with the value provided by getSsid().
	 */
	private enum TendProductName {
        /**
         * Each value is a prefix compared against SSIDs, ignoring case.
         */
        STUART("StuartCam"),
		LYNX_INDOOR("LynxIndoor"),
        LYNX_SOLAR("LynxSolar"),
		LYNX_PRO("LynxPro")
        ;

        private String value;
		
		private TendProductName(String value) {
			this.value = value;
		}
		
		String getValue() {
			return this.value;
		}
    }

}
