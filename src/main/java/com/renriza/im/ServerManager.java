/*
 * Holds server endpoint settings in one shared instance that every static method reads and writes.
 * parseServerProperties copies each recognized key present in a Properties object into its field.
 * It sends apiHost and websiteHost through setters that add or keep a URL scheme, and leaves
 * fields for absent keys untouched. Most getters return stored values verbatim, while getApiHost
 * and getWebsiteHost fall back through other fields when theirs is null or empty. reset discards
 * every value by swapping in a fresh instance with the field defaults.
 */
package com.renriza.im;

import com.renriza.mobilesdk.LogUtils;

import java.util.Properties;
import java.util.StringTokenizer;

public class ServerManager {

	public static String DEFAULT_API_HOSTNAME = "web.service-us.example";
	public static String DEFAULT_LOGIN_HOSTNAME = "server.service-us.example";
	
	/**
	 * Created eagerly; reset replaces it with a new instance, which restores every field
	 * initializer below.
	 */
	private static ServerManager instance = new ServerManager();
	
	/**
	 * Set only by parseServerProperties, with "/cxs/api" removed; it is the last fallback of
	 * getApiHost and getWebsiteHost.
	 */
	private String restApiBaseUrl = "";
	/**
	 * Holds the value normalized by setApiHost; it is null after setApiHost(null), which
	 * getApiHost treats like empty.
	 */
	private String apiHost = "";
	private String websiteHost = "";
	private String eventServerUrl = "";
	private String firmwareUpdateServerUrl = "";
	private String legalEulaUrl = "";
	private String legalTosUrl = "";
	private String premiumServiceInfoRequestUrl = "";
	private String premiumServiceProductListUrl = "";
	private String premiumServiceRegistrationUrl = "";
	private String userRegistrationUrl = "";
	private String forgotPasswordUrl = "";
	private String passwordResetUrl = "";
	private String inviteFriendUrl = "";
	private String helpUrl = "";
	private String premiumMarketingUrl = "";
	private String pushNotificationRegistrationUrl = "";
	/**
	 * Stays 15 unless the mediaConnectionLogTimeout key parses to another integer.
	 */
	private int mediaConnectionLogTimeout = 15;
	
	/**
	 * Changed only by the "sid" key in parseServerProperties or by reset; no setter is declared
	 * here.
	 */
	private String sessionId = "";
	
	/**
	 * Fields are assigned one after another, so if a later step throws (a non-numeric
	 * mediaConnectionLogTimeout, or an empty apiHost), the fields set before it keep their new
	 * values. Properties cannot hold null values, so a present key always yields a value.
	 */
	static public void parseServerProperties(Properties serverProperties) {

		LogUtils.println("========== begin parsing server properties...");

		if (serverProperties.containsKey("restAPIBaseUrlString")) {
			String url = (String) serverProperties.get("restAPIBaseUrlString");
			if (url != null) {
				url = url.replace("/cxs/api", "");
				instance.restApiBaseUrl = url;
			}
		}
		
		if (serverProperties.containsKey("apiHost")) {
			// Goes through the setter so a scheme is ensured, unlike the URL keys below, which are
			// stored exactly as given.
			setApiHost((String) serverProperties.get("apiHost"));
		}
		
		if (serverProperties.containsKey("websiteHost")) {
			setWebsiteHost((String) serverProperties.get("websiteHost"));
		}

		if (serverProperties.containsKey("eventServerURLString")) {
			instance.eventServerUrl = (String) serverProperties.get("eventServerURLString");
		}

		if (serverProperties.containsKey("firmwareUpdateServerURLString")) {
			instance.firmwareUpdateServerUrl = (String) serverProperties.get("firmwareUpdateServerURLString");
		}

		if (serverProperties.containsKey("legalEULAURLString")) {
			instance.legalEulaUrl = (String) serverProperties.get("legalEULAURLString");
		}
		
		if (serverProperties.containsKey("legalTOSURLString")) {
			instance.legalTosUrl = (String) serverProperties.get("legalTOSURLString");
		}
		
		if (serverProperties.containsKey("premiumServiceInfoRequestURLString")) {
			instance.premiumServiceInfoRequestUrl = (String) serverProperties.get("premiumServiceInfoRequestURLString");
		}
		
		if (serverProperties.containsKey("premiumServiceProductListURLString")) {
			instance.premiumServiceProductListUrl = (String) serverProperties.get("premiumServiceProductListURLString");
		}

		if (serverProperties.containsKey("premiumServiceRegistrationURLString")) {
			instance.premiumServiceRegistrationUrl = (String) serverProperties.get("premiumServiceRegistrationURLString");
		}

		if (serverProperties.containsKey("userRegistrationURLString")) {
			instance.userRegistrationUrl = (String) serverProperties.get("userRegistrationURLString");
		}

		if (serverProperties.containsKey("forgotPasswordURLString")) {
			instance.forgotPasswordUrl = (String) serverProperties.get("forgotPasswordURLString");
		}
		
		if (serverProperties.containsKey("passwordResetURLString")) {
			instance.passwordResetUrl = (String) serverProperties.get("passwordResetURLString");
		}

		if (serverProperties.containsKey("inviteFriendURLString")) {
			instance.inviteFriendUrl = (String) serverProperties.get("inviteFriendURLString");
		}

		if (serverProperties.containsKey("helpURLString")) {
			instance.helpUrl = (String) serverProperties.get("helpURLString");
		}

		if (serverProperties.containsKey("premiumMarketingURLString")) {
			instance.premiumMarketingUrl = (String) serverProperties.get("premiumMarketingURLString");
		}

		if (serverProperties.containsKey("sid")) {
			instance.sessionId = (String) serverProperties.get("sid");
		}
		
		if (serverProperties.containsKey("pushNotificationRegistrationURLString")) {
			instance.pushNotificationRegistrationUrl = (String) serverProperties.get("pushNotificationRegistrationURLString");
		}
		
		if (serverProperties.containsKey("mediaConnectionLogTimeout")) {
			// getProperty returns null for a non-String value, and parseInt then throws
			// NumberFormatException, as it does for text like "15s"; either way the old timeout is
			// kept.
			instance.mediaConnectionLogTimeout = Integer.parseInt(serverProperties.getProperty("mediaConnectionLogTimeout"));
		}
	}
	
	/**
	 * Returns the apiHost fallback chain, not the raw restApiBaseUrl field, so a set apiHost wins.
	 */
	static public String getRestAPIBaseUrl() {
		return ServerManager.getApiHost();
	}
	
	static public String getApiHost() {
		// use apiHost if set, otherwise use restAPIBaseUrlString
		String retVal = ServerManager.instance.apiHost;
		// Empty counts as unset, so the "" default falls through; the result is still "" when
		// neither field was set.
		if (retVal == null || retVal.isEmpty())
			retVal = ServerManager.instance.restApiBaseUrl;
		return retVal;
	}
	
	static public void setApiHost(String apiHost) {
		String parsedHost = null;
		if (apiHost != null) {
			StringTokenizer st = new StringTokenizer(apiHost, "\\://");
			// nextToken throws NoSuchElementException when the input is empty or holds only
			// delimiters, such as "" or "//".
			String tok = st.nextToken().toLowerCase();
			
			if (tok.contains("http")) {
				parsedHost = apiHost.replace("\\:", ":");
			}
			else {
				// check for all (default)
				st = new StringTokenizer(apiHost, "://");
				tok = st.nextToken().toLowerCase();
				if (tok.contains("http"))
					parsedHost = apiHost;
			}
			
			if (parsedHost == null || parsedHost.isEmpty()) {
				// attempt to assume https
				parsedHost = "https://" + apiHost;
			}
		}

		ServerManager.instance.apiHost = parsedHost;
	}
	
	static public String getWebsiteHost() {
		// use websiteHost if set, otherwise apiHost, otherwise restAPIBaseUrlString
		String retVal = ServerManager.instance.websiteHost;
		if (retVal == null || retVal.isEmpty())
			retVal = ServerManager.instance.apiHost;
		if (retVal == null || retVal.isEmpty())
			retVal = ServerManager.instance.restApiBaseUrl;
		return retVal;
	}
	
	/**
	 * Applies the same normalization as setApiHost, including the exception on empty or
	 * all-delimiter input; the stored value is read only by getWebsiteHost.
	 */
	static public void setWebsiteHost(String websiteHost) {
		String parsedHost = null;
		if (websiteHost != null) {
			StringTokenizer st = new StringTokenizer(websiteHost, "\\://");
			String tok = st.nextToken().toLowerCase();
			
			if (tok.contains("http")) {
				parsedHost = websiteHost.replace("\\:", ":");
			}
			else {
				// check for all (default)
				st = new StringTokenizer(websiteHost, "://");
				tok = st.nextToken().toLowerCase();
				if (tok.contains("http"))
					parsedHost = websiteHost;
			}
			
			if (parsedHost == null || parsedHost.isEmpty()) {
				// attempt to assume https
				parsedHost = "https://" + websiteHost;
			}
		}

		ServerManager.instance.websiteHost = parsedHost;
	}
	
	static public String getEventServerURLString() {
		return ServerManager.instance.eventServerUrl;
	}
	
	/**
	 * These setters and the matching getters store and return values verbatim, with no scheme
	 * handling; null is accepted.
	 */
	static public void setEventServerURLString(String url) {
		ServerManager.instance.eventServerUrl = url;
	}
	
	static public String getFirmwareUpdateServerURLString() {
		return ServerManager.instance.firmwareUpdateServerUrl;
	}
	
	static public void setFirmwareUpdateServerURLString(String url) {
		ServerManager.instance.firmwareUpdateServerUrl = url;
	}
	
	static public String getLegalEULAURLString() {
		return ServerManager.instance.legalEulaUrl;
	}
	
	static public void setLegalEULAURLString(String url) {
		ServerManager.instance.legalEulaUrl = url;
	}
	
	static public String getLegalTOSURLString() {
		return ServerManager.instance.legalTosUrl;
	}
	
	static public void setLegalTOSURLString(String url) {
		ServerManager.instance.legalTosUrl = url;
	}
	
	static public String getPremiumServiceInfoRequestURLString() {
		return ServerManager.instance.premiumServiceInfoRequestUrl;
	}
	
	static public void setPremiumServiceInfoRequestURLString(String url) {
		ServerManager.instance.premiumServiceInfoRequestUrl = url;
	}
	
	static public String getPremiumServiceProductListURLString() {
		return ServerManager.instance.premiumServiceProductListUrl;
	}
	
	static public void setPremiumServiceProductListURLString(String url) {
		ServerManager.instance.premiumServiceProductListUrl = url;
	}
	
	static public String getPremiumServiceRegistrationURLString() {
		return ServerManager.instance.premiumServiceRegistrationUrl;
	}
	
	static public void setPremiumServiceRegistrationURLString(String url) {
		ServerManager.instance.premiumServiceRegistrationUrl = url;
	}
		
	static public String getUserRegistrationURLString() {
		return ServerManager.instance.userRegistrationUrl;
	}
	
	static public void setUserRegistrationURLString(String url) {
		ServerManager.instance.userRegistrationUrl = url;
	}
	
	static public String getForgotPasswordURLString() {
		return ServerManager.instance.forgotPasswordUrl;
	}
	
	static public void setForgotPasswordURLString(String url) {
		ServerManager.instance.forgotPasswordUrl = url;
	}

	static public String getPasswordResetURLString() {
		return ServerManager.instance.passwordResetUrl;
	}
	
	static public void setPasswordResetURLString(String url) {
		ServerManager.instance.passwordResetUrl = url;
	}
	
	static public String getInviteFriendURLString() {
		return ServerManager.instance.inviteFriendUrl;
	}
	
	static public void setInviteFriendURLString(String url) {
		ServerManager.instance.inviteFriendUrl = url;
	}
	
	static public String getHelpURLString() {
		return ServerManager.instance.helpUrl;
	}
	
	static public void setHelpURLString(String url) {
		ServerManager.instance.helpUrl = url;
	}
	
	static public String getPremiumMarketingURLString() {
		return ServerManager.instance.premiumMarketingUrl;
	}
	
	static public void setPremiumMarketingURLString(String url) {
		ServerManager.instance.premiumMarketingUrl = url;
	}
	
	static public String getSessionId() {
		return ServerManager.instance.sessionId;
	}
	
	static public String getPushNotificationRegistrationURLString() {
		return ServerManager.instance.pushNotificationRegistrationUrl;
	}
	
	static public void setPushNotificationRegistrationURLString(String url) {
		ServerManager.instance.pushNotificationRegistrationUrl = url;
	}
	
	static public int getMediaConnectionLogTimeout() {
		return ServerManager.instance.mediaConnectionLogTimeout;
	}
	
	/**
	 * Replaces every "{{arg}}" placeholder, e.g. ("/u/{{id}}", "id", "7") gives "/u/7"; a null val
	 * removes the placeholder, and a url without the placeholder comes back unchanged.
	 */
	public static String replaceArgWithValue(String url, String arg, String val) {
		if (val == null)
			val = "";
		return url.replace("{{" + arg + "}}", val);
	}
	
	// helper method to extract base url from fully formed url (removes query parameters)
	public static String truncateUrl(String url) {
		int idx = url.indexOf('?');
		if (idx == -1) 
			return url;
		return url.substring(0,  idx);
	}
	
	/**
	 * Afterwards only defaults remain until parseServerProperties or the setters run again.
	 */
	public static void reset() {
		instance = new ServerManager();
	}
}
