/*
 * Shows scanned wireless networks as list rows with the network name, a lock icon for secured
 * networks and a signal-strength icon. getView reuses a recycled row when given one and fills it
 * from the model at that position. A missing model, or a view the layout lacks, leaves that part
 * of the row untouched.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.WirelessNetworkModel;

import java.util.ArrayList;

public class WirelessNetworkAdapter extends BaseAdapter {
	private ArrayList<WirelessNetworkModel> mItems;
	private Context mContext;

	public WirelessNetworkAdapter(Context context, ArrayList<WirelessNetworkModel> items) {
		mItems = items;
		mContext = context;
	}

	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	public Object getItem(int position) {
		if (mItems == null) {
			return null;
		}
		if ((position < 0) || (position >= mItems.size())) {
			return null;
		}
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final WirelessNetworkModel rowItem;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null root, the inflated row gets no layout params derived from the list.
			view = inflater.inflate(R.layout.cam_setup_wireless_network_list_row, null);
		}

		Object object = getItem(position);
		// Out-of-range positions give null, which leaves a recycled row's old content in place.
		if ((object == null) || !(object instanceof WirelessNetworkModel)) {
			rowItem = null;
		} else {
			rowItem = (WirelessNetworkModel) object;
		}
		if (rowItem != null) {
			TextView networkName = (TextView) view.findViewById(R.id.onboard_wireless_network_name);
			ImageView secureIcon = (ImageView) view.findViewById(R.id.onboard_wireless_secure_icon);
			ImageView strengthIcon = (ImageView) view.findViewById(R.id.onboard_wireless_signal_strength_icon);

			if (networkName != null) {
				networkName.setText(rowItem.getNetworkSsid());
			}
			if (secureIcon != null) {
				if (rowItem.isSecure()) {
					secureIcon.setVisibility(View.VISIBLE);

				} else {
					// INVISIBLE rather than GONE keeps the icon's space, so names line up across
					// rows.
					secureIcon.setVisibility(View.INVISIBLE);
				}
			}
			if (strengthIcon != null) {
				// Strength runs from 1 to 5 and maps to icons in 20% steps, so 3 shows the 60 icon
				// and 5 the 100 icon. Any other value sets no image, and a recycled row keeps its
				// previous icon.
				switch (rowItem.getSignalStrength()) {
					case 5:
						strengthIcon.setImageResource(R.drawable.wireless_icon_100);
						break;

					case 4:
						strengthIcon.setImageResource(R.drawable.wireless_icon_80);
						break;

					case 3:
						strengthIcon.setImageResource(R.drawable.wireless_icon_60);
						break;

					case 2:
						strengthIcon.setImageResource(R.drawable.wireless_icon_40);
						break;

					case 1:
						strengthIcon.setImageResource(R.drawable.wireless_icon_20);
						break;
				}
			}
		}

		return view;
	}
}
