/*
 * Detects a compatible camera access point, then drives a WebView through its setup pages.
 * Detection runs in an AsyncTask. First, the Wi-Fi gateway must equal the access-point host from
 * SdkConfig. Then CGI queries, answered with basic-auth credentials, return the model, brand and
 * partner id, and success sets deviceDetected. setupDevice requires that flag, so detection must
 * succeed first. setupDevice loads the device's preview page. Its WebViewClient arms an
 * authentication timeout that retries once with other credentials, and a gateway poll that runs
 * while the access-point list page shows. The device's finish page saves the account from its
 * query string and reports success.
 */
package com.renriza.mobilesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renriza.util.RenrizaEncryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * An instance of this class is used by application programmers for detecting/setting up a compatible APCam and
 * associate it with your account.
 *
 *@hide
 */

public class DeviceSetupManager  extends PendingStateStore {

    private static final String TAG = DeviceSetupManager.class.getSimpleName();
    /**
     * Static, so all instances share it. verifyDevice overwrites it with the verified gateway
     * address, and both the preview URL and isDeviceUrl read it.
     */
    private static String defaultDeviceIp = "192.168.1.22";
    private WebView webView;
    private DeviceSetupListener setupListener;
    /**
     * Counts consecutive poll checks that found a different gateway. It is reset when the list
     * page starts loading or when a check matches.
     */
    private int pollAttempts;

    /**
     * Holds the last "user:password" string built by getCredentials. The WebView auth callback and
     * the timeout retry both refresh it.
     */
    private String credentials = null;
    private String previewUrl = null;
    private String languageId = null;
    /**
     * Delay after the preview page starts loading before the authentication timeout task fires: 10
     * s.
     */
    private long authTimeoutMs = 10*1000;
    /**
     * Both Handlers are created without a Looper argument, so they post to the thread that
     * constructed this manager. The poll and timeout tasks therefore run on that thread.
     */
    private Handler pollHandler = new Handler();
    private Handler authHandler = new Handler();
    /**
     * Only the detectDevice result callbacks write this, and they run on the main thread.
     * setupDevice refuses to start while it is false.
     */
    private boolean deviceDetected = false;
    /**
     * Both values are decrypted with the default encryptor each time credentials are needed, so
     * replacing them changes what the next auth challenge answers. If decryption throws, the
     * strings are sent unchanged.
     */
    private String encryptedUsername = "IV9Q/9TTT7+7VInSlFnAgh==";
    private String encryptedPassword = "IV9Q/9TTT7+7VInSlFnAgh==";
    /**
     * Runs every 30 s while the access-point list page is showing and checks that the phone is
     * still on the device's Wi-Fi. A miss increments pollAttempts and reschedules. The third
     * consecutive miss (1, 2, then 3 > 2) reports LOADING_TIME_OUT and stops polling. A match
     * resets the count and reschedules.
     */
    private Runnable devicePollTask = new Runnable() {

        @Override
        public void run() {
            String deviceIp = DeviceSetupManager.getGatewayIp(webView.getContext());
            if (deviceIp == null || !deviceIp.equals(getAccessPointIp())) {
                pollAttempts++;
                if (pollAttempts > 2) {
                    setupListener.onDeviceSetupFailed(SetupFailureReason.LOADING_TIME_OUT);
                } else {
                    pollHandler.postDelayed(devicePollTask, 30*1000);
                }
            } else {
                pollAttempts = 0;
                pollHandler.postDelayed(devicePollTask, 30*1000);
            }
        }

    };

    /**
     * A single instance per manager. onPageStarted posts it for the preview page, and it is
     * removed when another page starts or the preview finishes.
     */
    AuthenticationTimeoutTask authTimeoutTask = new AuthenticationTimeoutTask();

    class AuthenticationTimeoutTask implements Runnable {
        /**
         * Counts firings over the life of this task; only the first firing retries.
         */
        private int runCount = 0;

        @Override
        public void run() {
            LogUtils.println(TAG,  "===== in APAuthenticationTimeoutTask");
            runCount++;
            if (runCount > 1) {   // the retry with the other credentials has timed out too
                if (setupListener != null) {
                    setupListener.onDeviceSetupFailed(SetupFailureReason.AUTHENTICATION_TIME_OUT);
                }
            } else if (webView != null) {
                // On the first firing, stops the stalled load, switches to the second credential
                // pair and reloads the preview. onPageStarted then arms this task again. If that
                // load also stalls for authTimeoutMs, the second firing reports
                // AUTHENTICATION_TIME_OUT.
                webView.stopLoading();
                setEncryptedUsername("iHPaGzrSZGc0qFEEuZJb7IbK9XDLzBTeTiop/eIvonY=");
                setEncryptedPassword("KaZR7rnlqDcix+cdpM5w6EjkLsKk/qSlwh94iJ18vgg=");
                credentials = getCredentials();
                webView.loadUrl(previewUrl);
            }
        }
    }

    /**
     * This interface defines a method to be used to report setup complete or failure when {@link #setupDevice(String serverAddress, WebView webView, DeviceSetupListener setupListener)}
     * is called.
     */
    public interface DeviceSetupListener {
        /**
         *
         * The method to be called when the APCam device has been successfully set up.<br>
         *
         */
        void onDeviceSetupSucceeded();

        /**
         *
         * When the call {@link #setupDevice(String serverAddress, WebView webView, DeviceSetupListener setupListener)}
         * has failed, this method is called, of which the argument gives the reason for the failure.
         */
        void onDeviceSetupFailed(SetupFailureReason reason);
    }

    /**
     * Listener for the detectDevice overload that also reports the device's partner id alongside
     * the brand.
     */
    public interface DeviceDetectionListener {
        void onDeviceDetectionSucceeded(String brandName, String partnerId);
        void onDeviceDetectionFailed(DetectionFailureReason reason);
    }

    /**
     * This interface defines methods to be used to report detection success or failure when {@link #detectDevice(Context, OnDeviceDetectionFinishedListener)}
     * is called.
     */
    public interface OnDeviceDetectionFinishedListener {

        /**
         *
         *  The method to be called when a compatible APCam device has been successfully located.  The argument has the brand/manufacturer name of the device.<br>
         *
         * @param brandName
         *
         */
        void onDeviceDetectionSucceeded(String brandName);

        /**
         *
         *  The method to be called when a compatible APCam device cannot be located or timed out.  The argument provides the reason for the failure.
         *
         * @param reason
         *
         */
        void onDeviceDetectionFailed(DetectionFailureReason reason);
    }

    /**
     *
     * This is a collection of the reasons for device detection failures.
     *
     */
    public enum DetectionFailureReason {
        /** Failed for unknown reasons.*/
        UNKNOWN,
        /** Timed out.*/
        TIME_OUT
    }

    /**
     *
     * This is a collection of the reasons for device setup failures.
     *
     */
    public enum SetupFailureReason {
        /** Failed for unknown reasons.*/
        UNKNOWN,
        /** No compatible APCam device detected. */
        NO_DEVICE_DETECTED,
        /** User provided invalid parameters for setup. */
        INVALID_PARAMETERS,
        /** Timed out while waiting for loading the camera UI. */
        LOADING_TIME_OUT,
        /** Timed out while authenticating with the APCam device. */
        AUTHENTICATION_TIME_OUT
    }

    /**
     * A null context or listener returns silently, with no callback. The background step verifies
     * the device and reads its brand. A null result means verification failed, while a verified
     * device with no brand yields "" and still counts as success. onPostExecute runs on the main
     * thread, where deviceDetected is updated before the listener is called.
     */
    @SuppressLint("NewApi")
    public void detectDevice(final Context context, final OnDeviceDetectionFinishedListener listener) {
        if (listener == null || context == null) {
            return;
        }

        AsyncTask<Void,Void,String> task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return detect((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                notifyResult((String) result);
            }

            protected String detect(Void... params) {
                String brandName = null;
                if (verifyDevice(context)) {
                    brandName = getBrandName(context);
                    if ( brandName == null ) {
                        brandName = "";
                    }
                }

                return brandName;
            }

            protected void notifyResult(String result) {
                if ( result != null ) {
                    deviceDetected = true;
                    listener.onDeviceDetectionSucceeded(result);
                } else {
                    deviceDetected = false;
                    listener.onDeviceDetectionFailed(DetectionFailureReason.UNKNOWN);
                }
            }
        };
        // From API 11 the thread pool executor is used, so these network queries run in parallel
        // with other AsyncTasks instead of queuing behind them.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }


    /**
     * Same flow as the other detectDevice, except that a verified device yields a two-element
     * array of brand and partner id, each defaulting to "". Success therefore also delivers the
     * partner id.
     */
    @SuppressLint("NewApi")
    public void detectDevice(final Context context, final DeviceDetectionListener listener) {
        if ( listener == null || context == null ) {
            return;
        }

        AsyncTask<Void,Void,String[]> task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return detect((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                notifyResult((String[])result);
            }

            protected String[] detect(Void... params) {
                String brandName = null;
                String devicePartnerId = null;
                String[] result = null;

                if (verifyDevice(context)) {
                    brandName = getBrandName(context);
                    if ( brandName == null ) {
                        brandName = "";
                    }

                    devicePartnerId = getPartnerId(context);
                    if ( devicePartnerId == null ) {
                        devicePartnerId = "";
                    }

                    LogUtils.println("-------- brandName=" + brandName + ";    devicePartnerId=" + devicePartnerId);
                    result = new String[] {brandName, devicePartnerId};
                }

                return result;
            }

            // Success requires exactly two elements; the background step returns null when
            // verification fails.
            protected void notifyResult(String[] result) {
                if ( result != null && result.length == 2 ) {
                    deviceDetected = true;
                    listener.onDeviceDetectionSucceeded(result[0], result[1]);
                } else {
                    deviceDetected = false;
                    listener.onDeviceDetectionFailed(DetectionFailureReason.UNKNOWN);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    /**
     * Reads the DHCP gateway of the current Wi-Fi connection as a dotted string. Detection, the
     * queries, the status clear and the poll all compare it with getAccessPointIp to confirm the
     * phone is on the device's network.
     */
    private static String getGatewayIp(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return intToIp(wm.getDhcpInfo().gateway);
    }

    // the access point's address without a port, as the Wi-Fi gateway reports it
    private static String getAccessPointIp() {
        return SdkConfig.getAccessPointHost().split(":")[0];
    }

    private static String intToIp(int i) {
        return ( i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    // do an http GET for the given cgi command line.
    // return a string that is the content of the html page after the HTTP GET command
    // If exception or failure, return null
    private String httpGet(Context context, String deviceIp, String cgiCommandLine) {
        // deviceIp is only checked for null here. The request itself goes to the SdkConfig host,
        // including any port.
        if ( deviceIp == null )  return null;
        HttpURLConnection urlConnection = null;
        String response = "";

        String urlString = "http://" + SdkConfig.getAccessPointHost() + cgiCommandLine;

        // Installs a 10 MB response cache through reflection, so the code still runs where that
        // class is absent. Any failure is ignored and the request proceeds uncached.
        try { //http response cache
            File httpCacheDir = new File(context.getCacheDir(), "http");
            Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class).invoke(null, httpCacheDir, 10L * 1024L * 1024L); //10mb
        } catch (Exception httpResponseCacheNotAvailable) {
        }

        // Authenticator.setDefault is process-wide, so it answers auth challenges for every
        // HttpURLConnection in the app. It reads the credential fields at challenge time, so a
        // later credential switch is picked up.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication () {
                try {
                    RenrizaEncryptor encryptor = RenrizaEncryptor.getDefaultEncryptor();
                    String usr = encryptor.decrypt(encryptedUsername);
                    String pwd = encryptor.decrypt(encryptedPassword);
                    return new PasswordAuthentication(usr, pwd.toCharArray());
                } catch (Exception e) {
                    e.printStackTrace();
                    return new PasswordAuthentication(encryptedUsername, encryptedPassword.toCharArray());
                }
            }
        });

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Both the connect and read timeouts are 10 s; exceeding either raises an IOException,
            // which returns null below.
            int connectTimeout = 10 * 1000; // 10 seconds
            int readTimeout = 10 * 1000; // 10 seconds
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            // go get it
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            // Each line is re-terminated with the platform separator. An empty body therefore
            // returns "" rather than null, and callers treat both as failure.
            StringBuffer lines = new StringBuffer("");
            String newLine = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                lines.append(line + newLine);
            }
            in.close();
            response = lines.toString();
            LogUtils.println(TAG + " " + response);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    // do an HTTP GET on the device to get the result of the cgi command.
    // getSystemSettings is tried first, then getOemInfo with the lower-cased command.
    private String queryDevice(Context context, String deviceIp, String cgiCommand) {
        String response = httpGet(context, deviceIp, "/goform/getSystemSettings?" + cgiCommand);
        if ( response == null || response.length() == 0 ) {
            // If getSystemSettings fails, then try getOemInfo:
            response = httpGet(context, deviceIp, "/goform/getOemInfo?" + cgiCommand.toLowerCase(Locale.ENGLISH));
            // If both queries fail, the fixed partner line below is returned, so this method never
            // yields null or "". getPartnerId and getBrandName parse it like a real reply, while
            // verifyDevice finds no model in it and fails.
            if ( response == null || response.length() == 0 ) {
                // if both queries fail, then assume a default partner device
                response = "PartnerID:Renriza";
            }
        }
        return response;
    }

    /**
     * The gateway must match the access-point host, and the model reply must contain the expected
     * model prefix. On success the static defaultDeviceIp is replaced, and the preview URL later
     * uses it.
     */
    private boolean verifyDevice(Context context) {
        boolean found = false;
        //get gateway ip
        String deviceIp = getGatewayIp(context);
        if (deviceIp == null || !deviceIp.equals(getAccessPointIp())) {
            return false;
        }
        String response = queryDevice(context, deviceIp, "systemModel&systemVersion=");
        if (response != null && response.contains("systemModel:Imogen-")) {
            found = true;
            defaultDeviceIp = deviceIp;
        }
        return found;
    }

    /**
     * Binds all of this process's sockets to the first Wi-Fi network found, so requests go over
     * Wi-Fi rather than another default network. Returns false below API 23, when there is no
     * ConnectivityManager, or when no Wi-Fi network is present.
     */
    @SuppressLint("NewApi")
    public boolean bindProcessToWifi(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            return false;
        }
        final ConnectivityManager connManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }
        Network[] networks = connManager.getAllNetworks();
        if (networks == null) {
            return false;
        }

        for (Network network : networks) {
            NetworkInfo networkInfo = connManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connManager.bindProcessToNetwork(network);
                return true;
            }
        }

        return false;

    }

    /**
     * Clears any process binding by passing null. Does nothing with a null context or below API
     * 23.
     */
    @SuppressLint("NewApi")
    public void unbindProcessFromWifi(Context context) {

        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            return;
        }
        final ConnectivityManager connManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            connManager.bindProcessToNetwork(null);
        }

    }
    
    private String getDeviceIp() {
        return DeviceSetupManager.defaultDeviceIp;
    }

    // true if the url is a page served by the APCam device itself
    private boolean isDeviceUrl(String url) {
        // Only plain http URLs whose host equals the verified device address qualify, so a
        // finish.asp page on any other host does not end setup.
        Uri uri = Uri.parse(url);
        return "http".equalsIgnoreCase(uri.getScheme()) && getDeviceIp().equals(uri.getHost());
    }

    /**
     * Returns "user:password". If decryption throws, the stored strings are joined unchanged.
     */
    private String getCredentials() {
        String username;
        String password;
        try {
            RenrizaEncryptor encryptor = RenrizaEncryptor.getDefaultEncryptor();
            username = encryptor.decrypt(this.encryptedUsername);
            password = encryptor.decrypt(this.encryptedPassword);
        } catch (Exception e) {
            username = this.encryptedUsername;
            password = this.encryptedPassword;
        }
        return username + ":" + password;
    }

    /**
     * Each reply line must split into exactly two parts on ':', so a value containing ':' is
     * skipped. A non-empty longBrandName returns at once; otherwise the last other two-part line
     * wins. For example, "brandName:Foo\nlongBrandName:Foo Cam" returns "Foo Cam". When every
     * query failed, the fallback partner line's value becomes the brand.
     */
    private String getBrandName(Context context) {
        String brandName = null;
        String deviceIp = getGatewayIp(context);
        if ( deviceIp == null || !deviceIp.equals(getAccessPointIp()) ) {
            return null;
        }

        String response = queryDevice(context, deviceIp, "brandName&longBrandName=");
        String lines[] = response.split("\n");
        for(String line:lines){
            // use the long brand name if exists, otherwise use old brand name.
            String[] location = line.split(":");
            if ( location.length != 2) {
                continue;
            }
            if (line.startsWith("longBrandName")) {
                brandName = line.split(":")[1];
                if (brandName != null && !brandName.equals("")) {
                    return brandName;
                }
            } else {
                brandName = line.split(":")[1];
            }
        }
        return brandName;
    }

    /**
     * Returns "" rather than null when the phone is off the device network or the reply is 11
     * characters or fewer. Otherwise the first two tokens split on ':' and newline are read, and
     * the second is kept only if the first is either key spelling. For example, "partnerId:AB\n"
     * gives "AB".
     */
    private String getPartnerId(Context context) {
        String partnerId = "";
        String deviceIp = getGatewayIp(context);
        if ( deviceIp == null || !deviceIp.equals(getAccessPointIp())) {
            return partnerId;
        }
        String response = queryDevice(context, deviceIp, "partnerId=");
        if (response == null || response.length() <= 11) {
            return partnerId;
        }

        StringTokenizer tokenizer = new StringTokenizer(response, ":\n");
        if (tokenizer.countTokens() >= 2) {
            String subString = tokenizer.nextToken();
            if ( subString.equals("partnerId") || subString.equals("PartnerID") ) {
                partnerId = tokenizer.nextToken();
            }
        }

        return partnerId;
    }

    /**
     * Sends the clear-setup-status command only when the phone is on the device network; the reply
     * is ignored.
     */
    public void clearAPCamSetupStatus(Context context) {
        String deviceIp = getGatewayIp(context);
        if (deviceIp == null || !deviceIp.equals(getAccessPointIp())) {
            return;
        }
        httpGet(context, deviceIp, "/goform/clearSetupStatus");
    }

    private void setEncryptedUsername(String encryptedUsername) {
        this.encryptedUsername = encryptedUsername;
    }
    private void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Checks run in order. A null listener returns with no callback. A missing detection then
     * reports NO_DEVICE_DETECTED, and a null WebView reports INVALID_PARAMETERS. The listener is
     * stored before these checks, and the poll and timeout tasks later report to it.
     */
    public void setupDevice(String serverAddress, WebView webView, final DeviceSetupListener setupListener) {
        if (setupListener == null) {
            return;
        }
        this.setupListener = setupListener;
        if (!deviceDetected) {
            this.setupListener.onDeviceSetupFailed(SetupFailureReason.NO_DEVICE_DETECTED);
            return;
        }

        if (webView == null) {
            this.setupListener.onDeviceSetupFailed(SetupFailureReason.INVALID_PARAMETERS);
            return;
        }

        this.webView = webView;
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                LogUtils.println(TAG, "**** need http auth ***** ");
                // Credentials are rebuilt from the encrypted fields on each challenge, so after
                // the timeout task switches pairs the new pair is sent. Any exception here leaves
                // the challenge unanswered.
                credentials = getCredentials();
                if (credentials != null && credentials.length() > 0) {
                    try {
                        StringTokenizer tokenizer = new StringTokenizer(credentials, ":");
                        String theUser = "";
                        if (tokenizer.hasMoreTokens()) {
                            theUser = tokenizer.nextToken().trim();
                        }
                        String thePwd = "";
                        if (tokenizer.hasMoreTokens()) {
                            thePwd = tokenizer.nextToken().trim();
                        }
                        handler.proceed(theUser, thePwd);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                LogUtils.println(TAG, "----- onPageStarted " + url);
                // previewUrl is set before the first loadUrl, so it is non-null here. The auth
                // timeout is armed whenever the preview starts and cancelled when any other page
                // starts, so it fires only if the preview load never finishes in time.
                if (url.contains(previewUrl) ) {
                    authHandler.postDelayed(authTimeoutTask, authTimeoutMs);
                } else {
                    authHandler.removeCallbacks(authTimeoutTask);
                }
                // The Wi-Fi poll runs only while the access-point list page is loaded; starting
                // any other page cancels it.
                if ( url.contains("aplist.asp") ) {
                    pollAttempts = 0;
                    pollHandler.postDelayed(devicePollTask, 30*1000);
                } else {
                    pollHandler.removeCallbacks(devicePollTask);
                }

                // Parses the credentials from the query string. For example,
                // ".../finish.asp?username=a%40b&password=x" splits on ?, = and & into the page
                // address, "username", "a%40b", "password" and "x". After the address is skipped
                // four tokens remain, and Uri.decode turns "a%40b" into "a@b". Save errors are
                // ignored, and success is reported even when fewer than four tokens remain.
                if ( url.contains("finish.asp") && isDeviceUrl(url) ) {
                    view.stopLoading();
                    StringTokenizer tokenizer = new StringTokenizer(url, "?=&");
                    if (tokenizer.hasMoreTokens()) {
                        tokenizer.nextToken();    // skip the page address
                    }
                    if (tokenizer.countTokens() >= 4) {
                        String theUser = "";
                        String thePwd = "";
                        if (tokenizer.nextToken().trim().equals("username")) {
                            theUser = Uri.decode(tokenizer.nextToken().trim());
                        }
                        if (tokenizer.nextToken().trim().equals("password")) {
                            thePwd = Uri.decode(tokenizer.nextToken().trim());
                        }
                        try {
                            RenrizaAccountManager.getInstance().saveAccount(theUser, thePwd);
                        } catch (Exception e) {
                        }
                    }

                    DeviceSetupManager.this.setupListener.onDeviceSetupSucceeded();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.println(TAG, "onPageFinished ----- url: " + url);
                // Finishing the preview load cancels the pending authentication timeout.
                if ( url.contains(previewUrl) ) {
                    LogUtils.println("----- onPageFinished; mLanguageId=" + languageId);
                    authHandler.removeCallbacks(authTimeoutTask);
                }
            }

        });

        // deviceIp comes from the last successful verifyDevice. The TZ parameter is the default
        // TimeZone id, for example "Europe/Paris".
        String deviceIp = getDeviceIp();
        String partnerId = SdkConfig.getPartnerId();
        String cameraLanguageTable = SdkConfig.getLanguageId();
        previewUrl = "http://" + deviceIp + "/apcam/for-android/" + "CamPreview.asp?RenrizaServerIp=" + serverAddress + "&PartnerId=" + partnerId + "&TZ=" + TimeZone.getDefault().getID() + "&LanguageId=" + cameraLanguageTable;
        webView.loadUrl(previewUrl);
    }

}
