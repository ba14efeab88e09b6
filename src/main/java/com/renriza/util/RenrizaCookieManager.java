/*
 * Manages the WebView cookie store around the platform session. It turns cookies on, plants a
 * secure cookie carrying the ServerManager session id for one host, checks that the cookie is
 * present, and clears the store.
 */
package com.renriza.util;

import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.SdkConfig;

public class RenrizaCookieManager {
	
	@SuppressWarnings("deprecation")
	public static void enableCookieForWebView() {
		if (SdkConfig.getAppContext() == null) {
			return;
		}
		
		// Platform versions below API 21 need a CookieSyncManager to exist before CookieManager is
		// used.
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.createInstance(SdkConfig.getAppContext());
		}
		CookieManager.getInstance().setAcceptCookie(true);
	}
	
	public static void setSessionCookieForWebView() {
		setSessionCookieForWebView(null);
	}
	
	public static void setSessionCookieForWebView(String surl) {
		try {
			String renrizaSessionId = ServerManager.getSessionId();
			if (surl == null) {
				// With no URL given, the cookie goes to the host of the REST API base URL; only
				// the host is used, not the path.
				surl = ServerManager.getRestAPIBaseUrl();
			}
			Uri uri = Uri.parse(surl);
			String dns = uri.getHost();
			
			CookieManager.getInstance().setCookie(dns, "RenrizaSession=" + renrizaSessionId + "; domain=" + dns + "; version=1; path=\"/\"; secure");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static boolean isCookieEnabled(String url) {
		String cookieStr = CookieManager.getInstance().getCookie(url);
		String renrizaSessionId = ServerManager.getSessionId();
		if (renrizaSessionId == null || renrizaSessionId.length() == 0) {
			return false;
		}
		
		// This is a plain substring test: any cookie string for the URL that contains the session
		// id counts.
		return cookieStr != null && cookieStr.contains(renrizaSessionId);
	}
	
	public static void removeAllCookiesFromWebView() {
		try {
			// Removes every cookie in the WebView store, not only the session cookie.
			CookieManager.getInstance().removeAllCookie();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
