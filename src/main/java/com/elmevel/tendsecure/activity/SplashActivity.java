/*
 * Runs the launch screen: it reads an optional deep link, waits two seconds, then decides where
 * the user goes next. On first use it runs a server app-version check and then opens onboarding
 * or, for a deep link, device detection. Otherwise it detects a device on Wi-Fi and opens camera
 * setup if one is found; if none is found, it logs in (deep link token, stored credentials, or
 * neither) and opens the main or account screen. Many of these hops run a version check that can
 * divert to a blocking upgrade screen. Asynchronous login, logout, connection and detection
 * callbacks all land on this activity and continue the flow.
 */
package com.elmevel.tendsecure.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renriza.mobilesdk.AppVersionInfo;
import com.renriza.mobilesdk.AppVersionSupportInfo;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DeviceSetupManager;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.mobilesdk.UtilManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.events.OnLogOutFinishedEvent;
import com.elmevel.tendsecure.setup.DeviceSetupHelper;
import com.elmevel.tendsecure.util.DeviceListHandler;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own listener for login, logout, connection changes and device detection, so
 * each SDK call below continues in one of the callbacks near the end of the class.
 */
public class SplashActivity extends AppCompatActivity implements AuthenticationManager.OnLoginFinishedListener, AuthenticationManager.OnLogoutFinishedListener, AuthenticationManager.ConnectionChangeListener, DeviceSetupManager.DeviceDetectionListener {

    private static final String TAG = "SplashActivity";
    /**
     * Set from the launch extras by getPassedIntent and forwarded by startActivity(Class) only
     * when no deep link device and action are present.
     */
    public String mDeviceAlias = "";
    public String mEventsId;
    public static String IS_FROM_SPLASH = "isFromSplash";

    private boolean isMotionDetected = false;
    /**
     * Request code handed to the Play services error dialog; onActivityResult below does not
     * handle it.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Filled only by processAppLinKData; device id and action are set together, and the token is
     * cleared after any login attempt finishes.
     */
    public String mDeepLinkAction;
    public String mDeepLinkDeviceId;
    public String mDeepLinkOauth2Token;

    /**
     * Set just before logging out an existing user for a deep link token; every logout callback
     * checks it and, if set, starts the token login.
     */
    private boolean isLoggingOutForReloginViaOauth2 = false;

    /**
     * Epoch milliseconds taken just before a login request; the login callbacks subtract it to
     * report the duration and then reset it to 0.
     */
    private long loginStartTime = 0L;

    /**
     * Owns the delayed start posted in onCreate, so onDestroy can cancel it.
     */
    private final Handler mStartHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TendAmplitude.logEvent(Keys.amplitudeLaunchView);

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // The deep link is parsed before the delayed start is posted, so checkIfIsFirstUse and
        // startActivity(Class) already see its fields.
        if (data != null) {
            //a deep link from the caller
            processAppLinKData(data);
        }

        // The flow continues 2000 ms later on this activity's handler, in checkIfIsFirstUse.
        startTendAppOnDelayed(2000);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending delayed start, so checkIfIsFirstUse never runs on an activity that is
        // already destroyed.
        mStartHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is shared by the onboarding and camera setup screens. Either one
        // returning "completed" or "cancelled" leads to the account screen; any other status or
        // result leaves the splash as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                String setupStatus = data.getStringExtra("deviceSetupStatus");

                // Guards against navigating from an activity that may already be finishing or
                // destroyed.
                if (setupStatus != null && Utils.isActivityAlive(this)) {
                    if (setupStatus.equals("completed") || setupStatus.equals("cancelled")) {
                        startActivity(new Intent(SplashActivity.this, AccountActivity.class));
                        SplashActivity.this.finish();
                    }
                }
            }
        }
    }

    /**
     * Copies the motion flag, device alias and event id from the launch extras into the fields.
     * Missing keys give false or null, and startActivity(Class) skips null or empty values.
     */
    public void getPassedIntent() {
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            isMotionDetected = extras.getBoolean("events");
            mDeviceAlias = extras.getString("deviceAlias");
            mEventsId = extras.getString("eventId");
        }
    }

    /**
     * Continuation that each caller runs once the app-version check does not block the app; it
     * also runs when the check itself fails or returns nothing.
     */
    private interface VersionCheckPassThroughHandler {
        void passThroughVersionCheck();
    }

    public void startTendAppOnDelayed(int delayTime) {
        // Only schedules the start; all later navigation begins in checkIfIsFirstUse after
        // delayTime milliseconds.
        mStartHandler.postDelayed(this::checkIfIsFirstUse, delayTime);
    }

    public void checkIfIsFirstUse() {
        // A deep link counts here as soon as both device id and action are non-empty; the OAuth2
        // token is not needed for this decision.
        boolean isDeepLinkLogin = mDeepLinkDeviceId != null && !mDeepLinkDeviceId.isEmpty()
                && mDeepLinkAction != null && !mDeepLinkAction.isEmpty();

        // On first use, the next step runs only after the version check. A deep link clears the
        // first-use flag and goes straight to device detection, so onboarding is skipped for good;
        // otherwise onboarding opens with request code 1 and the flag is left as it is.
        if (SharedPrefsHelper.isFirstUse(this)) {
            SplashActivity activity = this;
            boolean _isDeepLinkLogin = isDeepLinkLogin;


            VersionCheckPassThroughHandler handler = () -> {
                if (_isDeepLinkLogin) {
                    //Leave the account detection of the deep link to task in startTendApp().
                    SharedPrefsHelper.setFirstUseFlag(activity, false);
                    activity.detectTendDevice();
                } else {
                    //Go to OnboardIntroductionActivity only if it's not a deep link
                    activity.startActivityForResult(new Intent(activity, OnboardIntroductionActivity.class), 1);
                }
            };
            // A failed version retrieval does not block the user: the failure callback runs the
            // same continuation as a passing check.
            UtilManager.getInstance().retrieveAppVersionSupport(null, new UtilManager.OnAppVersionSupportRetrievalFinishedListener() {
                @Override
                public void onAppVersionSupportRetrievalSucceeded(AppVersionSupportInfo appVersionSupportInfo) {
                    checkVersionSupport(appVersionSupportInfo, handler);
                }

                @Override
                public void onAppVersionSupportRetrievalFailed(int i, ErrorResponse errorResponse) {
                    handler.passThroughVersionCheck();
                }
            });

        } else {
            detectTendDevice();
        }
    }

    /**
     * Both steps start asynchronous work; the result arrives in onDeviceDetectionSucceeded or
     * onDeviceDetectionFailed, and only the failure path unbinds the process from Wi-Fi.
     */
    public void detectTendDevice() {
        //1) Bind this process to Wi-Fi
        DeviceSetupHelper.bindProcessToWifi(this);

        //2) Detect the device
        DeviceSetupHelper.detectDevice(this, this);
    }

    /**
     * Entry point once no new device needs setup. It reads the launch extras, makes sure the
     * devices manager exists, and picks one of the four login paths below; every path ends in a
     * login callback or a screen change.
     */
    public void startTendApp() {

        getPassedIntent();

        // Creates the devices manager on demand and wires its list listener only when it is first
        // created, so a repeat launch keeps the existing instance and listener.
        if (DevicesManager.getInstance() == null) {
            DevicesManager.init(null);
            DevicesManager.getInstance().setDeviceListListener(DeviceListHandler.getInstance());
        }

        // Reconnection results reach onReconnected and onReconnectionFailed, which reuse the login
        // success and failure handling.
        AuthenticationManager.getInstance().setConnectionChangeListener(this);

        //1) Not logged in with a deep link token: log in with the token
        //2) Not logged in, but remembered: do an auto-login
        //3) Not logged in otherwise: go to the account activity after the version check
        //4) Already logged in: log out first for a deep link token, else open the main activity
        if (!isLoggedIn()) {
            if (isDeepLinkOauth2Login()) {
                doOauth2Login();
            } else if (isAutoLogin()) {
                tryAutoLogin();
            } else {
                //Start the account activity only if it's a layman launch
                SplashActivity activity = this;
                VersionCheckPassThroughHandler handler = () -> {
                    activity.startActivity(AccountActivity.class);
                };
                UtilManager.getInstance().retrieveAppVersionSupport(null, new UtilManager.OnAppVersionSupportRetrievalFinishedListener() {
                    @Override
                    public void onAppVersionSupportRetrievalSucceeded(AppVersionSupportInfo appVersionSupportInfo) {
                        checkVersionSupport(appVersionSupportInfo, handler);
                    }

                    @Override
                    public void onAppVersionSupportRetrievalFailed(int i, ErrorResponse errorResponse) {
                        handler.passThroughVersionCheck();
                    }
                });
            }
        } else {
            if (isDeepLinkOauth2Login()) {
                //Log out the existing user first; the deep link login follows once the logout finishes
                isLoggingOutForReloginViaOauth2 = true;
                // The deep link login is not started here; it starts in onLogoutSucceeded or
                // either onLogoutFailed callback because the flag above is set.
                AuthenticationManager.getInstance().logout(this);
            } else {
                //Open the main activity
                startActivity(MainActivity.class);
            }
        }
    }

    /**
     * Called with the detection result. A found device goes to camera setup (request code 1) after
     * the version check; not finding one continues to the normal login flow.
     */
    public void proceedToCameraSetup(boolean isDetected) {
        if (isDetected) {
            //Open the camera setup for the newly detected device
            SplashActivity activity = this;


            VersionCheckPassThroughHandler handler = () -> {
                activity.startActivityForResult(new Intent(activity, CameraSetupActivity.class), 1);
            };
            UtilManager.getInstance().retrieveAppVersionSupport(null, new UtilManager.OnAppVersionSupportRetrievalFinishedListener() {
                @Override
                public void onAppVersionSupportRetrievalSucceeded(AppVersionSupportInfo appVersionSupportInfo) {
                    checkVersionSupport(appVersionSupportInfo, handler);
                }

                @Override
                public void onAppVersionSupportRetrievalFailed(int i, ErrorResponse errorResponse) {
                    handler.passThroughVersionCheck();
                }
            });
        } else {
            //Automatically login if needed and open the list of existing devices. If it's a deep link, go to it
            startTendApp();
        }
    }

    /**
     * Builds the hand-off to the next screen and finishes the splash. The values go in a Bundle
     * stored under the "bundle" extra, always with "initialPage" set to 1. Deep link values take
     * precedence; the launch extras are used only without them.
     */
    public void startActivity(Class nextActivityClass) {

        Bundle mIntentBundle = new Bundle();
        mIntentBundle.putInt("initialPage", 1);

        // Same test as isDeepLinkLogin in checkIfIsFirstUse: both device id and action must be
        // non-empty.
        if (mDeepLinkDeviceId != null && !mDeepLinkDeviceId.isEmpty() && mDeepLinkAction != null && !mDeepLinkAction.isEmpty()) {

            mIntentBundle.putString("deviceId", mDeepLinkDeviceId);
            mIntentBundle.putString("action", mDeepLinkAction);

            // After a successful login the token has already been cleared in onLoginSucceeded, so
            // it is forwarded only on paths that reach here without one, such as a logged-in user
            // with no token login pending.
            if (mDeepLinkOauth2Token != null && !mDeepLinkOauth2Token.isEmpty()) {
                mIntentBundle.putString("oauth2Token", mDeepLinkOauth2Token);

            }

        } else {

            mIntentBundle.putBoolean("events", isMotionDetected);
            if (mDeviceAlias != null && !mDeviceAlias.isEmpty()) {
                mIntentBundle.putString("deviceAlias", mDeviceAlias);
            }

            if (mEventsId != null && !mEventsId.isEmpty()) {
                mIntentBundle.putString("eventId", mEventsId);
            }

        }
        Intent intent = new Intent(SplashActivity.this, nextActivityClass);
        intent.putExtra("bundle", mIntentBundle);
        startActivity(intent);
        // Finishing here keeps the splash out of the back stack for every screen opened through
        // this method.
        SplashActivity.this.finish();

    }

    private boolean isLoggedIn() {
        return AuthenticationManager.getInstance().isLoggedIn();
    }

    public void tryAutoLogin() {
        doAutoLogin();
    }


    /**
     * Reads the stored username and password and logs in against the saved login host; the result
     * comes back in onLoginSucceeded or onLoginFailed.
     */
    public void doAutoLogin() {
        //Do a login with the credentials in storage
        RenrizaAccountManager renrizaAccountManager = RenrizaAccountManager.getInstance();
        String password = renrizaAccountManager.getPassword();
        String username = renrizaAccountManager.getUsername();

        loginStartTime = System.currentTimeMillis();
        AuthenticationManager.getInstance().login(SharedPrefsHelper.getLoginHost(this), username, password, this);
    }

    /**
     * True only when both the stored username and password are non-null and non-empty and the
     * remember-me setting is on; stored credentials without remember-me give false.
     */
    public boolean isAutoLogin() {

        RenrizaAccountManager renrizaAccountManager = RenrizaAccountManager.getInstance();
        String username = renrizaAccountManager.getUsername();
        String password = renrizaAccountManager.getPassword();

        //Check if there are credentials in storage
        boolean hasStoredCredentials = username != null && !username.equals("") && password != null && !password.equals("");

        return hasStoredCredentials && SharedPrefsHelper.isRememberMe(this);
    }

    private boolean isDeepLinkOauth2Login() {
        return mDeepLinkOauth2Token != null && !mDeepLinkOauth2Token.isEmpty();
    }

    private void doOauth2Login() {
        // Clearing the flag first means a later logout from this activity does not start another
        // token login.
        this.isLoggingOutForReloginViaOauth2 = false;

        if (mDeepLinkOauth2Token == null)
            return;

        loginStartTime = System.currentTimeMillis();
        AuthenticationManager.getInstance()
                .loginWithOAuth2Token(SharedPrefsHelper.getLoginHost(this), mDeepLinkOauth2Token, this);
    }


    /**
     * Opens the app-version-support activity if the current version is unsupported,
     * otherwise lets the handler continue.
     */
    private void checkVersionSupport(AppVersionSupportInfo appVersionSupportInfo, VersionCheckPassThroughHandler handler) {

        if (appVersionSupportInfo == null) {
            //Shouldn't happen but just to be sure
            handler.passThroughVersionCheck();
            return;
        }

        AppVersionInfo currentVersionInfo = appVersionSupportInfo.getCurrentVersion();

        if (currentVersionInfo == null) {
            //Shouldn't happen but just to be sure
            handler.passThroughVersionCheck();
            return;
        }

        // Only an UNSUPPORTED status blocks the user; every other status runs the continuation.
        switch (currentVersionInfo.getStatus()) {
            case UNSUPPORTED: {
                //Upgrade: Move to app-support activity (and ask to upgrade), i.e. block the user from using the app
                startAppVersionSupportActivity(appVersionSupportInfo);
            }
            break;
            default:
                handler.passThroughVersionCheck();
                break;
        }

    }

    /**
     * Passes the version info as its archived string to the upgrade screen and finishes the
     * splash. When that string is null it returns without starting anything and without running
     * the continuation, so the splash stays on screen.
     */
    private void startAppVersionSupportActivity(AppVersionSupportInfo appVersionSupportInfo) {

        String jsonString = appVersionSupportInfo.archivedString();
        if (jsonString == null) {
            return;
        }

        Intent appVersionSupportIntent = new Intent(this, AppVersionSupportActivity.class);

        appVersionSupportIntent.putExtra("appVersionSupportInfo", jsonString);

        startActivity(appVersionSupportIntent);

        finish();
    }

    /**
     * Returns true when the saved login host matches the one host that skips the check, or when
     * Play services report SUCCESS. Otherwise it returns false after navigating: a resolvable
     * error shows the resolution dialog and opens the account screen, and an unresolvable one just
     * finishes the splash.
     */
    private boolean checkPlayServices() {
        if (SharedPrefsHelper.getLoginHost(this).equals("mobileserver.renriza.com.cn")) {
            //Play services are not checked for this host
            return true;
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                startActivity(AccountActivity.class);

            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onLoginSucceeded() {
        //Logout the user upon going to the background if a Oauth2 deep link is involved
        ApplicationCallBackHandler.logoutUponBackgrounding = isDeepLinkOauth2Login();

        //Clear the deep link token to prevent inadvertent re-login after manually logging out
        mDeepLinkOauth2Token = null;

        // When this returns false, checkPlayServices has already navigated or finished, so none of
        // the steps below run.
        if (checkPlayServices()) {
            String username = RenrizaAccountManager.getInstance().getUsername();
            if (null != username && username.trim().length() > 0) {
                JSONObject mobileIncorrectResult = new JSONObject();
                // Duration is reported in seconds; for example, a login started 1500 ms ago gives
                // 1500 / 1000 = 1.5.
                long loginDuration = System.currentTimeMillis() - loginStartTime;
                loginStartTime = 0L;
                try {
                    mobileIncorrectResult.putOpt(Keys.amplitudeAuthLoginResultKey, Keys.amplitudeResultSuccess);
                    mobileIncorrectResult.putOpt(Keys.amplitudeLoginTimeDurationKey, (float)loginDuration / 1000f);
                    mobileIncorrectResult.putOpt(Keys.amplitudeLoginViewSourceKey, Keys.amplitudeLoginFromLaunchView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TendAmplitude.setUserId(username);
                TendAmplitude.logEvent(Keys.amplitudeAuthLogin, mobileIncorrectResult);
            }

            // Starts fetching the mobile page URLs with no listener; the login flow does not wait
            // for it.
            MobilePageUrlsManager.getInstance().retrieveMobilePageUrls(null);

            //Register push notification setting
            try {
                // Any failure while registering for push is logged and ignored, so it never stops
                // the move to the main screen.
                Utils.registerGoogleCloudMessaging(this);
            } catch (Exception e) {
                LogUtils.println(TAG, "ERROR GOOGLE CRASH LOG. Try " +
                        "Catch for SpashScreen." +
                        "Utils.registerGoogleCloudMessaging(this);");
            }
            startActivity(MainActivity.class);
        }
    }

    @Override
    public void onLoginFailed(int i) {
        LogUtils.println(TAG, "auto Login failed, Error Code => " + i);
        // When a deep link token login fails and remember-me credentials exist, it falls back to
        // them. The token is cleared first, so a second failure skips this branch and goes to the
        // account screen.
        if (isDeepLinkOauth2Login() && isAutoLogin()) {
            //The deep link token failed; fall back to a login with the stored credentials
            mDeepLinkOauth2Token = null;
            tryAutoLogin();
            return;
        }

        mDeepLinkOauth2Token = null;

        String username = RenrizaAccountManager.getInstance().getUsername();
        if (null != username && username.trim().length() > 0) {
            JSONObject mobileIncorrectResult = new JSONObject();
            long loginDuration = System.currentTimeMillis() - loginStartTime;
            loginStartTime = 0L;
            try {
                mobileIncorrectResult.putOpt(Keys.amplitudeAuthLoginResultKey, Keys.amplitudeResultFailed);
                // A code of -1 is reported with the default text; any other code is sent as its
                // decimal string, for example 401 becomes "401".
                if (i == -1) {
                    mobileIncorrectResult.putOpt(Keys.amplitudeAuthLoginFailedReason, Keys.amplitudeDefaultText);
                } else {
                    mobileIncorrectResult.putOpt(Keys.amplitudeAuthLoginFailedReason, i + "");
                }
                mobileIncorrectResult.putOpt(Keys.amplitudeLoginTimeDurationKey, (float)loginDuration / 1000f);
                mobileIncorrectResult.putOpt(Keys.amplitudeLoginViewSourceKey, Keys.amplitudeLoginFromLaunchView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TendAmplitude.logEvent(Keys.amplitudeAuthLogin, mobileIncorrectResult);
        }
        // Every failure that does not fall back to stored credentials ends on the account screen,
        // even without a stored username.
        startActivity(AccountActivity.class);
    }


    @Override
    public void onLogoutSucceeded(final AuthenticationManager.LogoutReason i) {
        // The event is posted on the UI thread, while the relogin check below runs right away on
        // whatever thread delivered this callback.
        runOnUiThread(() -> {

            // Forward the logout event to its subscribers
            EventBus eventBus = EventBus.getDefault();
            eventBus.post(new OnLogOutFinishedEvent(i));
        });

        if (isLoggingOutForReloginViaOauth2) {
            doOauth2Login();
        }
    }

    @Override
    public void onLogoutFailed() {
        // A failed logout still goes on to the token login, so the deep link is not dropped when
        // the old session cannot be ended cleanly.
        if (isLoggingOutForReloginViaOauth2) {
            doOauth2Login();
        }
    }

    @Override
    public void onLogoutFailed(AuthenticationManager.LogoutFailureReason logoutFailureReason) {
        if (isLoggingOutForReloginViaOauth2) {
            doOauth2Login();
        }
    }

    @Override
    public void onConnectionLost() {
        TendAmplitude.logEvent(Keys.amplitudeAuthLoseServerConnection);
    }

    @Override
    public void onSslPinningFailed(ErrorResponse errorResponse) {

        JSONObject sslPinningFailedProperties = new JSONObject();

        if (errorResponse != null) {
            try {
                List<com.renriza.mobilesdk.Error> sslPinningFailedErrors = errorResponse.getErrors();
                if (sslPinningFailedErrors != null && !sslPinningFailedErrors.isEmpty()) {
                    for (com.renriza.mobilesdk.Error e : sslPinningFailedErrors) {
                        String fieldName = e.getField();
                        String description = e.getDescription();
                        // Only the host and public key hash entries with a non-empty description
                        // are copied; other fields are ignored, and a later entry for the same
                        // field replaces an earlier one.
                        if (fieldName.equals(Keys.amplitudeHostKey) && description != null && !description.isEmpty()) {
                            sslPinningFailedProperties.putOpt(Keys.amplitudeHostKey, description);
                        } else if (fieldName.equals(Keys.amplitudePublicKeyHashKey) && description != null && !description.isEmpty()) {
                            sslPinningFailedProperties.putOpt(Keys.amplitudePublicKeyHashKey, description);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Logged even when the response is null or no entry matched, in which case the properties
        // object is empty.
        TendAmplitude.logEvent(Keys.amplitudeAuthSslPinningFailed, sslPinningFailedProperties);
    }

    @Override
    public void onReconnected() {
        // A reconnect is handled as a fresh login success, so it runs the same analytics, push
        // registration and move to the main screen.
        onLoginSucceeded();
    }

    @Override
    public void onReconnectionFailed(int i) {
        onLoginFailed(i);
    }

    @Override
    public void onDeviceDetectionSucceeded(String deviceIp, String deviceId) {
        // The device address and id are not used; only the fact that a device was found matters
        // here.
        proceedToCameraSetup(true);
    }

    @Override
    public void onDeviceDetectionFailed(DeviceSetupManager.DetectionFailureReason detectionFailureReason) {

        //Run this code if/when the detection by the app failed
        DeviceSetupHelper.unbindProcessFromWifi(this);

        proceedToCameraSetup(false);
    }

    /**
     * Accepts only the "tendsecure" or "https" scheme with more than four path segments, the third
     * being "devices". For example, segments a, b, devices, 42, stream give device id "42" and
     * action "stream". Any action other than "stream" leaves all deep link fields unset.
     */
    private void processAppLinKData(Uri actionUri) {

        if (actionUri == null)
            return;

        String scheme = actionUri.getScheme();

        if (scheme.equals("tendsecure") || scheme.equals("https")) {
            List<String> segments = actionUri.getPathSegments();
            if (segments.size() > 4 && segments.get(2).equals("devices")) {

                String deviceId = segments.get(3);
                if (deviceId == null || deviceId.isEmpty())
                    return;

                String action = segments.get(4);
                if (action == null || action.isEmpty())
                    return;

                //Parse valid parameters
                if (action.equals("stream")) {
                    mDeepLinkDeviceId = deviceId;
                    mDeepLinkAction = action;

                    // The token comes from the accessToken query parameter and is null when that
                    // parameter is absent, so a link without it still sets device and action but
                    // not the token.
                    String accessToken = actionUri.getQueryParameter("accessToken");
                    if (action != null && !action.isEmpty()) {
                        mDeepLinkOauth2Token = accessToken;
                    } else {
                        mDeepLinkOauth2Token = null;
                    }
                }

            }
        }
    }
}
