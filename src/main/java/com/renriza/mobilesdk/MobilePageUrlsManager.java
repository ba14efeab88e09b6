package com.renriza.mobilesdk;

import java.util.Hashtable;

/**
 * Holds server-provided page URLs keyed by the KEY_ constants below; other keys work the same way.
 */
public class MobilePageUrlsManager extends PendingStateStore {
    /**
     * Created lazily on first getInstance call, with no locking.
     */
    private static MobilePageUrlsManager instance = null;
    private MobilePageUrlsApiHandler mobilePageUrlRequester = new MobilePageUrlsApiHandler();
    private Hashtable<String, MobilePageUrl> pageUrls;

    /**
     * Lookup keys for getMobilePageUrl. They only find something once a URL has been stored under
     * that exact key.
     */
    public static final String KEY_MOBILE_SERVICES = "mobileServices";

    public static final String KEY_STUART_PRODUCT_SUPPORT = "stuartProductSupport";
    public static final String KEY_STUART_SETUP_VIDEO = "stuartSetupVideo";
    public static final String KEY_LYNX_INDOOR2_PRODUCT_SUPPORT = "lynxIndoor2ProductSupport";
    public static final String KEY_LYNX_INDOOR2_SETUP_VIDEO = "lynxIndoor2SetupVideo";
    public static final String KEY_FLEXI_PRODUCT_SUPPORT = "flexiProductSupport";
    public static final String KEY_FLEXI_SETUP_VIDEO = "flexiSetupVideo";
    public static final String KEY_LYNX_SOLAR_PRODUCT_SUPPORT = "lynxSolarProductSupport";
    public static final String KEY_LYNX_SOLAR_SETUP_VIDEO = "lynxSolarSetupVideo";
    public static final String KEY_LYNX_PRO_PRODUCT_SUPPORT = "lynxProProductSupport";
    public static final String KEY_LYNX_PRO_SETUP_VIDEO = "lynxProSetupVideo";
    public static final String KEY_MINION_PRODUCT_SUPPORT = "minionProductSupport";
    public static final String KEY_MINION_SETUP_VIDEO = "minionSetupVideo";
    public static final String KEY_LYNX_INDOOR_PRODUCT_SUPPORT = "lynxIndoorProductSupport";
    public static final String KEY_LYNX_INDOOR_SETUP_VIDEO = "lynxIndoorSetupVideo";

    public static final String KEY_TEND_SUPPORT = "tendSupport";
    public static final String KEY_RELEASE_NOTES = "releaseNotes";
    public static final String KEY_MOBILE_DVR = "mobileDvr";
    public static final String KEY_MOBILE_DVR_PLAY_EVENT = "mobileDvrPlayEvent";
    public static final String KEY_MOBILE_DVR_EVENTS = "mobileDvrEvents";

    /**
     * Interface for mobile page URL listener callback.
     * Implement the 2 callbacks in this interface and pass the class that implements this interface to
     * {@link com.renriza.mobilesdk.MobilePageUrlsManager#retrieveMobilePageUrls(MobilePageUrlsManager.MobilePageUrlsListener)}
     */
    public interface MobilePageUrlsListener extends ApiMarker {
        /**
         * Called when failed to get the list of mobile page URLs.
         */
        void onMobilePageUrlsRetrievalFailed(int responseCode, ErrorResponse errorResponse);

        /**
         * Called when successfully retrieved the list of page URLs from the server.
         */
        void onMobilePageUrlsRetrievalSucceeded();
    }

    /**
     * Get the singleton instance of MobilePageUrlsManager.
     */
    public static MobilePageUrlsManager getInstance() {
        if (instance == null) {
            instance = new MobilePageUrlsManager();
        }
        return instance;
    }

    /**
     * The method used to download and initialize the list of various mobile URLs.
     * <p>Calls the following callback from the listener:</p>
     * <ul>
     *   <li>{@link MobilePageUrlsListener#onMobilePageUrlsRetrievalFailed(int, com.renriza.mobilesdk.ErrorResponse)}</li>
     *   <li>{@link MobilePageUrlsListener#onMobilePageUrlsRetrievalSucceeded()}</li>
     * </ul>
     */
    public void retrieveMobilePageUrls(MobilePageUrlsListener listener) {
        String accessKey = getAccessKey();
        // The current access key is read at call time and not cached.
        mobilePageUrlRequester.requestMobilePageUrls(accessKey, listener);
    }

    void putMobilePageUrl(String key, MobilePageUrl mobilePageUrl) {
        if (pageUrls == null) {
            // Hashtable throws NullPointerException on a null key or value, so null entries can
            // never be stored.
            pageUrls = new Hashtable<>();
        }
        pageUrls.put(key, mobilePageUrl);
    }

    /**
     * The method used to get the mobile page URL object stored under the given key.
     * @return MobilePageUrl
     * @see MobilePageUrl
     */
    public MobilePageUrl getMobilePageUrl(String pageTypeProductTypeKey) {
        // Null both before anything is stored and for an unknown key. A null key throws
        // NullPointerException once the table exists.
        if (pageUrls == null) {
            return null;
        }

        return pageUrls.get(pageTypeProductTypeKey);
    }
}
