/*
 * Maps each platform REST call to an HTTP method and a path template, and works out the base URL
 * those paths are joined to. The base URL comes from ServerManager when it reports one, and
 * otherwise from a static default that setDefaultRestApiUrl can replace. In both cases the base
 * ends in "/cxs/api". Callers pass an endpoint to getApiBaseUrl so that the one non-API endpoint
 * gets the bare server root instead.
 */
package com.renriza.mobilesdk;

import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.ApiEndpointSpec.HttpMethod;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Platform REST API endpoints and base URL handling.
 */
class ApiUrls
{
    /**
     * Available REST API endpoints - each endpoint is described by its path and HTTP method.
     */
    enum ApiEndpoint
    {
        /**
         * Paths are java.util.Formatter templates: %1$s takes the first argument and %2$s the
         * second, each the id of the resource named just before it. For example,
         * "/devices/%1$s/privacy/%2$s" with "d1" and "p7" gives "/devices/d1/privacy/p7". Paths
         * without placeholders are used as written.
         */
        AUTH_LOGIN(new ApiEndpointSpec(HttpMethod.POST, "/auth/login")),
        AUTH_LOGIN_SID(new ApiEndpointSpec(HttpMethod.POST, "/auth/login/sid")),
        AUTH_LOGOUT(new ApiEndpointSpec(HttpMethod.POST, "/auth/logout")),
        AUTH_GET_CUR_USER(new ApiEndpointSpec(HttpMethod.GET, "/auth/current")),
        AUTH_SIGNUP(new ApiEndpointSpec(HttpMethod.POST, "/auth/signup")),
        AUTH_FORGOT_PASSWORD(new ApiEndpointSpec(HttpMethod.POST, "/auth/forgotPassword/initiate")),
        AUTH_FORGOT_USERNAME(new ApiEndpointSpec(HttpMethod.POST, "/auth/forgotUsername/initiate")),
        AUTH_CHANGE_PASSWORD(new ApiEndpointSpec(HttpMethod.POST, "/auth/changePassword")),

        OAUTH_CODE_GRANT(new ApiEndpointSpec(HttpMethod.GET, "/oauthServer/codeGrant")),

        DEVICES_LIST(new ApiEndpointSpec(HttpMethod.GET, "/devices")),
        DEVICES_GET_INFO(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s")),
        /**
         * DEVICES_SERVICE_INFO repeats the method and path of DEVICES_GET_INFO, as
         * DEVICES_SERVICE_CAPABILITIES does for DEVICES_CAPABILITIES. They stay separate
         * constants, so a switch over ApiEndpoint can still tell them apart.
         */
        DEVICES_SERVICE_INFO(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s")),
        DEVICES_CAPABILITIES(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s/cap")),
        DEVICES_SERVICE_CAPABILITIES(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s/cap")),
        DEVICES_UPDATE(new ApiEndpointSpec(HttpMethod.PUT, "/devices/%1$s/settings")),
        DEVICES_GET_SETTINGS(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s/settings")),
        DEVICES_FIRMWARE_UPGRADE(new ApiEndpointSpec(HttpMethod.POST, "/devices/%1$s/hw/do/startFwUpgrade")),
        DEVICES_DELETE_DEVICE(new ApiEndpointSpec(HttpMethod.DELETE, "/devices/%1$s")),
        DEVICES_CAM_FRAME(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s/cam/frame")),
        DEVICES_PLAY_AUDIO_TRACK(new ApiEndpointSpec(HttpMethod.POST, "/devices/%1$s/audio/player/do/play")),
        DEVICES_GET_AUDIO_TRACK_LIST(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s/audio/tracks")),
        DEVICES_GET_PRIVACY_LIST(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s/privacy")),
        DEVICES_ADD_PRIVACY(new ApiEndpointSpec(HttpMethod.POST, "/devices/%1$s/privacy")),
        DEVICES_UPDATE_PRIVACY(new ApiEndpointSpec(HttpMethod.PUT, "/devices/%1$s/privacy/%2$s")),
        DEVICES_DELETE_PRIVACY(new ApiEndpointSpec(HttpMethod.DELETE, "/devices/%1$s/privacy/%2$s")),
        DEVICES_GET_USER_ACCESS_LIST(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s/userAccess")),
        DEVICES_ADD_USER_ACCESS(new ApiEndpointSpec(HttpMethod.POST, "/devices/%1$s/userAccess")),
        DEVICES_UPDATE_USER_ACCESS(new ApiEndpointSpec(HttpMethod.PUT, "/devices/%1$s/userAccess/%2$s")),
        DEVICES_DELETE_USER_ACCESS(new ApiEndpointSpec(HttpMethod.DELETE, "/devices/%1$s/userAccess/%2$s")),
        DEVICES_GET_USER_ACCESS_FOR_ALL_DEVICES(new ApiEndpointSpec(HttpMethod.GET, "/devices/userAccessForAllDevices")),
        /**
         * This path and the other "?version=1&" ones already carry a query string ending in '&'.
         * Any text appended directly after them becomes further query parameters, not path
         * segments.
         */
        DEVICES_GET_ACCESS_GRANTS_FOR_ALL_DEVICES(new ApiEndpointSpec(HttpMethod.GET, "/devices/directAccessGrantsForAllDevices?version=1&")),  
        DEVICES_GRANT_DIRECT_ACCESS(new ApiEndpointSpec(HttpMethod.POST, "/devices/%1$s/directAccessGrants?version=1&")),  
        DEVICES_UPDATE_DIRECT_ACCESS(new ApiEndpointSpec(HttpMethod.PUT, "/devices/%1$s/directAccessGrants/%2$s")),
        DEVICES_SEND_USER_INVITATION(new ApiEndpointSpec(HttpMethod.POST, "/devices/%1$s/do/sendUserInvitation?version=1&")),  
        DEVICES_DELETE_USER_INVITATION(new ApiEndpointSpec(HttpMethod.DELETE, "/devices/%1$s/userInvitations/%2$s")),
        DEVICES_GET_USER_INVITATION_FOR_ALL_DEVICES(new ApiEndpointSpec(HttpMethod.GET, "/devices/userInvitationsForAllDevices?version=1&")),    
        DEVICES_GET_MY_ACCESS_LEVELS(new ApiEndpointSpec(HttpMethod.GET, "/devices/myAccessLevels")),

        DEVICES_RETRIEVE_FIRMWARE_INFO(new ApiEndpointSpec(HttpMethod.GET, "/devices/%1$s/hw/firmwareInfo")),

        SHARE_INVITE(new ApiEndpointSpec(HttpMethod.POST, "/share/invite")),

        SCHEDULERS_LIST(new ApiEndpointSpec(HttpMethod.GET, "/schedulers")),
        SCHEDULERS_GET_BY_ID(new ApiEndpointSpec(HttpMethod.GET, "/schedulers/%1$s")),
        SCHEDULERS_UPDATE_BY_ID(new ApiEndpointSpec(HttpMethod.POST, "/schedulers/%1$s")),
        SCHEDULERS_ADD(new ApiEndpointSpec(HttpMethod.POST, "/schedulers")),
        SCHEDULERS_DELETE_BY_ID(new ApiEndpointSpec(HttpMethod.DELETE, "/schedulers/%1$s")),

        SERVICES_PRODUCTS(new ApiEndpointSpec(HttpMethod.GET, "/services/forDevice/%1$s/products")),
        SERVICES_AVAILABLE_SUBSCRIPTION_PRODUCTS(new ApiEndpointSpec(HttpMethod.GET, "/services/subscription/change/%1$s/availProducts")),
        SERVICES_USER_LEVEL_AVAILABLE_SUBSCRIPTION_PRODUCTS(new ApiEndpointSpec(HttpMethod.GET, "/services/subscription/change/user/availProducts")),
        SERVICES_STATUS_FULL(new ApiEndpointSpec(HttpMethod.GET, "/services/forDevice/%1$s/statusFull")),
        SERVICE_ACTIVATE_FREE_TRIAL(new ApiEndpointSpec(HttpMethod.POST, "/service/activateTrialForDevice")),

        USERS_CURRENT(new ApiEndpointSpec(HttpMethod.GET, "/users/self")),
        USERS_CURRENT_UPDATE(new ApiEndpointSpec(HttpMethod.PUT, "/users/self")),
        USERS_CURRENT_EMAIL_VERIFY(new ApiEndpointSpec(HttpMethod.POST, "/users/self/do/verifyEmail")),
        USERS_CURRENT_EMAIL_VERIFY_RESEND(new ApiEndpointSpec(HttpMethod.POST, "/users/self/do/resendEmailVerification")),
        USERS_GET_EMAIL_SUBSCRIPTION_LIST(new ApiEndpointSpec(HttpMethod.GET, "/users/self/emailLists")),
        USERS_EMAIL_SUBSCRIBE(new ApiEndpointSpec(HttpMethod.PUT, "/users/self/emailLists/%1$s")),

        ACCESS_CONTROL_GET_ROLES(new ApiEndpointSpec(HttpMethod.GET, "/accessControl/roles")),

        FRIENDS_LIST(new ApiEndpointSpec(HttpMethod.GET, "/friends")),
        FRIENDS_DELETE_FRIEND(new ApiEndpointSpec(HttpMethod.DELETE, "/friends/%1$s")),

        EVENTS_GET_INFO(new ApiEndpointSpec(HttpMethod.GET, "/events/%1$s")),
        EVENTS_DELETE_INFO(new ApiEndpointSpec(HttpMethod.DELETE, "/events/%1$s")),
        EVENTS_PUT_INFO(new ApiEndpointSpec(HttpMethod.PUT, "/events/%1$s")),
        EVENTS_GET_LIST(new ApiEndpointSpec(HttpMethod.GET, "/events")),
        EVENTS_POST_INFO(new ApiEndpointSpec(HttpMethod.POST, "/events")),
        EVENTS_GET_DEVICEID_WITH_EVENTS(new ApiEndpointSpec(HttpMethod.GET, "/events/deviceIdsWithEvents")),

        ACTIVITY_LOG_ENTRIES(new ApiEndpointSpec(HttpMethod.POST, "/activityLog/entries")),

        HIGHLIGHTS_BACKGROUND_MUSIC(new ApiEndpointSpec(HttpMethod.GET, "/highlights/bgMusic")),
        HIGHLIGHTS_STATUS(new ApiEndpointSpec(HttpMethod.GET, "/highlights/status")),
        HIGHLIGHTS_GENERATE(new ApiEndpointSpec(HttpMethod.POST, "/highlights/do/generate")),

        UI_SETTINGS_GET_USER(new ApiEndpointSpec(HttpMethod.GET, "/uiSettings/user")),
        UI_SETTINGS_UPDATE_USER(new ApiEndpointSpec(HttpMethod.POST, "/uiSettings/user")),
        UI_SETTINGS_GET_DEVICE(new ApiEndpointSpec(HttpMethod.GET, "/uiSettings/devices/%1$s")),
        UI_SETTINGS_UPDATE_DEVICE(new ApiEndpointSpec(HttpMethod.POST, "/uiSettings/devices/%1$s")),

        FACES_POST_IDENTITIES(new ApiEndpointSpec(HttpMethod.POST, "/faces/identities")),
        FACES_GET_IDENTITIES(new ApiEndpointSpec(HttpMethod.GET, "/faces/identities")),
        FACES_GET_IDENTITIES_ID(new ApiEndpointSpec(HttpMethod.GET, "/faces/identities/%1$s")),
        FACES_PUT_IDENTITIES_ID(new ApiEndpointSpec(HttpMethod.PUT, "/faces/identities/%1$s")),
        FACES_DELETE_IDENTITIES_ID(new ApiEndpointSpec(HttpMethod.DELETE, "/faces/identities/%1$s")),
        FACES_POST_IDENTITIES_ID_IMAGE(new ApiEndpointSpec(HttpMethod.POST, "/faces/identities/%1$s/images")),
        FACES_GET_IDENTITIES_ID_IMAGE_ID(new ApiEndpointSpec(HttpMethod.GET, "/faces/identities/%1$s/images/%2$s")),
        FACES_DELETE_IDENTITIES_ID_IMAGE_ID(new ApiEndpointSpec(HttpMethod.DELETE, "/faces/identities/%1$s/images/%2$s")),

        UTIL_GET_APP_VERSION_SUPPORT(new ApiEndpointSpec(HttpMethod.GET, "/util/appVersionSupport")),

        // Non-API endpoints
        MOBILE_PAGE_URLS(new ApiEndpointSpec(HttpMethod.GET, "/app/c/url.json"));

        /**
         * Set once by the constructor and not reassigned afterwards. Each constant gets its own
         * ApiEndpointSpec instance, even where two constants share a method and path.
         */
        private ApiEndpointSpec spec;

        ApiEndpoint(ApiEndpointSpec spec)
        {
            this.spec = spec;
        }

        protected ApiEndpointSpec getSpec()
        {
            return spec;
        }
    }

    // Default endpoint
    private static String defaultRestApiUrl = "https://" + ServerManager.DEFAULT_API_HOSTNAME + "/cxs/api";


    /**
     * Returns a REST API base URL to which all platform REST requests are made.<br>
     *
     * @return a REST API base URL
     */
    static String getRestApiUrl()
    {
        // Passing null skips the endpoint switch, so the result is always the normalised base
        // ending in "/cxs/api", never the bare server root.
        return getApiBaseUrl(null);
    }

    static String getApiBaseUrl(ApiEndpoint endpoint)
    {
        String serverUrl = ServerManager.getRestAPIBaseUrl();
        if(serverUrl == null || serverUrl.isEmpty())
            serverUrl = defaultRestApiUrl;
        if (!serverUrl.endsWith("/cxs/api")) {
            serverUrl += "/cxs/api";
        }
        
        if(endpoint != null)
        {
            // Only MOBILE_PAGE_URLS is handled here; every other endpoint falls through the switch
            // and gets the "/cxs/api" base unchanged.
            switch(endpoint)
            {
                case MOBILE_PAGE_URLS:
                    try
                    {
                        URI uri = new URI(serverUrl);
                        String scheme = uri.getScheme();
                        String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
                        if(scheme != null)
                            serverUrl = scheme + "://" + host;
                        else
                            serverUrl = host;
                    }
                    catch (URISyntaxException e)
                    {
                        // On a malformed URL the stack trace is printed and the "/cxs/api" base is
                        // returned unchanged.
                        e.printStackTrace();
                    }

                    break;
            }
        }

        return serverUrl;
    }

    /**
     * Sets the default REST API base url, appending "/cxs/api" and an https scheme when they are missing.
     *
     * @param newRestApiUrl REST API base url without trailing slash
     */
    static void setDefaultRestApiUrl(String newRestApiUrl)
    {
        // Null or blank input leaves the current default untouched, so this method cannot clear
        // it. The default is only read while ServerManager reports no base URL of its own.
        if(newRestApiUrl == null || newRestApiUrl.trim().equals("")) return;

        if(newRestApiUrl.endsWith("/cxs/api"))
            defaultRestApiUrl = newRestApiUrl;
        else
            defaultRestApiUrl = newRestApiUrl + "/cxs/api";
        // The scheme test looks at the argument, not at defaultRestApiUrl, so any "http" or
        // "https" URL keeps its own scheme.
        if(!newRestApiUrl.startsWith("http"))
            defaultRestApiUrl = "https://" + defaultRestApiUrl;

        LogUtils.println("New default REST API base url: " + defaultRestApiUrl);
    }
}
