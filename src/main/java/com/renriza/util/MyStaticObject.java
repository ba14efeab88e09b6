/*
 * Holds process-wide state in static fields: request and screen codes, zoom steps and the derived
 * offset, and a map from redirect hosts back to original hosts. It also keeps a product table,
 * decoder frame-rate limits, and an app-foreground flag with a single listener. The lazily created
 * instance exposes the product table, which is itself static, so all callers share one map. Small
 * helpers parse IPv4 strings and delimited values, look up resource ids and keep a pending-events
 * count in the default shared preferences.
 */
package com.renriza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class MyStaticObject
{
	public static float offset;
	public static final int In_APP_BILLING_FLOW = 10341;
	public boolean m_isMine=true;
	public static final int SHOW_VIDEO_ACTIVITY = 1;
	public static final int SHOW_CAMERAPREVIEW_ACTIVITY = 2;
	public static final int UPGRADE_FIRMWARE_ACTIVITY = 3;
	public static final int In_APP_BILLING_ACTIVITY = 4;
	public static final int RESEND_IN_APP_PURCHASE_TO_SERVER = 5;
	
	/**
	 * Hashtable rejects null keys and values, so passing null to mapRedirectHostToOriginal or
	 * getOriginalHost throws NullPointerException.
	 */
	private final static Hashtable<String, String> redirectHosts = new Hashtable<String, String>();
	private static Hashtable<String, ArrayList<String>> validProducts = new Hashtable<String, ArrayList<String>>();

	public static void mapRedirectHostToOriginal(String redirect, String original) {
		redirectHosts.put(redirect, original);
	}

	/**
	 * Follows the redirect chain (at most 10 steps) back to the original host.
	 */
	public static String getOriginalHost(String host) {
		// Trace with c mapped to b and b mapped to a: the first lookup gives b, the loop finds a,
		// a has no entry, and a is returned. A host with no entry returns null. A cycle ends on
		// whichever host the loop cap reaches.
		String originalHost = redirectHosts.get(host);
		for (int i = 0; i < 10 && (originalHost != null); i++) {
			String newHost = redirectHosts.get(originalHost);
			if (newHost == null) {
				return originalHost;
			} else {
				originalHost = newHost;
			}
		}
		
		return originalHost;
	}
	
	public static int ACT_MAIN = 0;
	public static int ACT_TAB = 1;
	public static int ACT_LIST = 2;
	public static int ACT_VIDEO = 3;
	public static int ACT_MOTION = 4;
	public static int ACT_MOTION_PERCAM = 5;
	public static int ACT_MOTION_GALLERY = 6;
	public static int ACT_SETTING = 7;
	public static int ACT_BUYCAM = 8;
	public static int ACT_CLOUDDVR = 9;
	public static int ACT_CAMERA = 10;
	public static int ACT_SETUP_APCAM = 11;
	public static int ACT_TOTAL = 12;
	public static float[] zoomRate = {1f, 1.2f, 1.4f, 1.6f, 1.8f, 2f};
	public static int zoomRateIndex = 0;
	
	private static boolean reloadEventsFragment = false;
	
	private static MyStaticObject instance = null;
	private MyStaticObject(){}
 
	public static MyStaticObject getInstance(){
		if (instance == null) {
			instance = new MyStaticObject();
		}
		return instance;
	}

	public static void setNeedToReloadEventsFragment(boolean need) {
		reloadEventsFragment = need;
	}
	
	public static boolean needToReloadEventsFragment() {
		return reloadEventsFragment;
	}
	
	public Hashtable<String, ArrayList<String>> getValidProductList() {
		return validProducts;
	}
	
	public void addValidProduct(String key, ArrayList<String> mac_suffix) {
		validProducts.put(key, mac_suffix);
	}
	
	public void removeValidProduct(String key) {
		validProducts.remove(key);
	}
	
	public static void setZoomRateIndex(int index) {
		zoomRateIndex = index;
	}
	
	public static int getZoomRateIndex() {
		return zoomRateIndex;
	}
	
	public static float getOffset() {
		// Trace: index 5 gives zoom 2, so (1 - 0.5) / 2 = 0.25, while index 0 gives 0. The index
		// is not range-checked, so only 0 to 5 are valid.
		offset = (1 - 1f/zoomRate[getZoomRateIndex()])/2;
		return offset;
	}
	
	public static byte[] getIpInByteArray(String ip) {
		byte[] ip_array = new byte[4];
		// ip must be non-null, because split runs outside the try. split drops trailing empty
		// tokens, so "1.2.3." yields three tokens and returns null.
		String[] tokens = ip.split("\\.");

		if (tokens.length != 4) {
			return null;
		}
		int index = 0;
		try {
			while(index < 4) {
				int tmp_ip = Integer.parseInt(tokens[index]);
				if (tmp_ip < 0 || tmp_ip > 255) {
					return null;
				}
				// Values from 128 to 255 are moved into the signed byte range; for example, 192
				// becomes -64, the same bits a plain cast gives.
				if (tmp_ip >= 128) {
					tmp_ip -= 256;
				}
				ip_array[index] = (byte)tmp_ip;

				index++;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		
		return ip_array;
	}
	
	private static int max1080pFps = 0;
	private static int max720pFps = 0;
	private static int maxVgaFps = 0;
	public static void setMaxDecodeFPS(int max1080, int max720, int maxvga) {
		max1080pFps = max1080;
		max720pFps = max720;
		maxVgaFps = maxvga;
	}
	public static int getMax1080PFPS() {
		return max1080pFps;
	}
	public static int getMax720PFPS() {
		return max720pFps;
	}
	public static int getMaxVGAFPS() {
		return maxVgaFps;
	}
	
	/**
	 * Returns the trimmed text between the first prefix and the next suffix after it, or
	 * everything after the prefix when no suffix follows. For prefix "id=", suffix ";" and content
	 * "a id=42;b", start is 2, the search resumes at 5, finds ';' at 7 and returns "42". A blank
	 * result, a missing prefix or any exception gives null.
	 */
	public static String getValueStr(String prefix, String content, String suffix) {
		String result = null;
		
		try {
			int start, end;
			start = content.indexOf(prefix);
			end = -1;
			
			if (start >= 0) {
				end = content.indexOf(suffix, start + prefix.length());
				
				if (end >= 0) {
					result = content.substring(start + prefix.length(), end);
				} else {
					result = content.substring(start + prefix.length());
				}
				
				if (result != null && result.trim().length() > 0) {
					return result.trim();
				}
			}
		} catch (Exception e) {
			
		}
		
		return null;
	}
	
	private static AppInForegroundChangeListener appInForegroundListener = null;
	private static boolean appInForeground = false;
	public interface AppInForegroundChangeListener {
		public void onAppInForegroundChanged(boolean isInForeground);
	}
	
	public static void setAppInForegroundChangeListener(AppInForegroundChangeListener listener) {
		appInForegroundListener = listener;
	}
	
	public static boolean isAppInForeground() {
		return appInForeground;
	}
	
	/**
	 * The listener runs synchronously on every call, even when the value is unchanged. A new
	 * listener replaces the old one, and null stops notifications.
	 */
	public static void setAppInForeground(boolean isInForeground) {
		appInForeground = isInForeground;
		if (appInForegroundListener != null) {
			appInForegroundListener.onAppInForegroundChanged(isInForeground);
		}
	}
	
	public static int getResourceId(Context context, String name, String defType)  {
		if (context == null) {
			return 0;
		}
		// getIdentifier returns 0 when no resource matches, so 0 means not found here as well as
		// for a null context.
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}
	
	public static int getPendingEventsCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("PendingEventsCount", 0);
	}
	
	public static void setPendingEventsCount(Context context, int count) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("PendingEventsCount", count);
		// commit writes synchronously before returning.
		editor.commit();
	}
}
