/*
 * Finds the device's position synchronously and turns it into a country code. getDeviceLocation
 * prefers the network provider over GPS and returns the last known fix when there is one.
 * Otherwise it requests updates on the main looper and blocks on a latch. Either the listener, on
 * the first fix, or a five-second timer releases that latch. Both stop updates and release the
 * wait through the shared fields, and getDeviceCountryCode reverse-geocodes the result.
 */
package com.renriza.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class DeviceLocationManager {

	private Location lastLocation = null;
	private LocationManager locationManager;
	private Timer timer;
	private CountDownLatch latch;
	/**
	 * Stores the fix in lastLocation before counting down, so the waiting caller sees it once
	 * await returns. It also deregisters itself, so at most one update is used.
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (timer != null) {
				timer.cancel();
			}

			lastLocation = location;
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}

			if (latch != null) {
				latch.countDown();
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public Location getDeviceLocation() {
		try {
			if (SdkConfig.getAppContext() == null) {
				return null;
			}
			locationManager = (LocationManager)SdkConfig.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	
			String locationProvider = null;
	
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationProvider = LocationManager.NETWORK_PROVIDER;
			} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationProvider = LocationManager.GPS_PROVIDER;
			} else {
				return null;
			}
			
			LogUtils.println("===== the location provider: " + locationProvider);
			
			Location locationResult = locationManager.getLastKnownLocation(locationProvider);
			if (locationResult != null) {
				return locationResult;
			}
			
			// Updates arrive on the main looper. If this method runs on the main thread, the
			// blocked thread is the one that would run onLocationChanged, and only the timer can
			// release the latch.
			Looper myLooper = Looper.getMainLooper();
			latch = new CountDownLatch(1);
			// The minimum interval 10 * 1000 * 1000 is 10,000,000 ms and the minimum distance
			// 10000 * 1000 is 10,000,000 m. Since the listener removes itself after the first fix,
			// only that first update matters.
			locationManager.requestLocationUpdates(locationProvider, 10 * 1000 * 1000, 10000 * 1000, locationListener, myLooper);
			// Give up waiting for a location update after 5 seconds
			TimerTask myTimerTask = new TimerTask() {
				public void run() {
					if (timer != null) {
						timer.cancel();
					}
					if (locationManager != null) {
						locationManager.removeUpdates(locationListener);
					}
					if (latch != null) {
						latch.countDown();
					}
				}
			};
			timer = new Timer();
			timer.schedule(myTimerTask, 5000);
	
			try {
				// Interruption is swallowed, and lastLocation is never reset. A timeout or
				// interrupt therefore returns a fix from an earlier call on this instance, or null
				// if there was none.
				latch.await();
			} catch (InterruptedException ex) {
	
			}
	
			return lastLocation;
		} catch(NullPointerException ex) {
			return null;
		}
	}

	public String getDeviceCountryCode(Location location) {
		if (location == null || SdkConfig.getAppContext() == null) {
			return null;
		}
		
		Geocoder geo = new Geocoder(SdkConfig.getAppContext(), Locale.getDefault());
		try {
			double curLatitude = location.getLatitude();
			double curLongitude = location.getLongitude();
			LogUtils.println("====== curLatitude=" + curLatitude + "; curLongitude" + curLongitude);
			List <Address> addresses;
			// Asks the platform Geocoder for at most one address. An empty list, or any exception
			// such as an unavailable geocoding service, gives null.
			addresses = geo.getFromLocation(curLatitude, curLongitude, 1);

			if (addresses == null || addresses.size() == 0) {
				return null;
			} else {
				return addresses.get(0).getCountryCode();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public String getDeviceCountryCode() {
		return getDeviceCountryCode(getDeviceLocation());
	}
}
