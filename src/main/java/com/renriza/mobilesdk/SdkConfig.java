package com.renriza.mobilesdk;

import android.content.Context;

import com.renriza.im.ServerManager;

/**
 * Static configuration. Getters return null until prepareSdk succeeds.
 */
public class SdkConfig {

	private static String partnerId;
	private static String languageId;
	private static Context appContext;
	private static String accessPointHost = "10.68.68.22";
	
	public static class InvalidConfigException extends Exception {

		private static final long serialVersionUID = -4694259157256480032L;
		
		InvalidConfigException(String msg) {
			super(msg);
		}
		
		InvalidConfigException() {
			this("Acme Mobile SDK was not configured correctly.");
		}
	}
	
	/**
	 * Sets the partner and language IDs to be used by the SDK as well as the application
	 * context. 
	 * 
	 * @throws InvalidConfigException If any of the parameters are null, an exception is thrown
	 *                                to signal that the SDK didn't receive the input it needed
	 *                                to run correctly.  
	 * 
	 * @param appContext  The context whose application context is kept for use by the SDK. 
	 * @param partnerId   The ID of the partner.
	 * @param languageId  The symbolic name for the desired language. 
	 */
	public static void prepareSdk(Context appContext, String partnerId, String languageId) throws InvalidConfigException {
		
		// Any null rejects the whole call and keeps the previous values.
		if (appContext == null || partnerId == null || languageId == null) {
			throw new InvalidConfigException();
		}
		
		// Keeping the application context rather than the one passed avoids holding an Activity
		// past its lifetime.
		SdkConfig.appContext = appContext.getApplicationContext();
		SdkConfig.partnerId  = partnerId;
		SdkConfig.languageId = languageId;
	}
	
	/**
	 * Overrides the default base REST API URL for the SDK 
	 * 
	 * @param apiBaseUrl  The URL for the REST API 
	 */
	public static void setRestApiBaseUrl(String apiBaseUrl) {
		// Delegates to ApiUrls, which getRestApiBaseUrl reads back.
		ApiUrls.setDefaultRestApiUrl(apiBaseUrl);
	}
	
	public static void setApiHost(String host) {
		ServerManager.setApiHost(host);
	}
	
	public static void setWebsiteHost(String host) {
		ServerManager.setWebsiteHost(host);
	}
	
	/**
	 * Sets the address, host or host:port, at which a camera in access-point setup mode is reached.
	 */
	public static void setAccessPointHost(String host) {
		accessPointHost = host;
	}
	
	public static String getAccessPointHost() {
		return accessPointHost;
	}
	
	public static Context getAppContext() {
		return appContext;
	}
	
	public static String getPartnerId() {
		return partnerId;
	}
	
	public static String getLanguageId() {
		return languageId;
	}
	
	public static String getRestApiBaseUrl() {
		return ApiUrls.getRestApiUrl();
	}
	
}
