/*
 * Keeps a single lazily created instance that handles sign-in, sign-out, account REST requests and
 * the signed-in user. Login, logout and isLoggedIn go through ConnectionManager and do nothing, or
 * report false, when it has no instance. Signup, password, username and code-grant requests go
 * through one AuthRequestHandler, with the URL taken from ApiUrls. Logout signs out first and then
 * clears local data: devices, the current user, friends and server state. It then tells exactly
 * one listener. Callers must run init before getInstance returns anything.
 */
package com.renriza.mobilesdk;

import com.renriza.im.ConnectionManager;
import com.renriza.im.ServerManager;

import java.util.Properties;

public class AuthenticationManager extends PendingStateStore {
    /**
     * Stays null until init is called, so getInstance returns null before that.
     */
    private static AuthenticationManager instance;
    private OnLogoutFinishedListener logoutListener;
    private ConnectionChangeListener connectionChangeListener;
    private ReconnectionListener reconnectionListener;
    /**
     * Starts as a user built from null properties, and logout puts a fresh one in its place, so
     * callers normally get an object rather than null.
     */
    private RenrizaUser currentUser = new RenrizaUser(null);
    private AuthRequestHandler authRequests = new AuthRequestHandler();

    /**
     * ConnectionManager.init runs here, so the connection layer is set up together with this
     * singleton.
     */
    private AuthenticationManager() {
        ConnectionManager.init();
    }

    /**
     * Later calls keep the first instance and do not run ConnectionManager.init again.
     */
    public static void init() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
    }

    public static AuthenticationManager getInstance() {
        return instance;
    }

    /**
     * With no ConnectionManager instance it returns without calling the listener. Otherwise signIn
     * receives the listener and reports the result.
     */
    public void login(String server, String username, String password, OnLoginFinishedListener listener) {
        if (ConnectionManager.getInstance() == null)
            return;

        ConnectionManager.getInstance().signIn(server, username, password, listener);
    }

    public void loginWithOAuth2Token(String server, String token, OnLoginFinishedListener listener) {
        if (ConnectionManager.getInstance() == null)
            return;

        // The token is passed where the username goes, and an empty string is passed as the
        // password.
        ConnectionManager.getInstance().signIn(server, token, "", listener);
    }

    /**
     * This is the fallback that logout notifies when the call gives no listener of its own.
     */
    public void setLogoutListener(OnLogoutFinishedListener listener) {
        logoutListener = listener;
    }

    public void setConnectionChangeListener(ConnectionChangeListener connectionChangeListener) {
        this.connectionChangeListener = connectionChangeListener;
    }

    public ConnectionChangeListener getConnectionChangeListener() {
        return connectionChangeListener;
    }

    public void setReconnectionListener(ReconnectionListener reconnectionListener) {
        this.reconnectionListener = reconnectionListener;
    }

    public void logout() {
        logout(null);
    }

    /**
     * Uses NORMAL as the reason passed on to the listener.
     */
    public void logout(OnLogoutFinishedListener listener) {
        logout(listener, LogoutReason.NORMAL);
    }

    /**
     * Sign-out runs before any local cleanup. An exception in one cleanup step skips the steps
     * after it, but the listener is still notified.
     */
    public void logout(OnLogoutFinishedListener listener, LogoutReason reason) {
        if (ConnectionManager.getInstance() == null)
            return;

        ConnectionManager.getInstance().signOut();

        try {
            DevicesManager.getInstance().clearDevices();
            resetCurrentUser();
            FriendsManager.getInstance().clear();
            ServerManager.reset();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The logout is reported as succeeded even if the local cleanup failed
            if (listener != null) {
                listener.onLogoutSucceeded(reason);
            }
            else {
                if (logoutListener != null) logoutListener.onLogoutSucceeded(reason);
            }
        }
    }

    /**
     * Any non-empty restApiUrl goes to ApiUrls before the URL is read, so the request uses the
     * override.
     */
    public void signup(String restApiUrl, String organizationId, String username, String password, Properties properties, OnSignupFinishedListener listener) {
        // A given REST API URL replaces the default one.
        if (restApiUrl != null && restApiUrl.length() > 0) {
            ApiUrls.setDefaultRestApiUrl(restApiUrl);
        }

        String url = ApiUrls.getRestApiUrl();
        authRequests.signUp(url, organizationId, username, password, properties, listener);
    }

    /**
     * Passing null keeps the URL that ApiUrls already holds.
     */
    public void signup(String organizationId, String username, String password, Properties properties, OnSignupFinishedListener listener) {
        signup(null, organizationId, username, password, properties, listener);
    }

    public void initiateForgotPassword(String restApiUrl, String orgId, String email, ForgotPasswordListener listener) {
        if (restApiUrl != null && restApiUrl.length() > 0) {
            ApiUrls.setDefaultRestApiUrl(restApiUrl);
        }

        String url = ApiUrls.getRestApiUrl();
        authRequests.initiatePasswordReset(url, orgId, email, listener);
    }

    public void initiateForgotPassword(String orgId, String email, ForgotPasswordListener listener) {
        initiateForgotPassword(null, orgId, email, listener);
    }

    public void initiateForgotUsername(String restApiUrl, String email, ForgotUsernameListener listener) {
        if (restApiUrl != null && restApiUrl.length() > 0) {
            ApiUrls.setDefaultRestApiUrl(restApiUrl);
        }

        String url = ApiUrls.getRestApiUrl();
        authRequests.initiateForgotUsername(url, email, listener);
    }

    public void initiateForgotUsername(String email, ForgotUsernameListener listener) {
        initiateForgotUsername(null, email, listener);
    }

    /**
     * Nothing overrides the URL here, so this uses whatever ApiUrls returns, which an earlier
     * signup or forgot call may have set.
     */
    public void changePassword(String oldPassword, String newPassword, ChangePasswordListener listener) {
        String url = ApiUrls.getRestApiUrl();
        authRequests.changePassword(url, oldPassword, newPassword, listener);
    }

    /**
     * The code grant goes through the same REST URL as changePassword. The realm, server URL and
     * client id go straight to the handler.
     */
    public void codeGrant(String realm, String authenticationServerUrl, String clientId, CodeGrantListener listener) {
        String url = ApiUrls.getRestApiUrl();
        authRequests.requestCodeGrant(url, realm, authenticationServerUrl, clientId, listener);
    }

    /**
     * Reports false before init rather than failing, and otherwise reflects ConnectionManager's
     * connection state.
     */
    public boolean isLoggedIn() {
        if (ConnectionManager.getInstance() == null)
            return false;

        return ConnectionManager.getInstance().isConnected();
    }

    public RenrizaUser getCurrentUser() { return currentUser; }
    void setCurrentUser(RenrizaUser user) { currentUser = user; }

    /**
     * Null or empty values are left out of the properties. For example, ("7", "bob", "", null, "")
     * stores id=7, username=bob and fullName="", with no password or alias.
     */
    public void parseCurrentUser(String id, String username, String password, String alias, String fullName) {
        Properties loginResult = new Properties();

        if (id != null && !id.isEmpty()) loginResult.setProperty("id", id);
        if (username != null && !username.isEmpty()) loginResult.setProperty("username", username);
        if (password != null && !password.isEmpty()) loginResult.setProperty("password", password);
        if (alias != null && !alias.isEmpty()) loginResult.setProperty("alias", alias);
        // The full name is only null-checked, so an empty one is still stored.
        if (fullName != null) loginResult.setProperty("fullName", fullName);

        // A null currentUser, possible through setCurrentUser, gets a new user. Otherwise the
        // properties are loaded into the existing object instead of replacing it.
        if (currentUser == null)
            currentUser = new RenrizaUser(loginResult);
        else
            currentUser.loadFromProperties(loginResult);
    }


    /**
     * Logout calls this to drop the signed-in user's data by swapping in a user built from null
     * properties.
     */
    private void resetCurrentUser() {
        currentUser = new RenrizaUser(null);
    }

    public interface OnSignupFinishedListener extends ApiMarker {
        void onSignupSucceeded();

        void onSignupFailed(int connectionErrorCode, ErrorResponse detailedError);
    }

    public interface ForgotPasswordListener extends ApiMarker {
        void onInitiationSucceeded();

        void onInitiationFailed();
    }

    public interface ForgotUsernameListener extends ApiMarker {
        void onInitiateForgotUsernameSucceeded();

        void onInitiateForgotUsernameFailed();
    }

    public interface ChangePasswordListener extends ApiMarker {
        void onChangePasswordSucceeded();

        void onChangePasswordFailed(int connectionErrorCode, ErrorResponse detailedError);
    }

    public interface CodeGrantListener extends ApiMarker {
        void onCodeGrantSucceeded(String code);

        void onCodeGrantFailed(int connectionErrorCode);
    }

    public interface OnLoginFinishedListener extends ApiMarker {
        void onLoginSucceeded();

        void onLoginFailed(int connectionErrorCode);
    }

    /**
     * Within this class, logout only ever calls onLogoutSucceeded.
     */
    public interface OnLogoutFinishedListener extends ApiMarker {
        void onLogoutSucceeded(LogoutReason reason);

        void onLogoutFailed();
        void onLogoutFailed(LogoutFailureReason reason);
    }

    public interface ConnectionChangeListener {
        void onReconnected();
        void onReconnectionFailed(int reason);
        void onConnectionLost();
        void onSslPinningFailed(ErrorResponse errorDetail);
    }

    public interface ReconnectionListener {
        void onReconnectionSucceeded();
        void onReconnectionFailed();
    }

    /**
     * logout passes this value unchanged to the notified listener, and overloads without a reason
     * use NORMAL.
     */
    public enum LogoutReason {
        UNKNOWN,
        NORMAL,
        KICK_OUT,
        CONNECTION_LOST,
        CUSTOM1,
    }

    public enum LogoutFailureReason {
        UNKNOWN,
        INVALID_REQUEST,
        TIMEOUT,
    }

}
