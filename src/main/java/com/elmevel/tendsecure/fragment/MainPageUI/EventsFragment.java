/*
 * Shows the events web page in a WebView and lets that page ask the app to save images, save
 * videos, share events or log out through a JavaScript bridge. onCreateView binds the views and
 * calls initViews, which sets up the WebView, its clients and its download listener. It then loads
 * either one event, when the arguments carry an eventId and the user is logged in, or the filtered
 * feed. Every action that writes to storage first goes through PermissionManager; while a request
 * is pending, the URL or share data is kept in fields and onRequestPermissionsResult runs the
 * action again. Downloads report progress through one shared snackbar, whose state is mirrored in
 * isDownloading.
 */
package com.elmevel.tendsecure.fragment.MainPageUI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sysalor.cxs.client.ValidPinsValidator;
import com.renriza.im.MediaScanListener;
import com.renriza.im.MediaScanner;
import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Event;
import com.renriza.mobilesdk.EventsManager;
import com.renriza.mobilesdk.FileUtils;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MobilePageUrl;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.util.RenrizaCookieManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.MainActivity;
import com.elmevel.tendsecure.activity.PetHighlightGenerateActivity;
import com.elmevel.tendsecure.events.main.MAOnEventFullScreenMode;
import com.elmevel.tendsecure.model.EventShareData;
import com.elmevel.tendsecure.util.GsonUtils;
import com.elmevel.tendsecure.util.PermissionManager;
import com.elmevel.tendsecure.util.TendWebChromeClient;
import com.elmevel.tendsecure.util.Utils;
import com.elmevel.tendsecure.util.amplitude.Keys;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;
import com.elmevel.tendsecure.view.TendWebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

/**
 * Implementing MediaScanListener lets saveVideoToAppFolder hand this fragment to MediaScanner,
 * which calls scanCompleted once the saved video has been indexed.
 */
@SuppressLint("SetJavaScriptEnabled")
public class EventsFragment extends Fragment implements MediaScanListener {

    /**
     * Log tag passed to LogUtils.println by the callbacks below.
     */
    private static final String TAG = EventsFragment.class.getSimpleName();
    
    private static final String CHAR_ENCODING_UTF8 = "UTF-8";

    /**
     * Marks alert messages that carry the result of externalCanGoUp() on devices older than
     * KitKat; onJsAlert strips this prefix and passes the rest to javaScriptResultCallback.
     */
    private static final String JAVA_SCRIPT_RESULT_PREFIX = "__canGoUp:";
    /**
     * Header names used by loadEventsPage and prepareHttpsURLConnection when they build requests.
     */
    private static final String HEADER_NAME_RENRIZA_PARTNER_ID = "RenrizaPartnerId";
    private static final String HEADER_NAME_RENRIZA_LOCALE = "RenrizaLocale";
    private static final String HEADER_NAME_AUTHORIZATION = "Authorization";
    private static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_NAME_ANTI_CSRF = "AntiCSRF";
    /**
     * filterUrls searches a finished page URL for these lowercase substrings to decide whether to
     * show the cancel text.
     */
    private static final String YOUTUBE = "youtube";
    private static final String GOOGLE = "google";
    private static final String FACEBOOK = "facebook";

    public static final int HTTP_TEMPORARY_REDIRECT = 307;

    /**
     * Progress overlay switched by showProgress and hideProgress; both check it for null because
     * they can run before binding or after the view is gone.
     */
    @BindView(R.id.progress_layout)
    View _progress;

    /**
     * These request codes tell onRequestPermissionsResult which action to run again once storage
     * permission is granted.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_IMAGE = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_SHARE = 3;

    private static final String[] PERMISSIONS_WRITE_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private String mEventId;
    private String mFilePath;
    /**
     * Sent as the filterModel path parameter of the feed page. onCreate replaces it with the
     * argument value, falling back to the same default.
     */
    private String mFilterModel = "homefeed";
    /**
     * Set to true whenever loadEventsPage cannot build or load a URL, and back to false after a
     * successful loadUrl call.
     */
    private boolean loadingFailed;

    /**
     * Held only on the pre-KitKat path of checkCanGoUp, because there the result comes back
     * through a JavaScript alert and not as a direct return value.
     */
    private ValueCallback<String> javaScriptResultCallback;

    private TendWebView wv;

    private Snackbar snackbar;
    /**
     * URL of an image or video whose save is waiting on a permission request;
     * onRequestPermissionsResult reads it to retry.
     */
    private String mediaDownloadUrl = null;
    /**
     * Set in shouldOverrideUrlLoading and cleared in onPageStarted, so onPageFinished runs
     * filterUrls only for loads that were not flagged as redirects.
     */
    private boolean isRedirected;
    /**
     * Remembers whether the pending image save should also open the email chooser once permission
     * is granted.
     */
    private boolean needToEmailImage = false;
    /**
     * Mirrors whether the downloading snackbar is showing; showSnackBar is the only place that
     * sets it.
     */
    boolean isDownloading;
    /**
     * Share request kept while storage permission is pending, so onRequestPermissionsResult can
     * call shareEventLink again.
     */
    private EventShareData eventShareData = null;
    private EventShareData mEventShareData = null;

    /**
     * Anchor view for the downloading snackbar.
     */
    @BindView(R.id.web_view_container)
    RelativeLayout webViewContainer;

    /**
     * Cancel text, shown while a third-party sign-in or video page is loaded in the WebView.
     */
    @BindView(R.id.cancel_text_view)
    TextView _cancelTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mEventId = bundle.getString("eventId");
            mFilterModel = bundle.getString("filterModel", "homefeed");
            // This flag assumes the host is a PetHighlightGenerateActivity; in any other activity
            // the cast throws ClassCastException.
            if (bundle.getBoolean("PetHighlightReel", false))
            {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                ((PetHighlightGenerateActivity)activity).hideActionBar(true);
            }
        }
    }

    /**
     * Steps back through the WebView's own history, not the fragment back stack.
     */
    @OnClick(R.id.btnPrevious)
    public void goBackPrevious()
    {
        if (wv == null) return;
        wv.goBack();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);

        // Binding must come before initViews so that _progress, _cancelTextView and
        // webViewContainer exist before any WebView callback uses them.
        ButterKnife.bind(this, rootView);

        initViews(rootView);

        return rootView;
    }

    /**
     * Logs an analytics view event each time the page becomes visible, and pauses or resumes the
     * WebView to match visibility. The super implementation is not called.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            TendAmplitude.logEvent(Keys.amplitudeEventsView);
        }
        if (wv != null) {
            if (isVisibleToUser) {
                wv.onResume();
            } else {
                wv.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        if (wv != null) {
            wv.onResume();
        }
        super.onResume();
        // Runs again on every resume, so a deep-linked event still loads if the user logged in
        // after initViews. The pushNotificationProcessed guard makes later calls no-ops.
        processPushNotification();
    }

    /**
     * Ensures the eventId from the arguments opens the single-event page at most once during this
     * fragment's life.
     */
    private boolean pushNotificationProcessed = false;

    /**
     * While fullscreen video is playing, follows the system auto-rotate setting. A value of 1
     * means auto-rotate is on and the sensor picks the orientation; any other value locks the
     * screen to portrait.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);
            Activity activity = getActivity();
            if (activity == null) return;
            if (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            LogUtils.println(TAG, "autoRotatePressed");
        }
    };

    /**
     * Passing true subscribes rotationObserver to the ACCELEROMETER_ROTATION setting, including
     * descendant URIs; passing false unsubscribes it. Nothing happens when no activity is
     * attached.
     */
    private void registerContentObserver(boolean flag) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (flag) {
            activity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
        } else {
            activity.getContentResolver().unregisterContentObserver(rotationObserver);
        }
    }

    @Override
    public void onPause() {

        if (wv != null) {
            wv.onPause();
        }
        // The overlay is hidden on pause so it does not stay up after a share flow left the
        // screen.
        hideProgress();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistered here as well, in case the fragment is destroyed while still in fullscreen
        // mode.
        registerContentObserver(false);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // The pending action is retried only when every requested storage permission is granted.
        // On denial the pending fields stay set but nothing runs.
        if (PermissionManager.isFullyGranted(PERMISSIONS_WRITE_STORAGE, permissions, grantResults)) {
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_STORAGE_FOR_SHARE:
                    if (eventShareData != null) {
                        shareEventLink(eventShareData);
                    }
                    break;
                case PERMISSION_REQUEST_WRITE_STORAGE_FOR_IMAGE:
                    if (mediaDownloadUrl != null) {
                        Context imageContext = getContext();
                        // The fields are copied into effectively final locals because the lambdas
                        // below need them, and the fields can change before the thread runs.
                        String finalImageDownloadUrl = mediaDownloadUrl;
                        boolean finalNeedToEmailImage = needToEmailImage;
                        // Runs on a new thread because saveToGallery does network and file I/O.
                        new Thread(() -> saveToGallery(imageContext, finalImageDownloadUrl, finalNeedToEmailImage), "SaveImageToGalleryThread").start();
                    }
                    break;
                case PERMISSION_REQUEST_WRITE_STORAGE:
                    if (mediaDownloadUrl != null) {
                        String finalMediaDownloadUrl = mediaDownloadUrl;
                        new Thread(() -> saveVideoToAppFolder(finalMediaDownloadUrl), "SaveVideoToGalleryThread").start();
                    }
                    break;
            }
        }
    }

    /**
     * Asks the page's externalCanGoUp() whether it can navigate up. On KitKat and later the
     * callback gets the result, JSON-encoded, directly from evaluateJavascript. Older devices
     * route it through an alert tagged with JAVA_SCRIPT_RESULT_PREFIX. Without a WebView the
     * callback is never called.
     */
    public void checkCanGoUp(final ValueCallback<String> callback) {

        if (wv == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            javaScriptResultCallback = callback;
            wv.loadUrl("javascript:alert(\"" + JAVA_SCRIPT_RESULT_PREFIX + "\"+externalCanGoUp())");
        } else {
            wv.evaluateJavascript("externalCanGoUp()", callback);
        }
    }

    /**
     * Tells the page to perform its own back navigation through externalBackButton(), using the
     * same two API-level paths as checkCanGoUp.
     */
    public void goUp() {
        if (wv == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            wv.loadUrl("javascript:externalBackButton()");
        } else {
            wv.evaluateJavascript("externalBackButton()", null);
        }
    }


    /**
     * A URL counts as pinned when chkEventsCert returns normally; any exception it throws, of any
     * type, gives false.
     */
    private boolean isUrlPinned(String url) {
        try {
            ValidPinsValidator.getInstance().chkEventsCert(url);
            return true;
        } catch (Exception ignore) {
        }

        return false;
    }

    @SuppressLint("AddJavascriptInterface")
    private void initViews(View rootView) {

        wv = rootView.findViewById(R.id.event_web_view);

        if (wv == null) return;

        // The activity serves as the Context for the JavaScript bridge; without one the WebView
        // stays unconfigured and no page is loaded.
        final Context context = getActivity();
        if (context == null) return;

        WebSettings webSettings = wv.getSettings();

        // Javascript
        webSettings.setJavaScriptEnabled(true);

        // Page scripts reach the JavaScriptInterface methods through this global name.
        wv.addJavascriptInterface(new JavaScriptInterface(context), "RenrizaAndroid");

        // HTML5 API flags
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDatabaseEnabled(true);
        // The app cache is stored in the application's cache directory.
        String absoluteCachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();
        wv.getSettings().setAppCachePath(absoluteCachePath);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAppCacheEnabled(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Zoom controls
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSaveFormData(true);

        // disable zoom
        wv.getSettings().setSupportZoom(false);

        // Lets page media start playing without a user tap, on API 17 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        wv.getSettings().setLoadWithOverviewMode(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loads the URL into the same view and returns false. Navigation therefore stays
                // inside the WebView, and the load is flagged as a redirect.
                String url = request.getUrl().toString();
                LogUtils.println("----- shouldOverrideUrlLoading: url=" + url);
                view.loadUrl(url);
                isRedirected = true;
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (isUrlPinned(url)) {
                    return super.shouldInterceptRequest(view, request);
                } else {
                    // Pinning failed: serve an empty response instead
                    ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());
                    return new WebResourceResponse("text/css", "UTF-8", stream);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!isRedirected) {
                    LogUtils.println(TAG, "onPageStarted");
                }
                // Cleared after every page start, so only the start that follows a flagged
                // override skips the log line.
                isRedirected = false;

            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                LogUtils.println(TAG, "onPageFinish => " + url);
                if (!isRedirected) {
                    // Updates the cancel text only for pages that were not reached through
                    // shouldOverrideUrlLoading.
                    filterUrls(url);
                }
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The message is forwarded only when a callback is waiting and the text after the prefix
        // is not empty. For example, "__canGoUp:true" passes "true".
        if (javaScriptResultCallback != null && message != null && message.startsWith(JAVA_SCRIPT_RESULT_PREFIX) && message.length() > JAVA_SCRIPT_RESULT_PREFIX.length()) {
            message = message.substring(JAVA_SCRIPT_RESULT_PREFIX.length(), message.length());
            javaScriptResultCallback.onReceiveValue(message);
        }
    
        // Confirming the alert lets the page script continue, and returning true stops the WebView
        // from showing its own dialog.
        result.confirm();
        return true;
    }
    });

        final View nonVideoLayout = rootView.findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = (ViewGroup) rootView.findViewById(R.id.videoLayout);

        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // TendWebChromeClient gets both layouts, the loading view and the WebView so it can move
        // video in and out of fullscreen. Progress updates are ignored here.
        TendWebChromeClient webChromeClient = new TendWebChromeClient(nonVideoLayout, videoLayout, loadingView, wv) {
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        };

        // Entering fullscreen hides the status bar, keeps the screen on, dims the system UI and
        // follows auto-rotate through rotationObserver. Leaving it undoes each step and locks the
        // screen to portrait. Both branches post MAOnEventFullScreenMode on EventBus so other
        // components can react.
        webChromeClient.setOnToggledFullscreen(fullscreen -> {

            if (fullscreen) {
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getActivity().getWindow().setAttributes(attrs);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                registerContentObserver(true);
                EventBus.getDefault().post(new MAOnEventFullScreenMode(true));
            } else {
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getActivity().getWindow().setAttributes(attrs);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                registerContentObserver(false);
                EventBus.getDefault().post(new MAOnEventFullScreenMode(false));
            }
        });

        // The URL and the other download arguments are ignored; the page's own saveContent()
        // function is called instead, on the same API-level split as checkCanGoUp.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                wv.loadUrl("javascript:saveContent()");
            } else {
                wv.evaluateJavascript("saveContent()", null);
            }
        });
        wv.setWebChromeClient(webChromeClient);

        // processPushNotification returns false when there is no usable deep link; in that case
        // the feed page loads instead.
        if (!processPushNotification()) {
            loadEventsPage(wv, null);
        }
    }

    /**
     * Plain substring matching. For example, a URL containing "youtube" anywhere, even in a query,
     * shows the cancel text. INVISIBLE hides the text but keeps its layout space.
     */
    private void filterUrls(String url) {

        if (url.contains(FACEBOOK) || url.contains(GOOGLE) || url.contains(YOUTUBE)) {
            _cancelTextView.setVisibility(View.VISIBLE);
        } else {
            _cancelTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Public entry point that reloads the feed page, with no specific event, into the fragment's
     * WebView.
     */
    public void loadEventsPage() {
        loadEventsPage(wv, null);
    }

    /**
     * Builds the page URL from a named template. A null eventId selects the feed template,
     * filtered by mFilterModel; otherwise the play-event template is used with the eventId as a
     * path parameter. Any missing template or empty URL sets loadingFailed and returns without
     * loading.
     */
    private void loadEventsPage(WebView webView, String eventId) {

        if (webView == null) {
            loadingFailed = true;
            return;
        }

        String eventsPageUrlStr = null;
        MobilePageUrl mobilePageUrl = null;

        final Map<String, String> urlParams = new HashMap<>();

        // Each page URL gets this fixed appVersion query parameter.
        urlParams.put("appVersion", "1.8.4");

        if (eventId != null) {

            // Load the play event page.
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("mobileDvrPlayEvent");
            if (mobilePageUrl == null){
                loadingFailed = true;
                return;
            }

            final Map<String, String> pathParams = new HashMap<>();
            pathParams.put("eventId", eventId);

            eventsPageUrlStr = mobilePageUrl.getMobilePageUrl(urlParams, pathParams);
        } else {
            mobilePageUrl = MobilePageUrlsManager.getInstance().getMobilePageUrl("mobileDvr");
            LogUtils.println("----- eventsPageUrl: " + mobilePageUrl);
            if (mobilePageUrl == null) {
                loadingFailed = true;
                return;
            }

            if (mFilterModel != null)
            {
                Map<String, String> pathParams = new HashMap<String, String>();
                pathParams.put("filterModel", mFilterModel);
                eventsPageUrlStr = mobilePageUrl.getMobilePageUrl(urlParams, pathParams);
            }
            else
            {
                eventsPageUrlStr = mobilePageUrl.getMobilePageUrl(urlParams, null);
            }

        }

        LogUtils.println("----- mobilePageUrlStr: " + eventsPageUrlStr);

        // Set the cookie.
        if (!RenrizaCookieManager.isCookieEnabled(eventsPageUrlStr)) {

            RenrizaCookieManager.removeAllCookiesFromWebView();
            RenrizaCookieManager.setSessionCookieForWebView(eventsPageUrlStr);
            LogUtils.println("----- cookie for mobile evevents page: " +
                    CookieManager.getInstance().getCookie(eventsPageUrlStr));
        }

        // Load the page.
        if (eventsPageUrlStr == null || eventsPageUrlStr.isEmpty()) {
            loadingFailed = true;
            return;
        }

        // The partner header here uses a fixed value, while prepareHttpsURLConnection reads it
        // from SdkConfig.
        Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
        additionalHttpHeaders.put(HEADER_NAME_RENRIZA_PARTNER_ID, "Tend");

        webView.loadUrl(eventsPageUrlStr, additionalHttpHeaders);
        loadingFailed = false;
    }

    /**
     * Returns true only when it has started loading a specific event. It returns false when the
     * deep link was already handled, there are no arguments, the user is not logged in, or the
     * eventId is null or empty; the caller then decides what to load.
     */
    private boolean processPushNotification() {

        if (pushNotificationProcessed) {
            return false;
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        }

        AuthenticationManager authManager = AuthenticationManager.getInstance();
        if(authManager == null || !authManager.isLoggedIn()) {
            return false;
        }

        String eventId = bundle.getString("eventId");
        if (eventId == null || eventId.equals("")) {
            return false;
        }

        loadEventsPage(wv, eventId);

        pushNotificationProcessed = true;
        return true;
    }

    /**
     * Downloads the image at urlStr into a new MediaStore image entry and shows a toast on
     * success. It returns false when a permission request was issued, the entry could not be
     * created or any step threw. When emailImage is set, it then opens an email chooser with the
     * new entry's Uri attached.
     */
    private boolean saveToGallery(final Context context, String urlStr, boolean emailImage)
    {
        boolean isSuccess = true;
    
        {
            // A true result is handled as "permission requested": the URL and email flag are
            // stored and onRequestPermissionsResult calls this method again later.
            if(PermissionManager.requestPermissions(PERMISSION_REQUEST_WRITE_STORAGE_FOR_IMAGE, this, PERMISSIONS_WRITE_STORAGE))
            {
                mediaDownloadUrl = urlStr;
                needToEmailImage = emailImage;
                return false;
            }
        }
    
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        Uri savedImageUri = null;
    
        try {
            connection = (HttpURLConnection) (new URL(urlStr).openConnection());
    
            input = new BufferedInputStream(connection.getInputStream());
    
            String imageFile = "Renriza CloudDVR";
            String imageDescription = "renriza snapshot -" +  imageFile;
            // The initial capacity of 7 matches the seven columns put below.
            ContentValues mediaValues = new ContentValues(7);
            mediaValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile);
            mediaValues.put(MediaStore.Images.Media.TITLE, imageFile);
            mediaValues.put(MediaStore.Images.Media.DESCRIPTION, imageDescription);
            mediaValues.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "renriza snapshot");
            mediaValues.put(MediaStore.Images.ImageColumns.BUCKET_ID, 111);
            mediaValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            mediaValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            // insert creates the gallery entry and returns the content Uri to write the bytes
            // into; null means no entry was made.
            savedImageUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaValues);

            if (savedImageUri != null) {
                byte data[] = new byte[8192];

                int count;
                output = context.getContentResolver().openOutputStream(savedImageUri);

                // read returns -1 at end of stream, which ends the loop; a 0-byte read writes
                // nothing and the loop continues.
                while ((count = input.read(data)) >= 0) {
                    if (output != null) {
                        output.write(data, 0, count);
                    }
                }

                String savedMsg = getString(R.string.image_saved);
                // This method runs off the UI thread, so the toast is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, savedMsg, Toast.LENGTH_LONG).show());
            } else {
                return false;
            }
    
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }  catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    
        if (emailImage)
        {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_STREAM, savedImageUri);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Renriza CloudDVR");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_str)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    
        return isSuccess;
    }

    /**
     * Streams the video at urlStr into a time-stamped .mp4 file and starts a media scan;
     * scanCompleted then dismisses the snackbar and shows a toast. It returns false if a
     * permission request was issued, a download is already in progress, storage is unavailable or
     * any step failed.
     */
    private boolean saveVideoToAppFolder(String urlStr)
    {
        boolean isSuccess = true;
        if(PermissionManager.requestPermissions(PERMISSION_REQUEST_WRITE_STORAGE, this, PERMISSIONS_WRITE_STORAGE))
        {
            mediaDownloadUrl = urlStr;
             return false;
        }

        // isDownloading is set by showSnackBar(true) just below, so a second call made while a
        // download is running returns at once.
        if(isDownloading)
            return false;

        showSnackBar(true);

        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            // The cast inside prepareHttpsURLConnection makes this path work only for https URLs.
            // An http URL throws ClassCastException, which the catch below turns into a false
            // result.
            connection = prepareHttpsURLConnection(urlStr, "");

            input = new BufferedInputStream(connection.getInputStream());

            if (!FileUtils.isExternalStorageWritable()) {
                showSnackBar(false);
                return false;
            }

            // The file name is "motion_" plus the local time in yyyy-MM-dd-HH-mm-ss form plus
            // ".mp4". With one-second resolution, two saves in the same second share a name.
            SimpleDateFormat dateForm0 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

            String record_time = dateForm0.format(new Date());
            StringBuilder fileNameStr = new StringBuilder();
            fileNameStr.append("motion_");
            fileNameStr.append(record_time);
            fileNameStr.append(".mp4");

            File outputFile = FileUtils.getFileInExternalStorageDir("Tend", fileNameStr.toString());
            if (outputFile == null) {
                showSnackBar(false);
                return false;
            }
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[8192];

            int count;

            while ((count = input.read(data)) >= 0) {
                output.write(data, 0, count);
            }

            // Closed here so the file is complete before scanning starts; the second close in the
            // finally block has no effect on a FileOutputStream.
            output.close();

            MediaScanner mediaScanner = new MediaScanner();
            mediaScanner.setMediaScanListener(this);
            mediaScanner.scanMediaByName(outputFile.getAbsolutePath(), R.string.record_save);

        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
            showSnackBar(false);
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }  catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return isSuccess;
    }

    /**
     * Downloads linkUrl into the "Tend" external storage folder under the given name and returns
     * the file. It returns null when storage is not writable or no file could be made. On any
     * exception the partial file is deleted and null is returned. No extra headers are sent.
     */
    final File downloadShareVideo(String filename, String linkUrl) {
        HttpURLConnection connection = null;
        InputStream input = null;
        File outputFile = null;
        OutputStream output = null;
        try {
            connection = (HttpURLConnection) (new URL(linkUrl).openConnection());

            input = new BufferedInputStream(connection.getInputStream());

            if (!FileUtils.isExternalStorageWritable()) {
                return null;
            }

            outputFile = FileUtils.getFileInExternalStorageDir("Tend", filename);
            if (outputFile == null) {
                return null;
            }
            output = new FileOutputStream(outputFile);

            byte[] data = new byte[8192];

            int count;

            while ((count = input.read(data)) >= 0) {
                output.write(data, 0, count);
            }

            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (outputFile != null) {
                outputFile.delete();
            }
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return outputFile;
    }

    /**
     * Looks for a file of this name that an earlier share already downloaded, directly under
     * external storage in "Tend". It returns null when the folder or the file is missing, or on
     * any exception.
     */
    final File getExistFile(String filename) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "Tend");
            if (!dir.exists()) {
                return null;
            }
            File file = new File(dir, filename);
            return file.exists() ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The change is posted to the UI thread, so callbacks running on other threads can call this.
     */
    private void showProgress() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (_progress != null) {
                _progress.setVisibility(View.VISIBLE);
            }
        });
    }

    final void hideProgress() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (_progress != null) {
                _progress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Called by MediaScanner after the saved video is indexed. msgId is the string resource passed
     * to scanMediaByName, and getString can throw once the fragment is detached, which is why it
     * is wrapped.
     */
    @Override
    public void scanCompleted(String path, final int msgId) {

        showSnackBar(false);
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                String msg = getString(msgId);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Once permission is granted, fetches the event. If the event is already public, its existing
     * share code is used; otherwise addShareCode makes one first. The progress overlay stays up
     * until the share chooser opens or a step fails.
     */
    private void shareEventLink(EventShareData info) {
        if (PermissionManager.requestPermissions(PERMISSION_REQUEST_WRITE_STORAGE_FOR_SHARE, this, PERMISSIONS_WRITE_STORAGE)) {
            eventShareData = info;
        } else {
            showProgress();
            EventsManager.getInstance().retrieveEventInfo(info.getId(), new EventsManager.OnEventInfoRetrievalListener() {
                @Override
                public void onEventInfoRetrievalSucceeded(Event event) {
                    if (event.isSharedPublic()) {
                        prepareShareData(info.getId(), info.getDownloadUri(), event.getShareCode());
                    } else {
                        addShareCode(info);
                    }
                }

                @Override
                public void onEventInfoRetrievalFailed() {
                    hideProgress();
                }
            });
        }
    }

    private void prepareShareData(String eventId, String downloadUri, String shareCode) {

        // The code is appended directly, so downloadUri must already end with "?" or "&". For
        // example, "x?" with code "abc" gives "x?shareCode=abc".
        final String shareLink = downloadUri + "shareCode=" + shareCode;
        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                showSnackBar(true);
                // Reuses a cached file named "motion_" + eventId + ".mp4" when one exists;
                // otherwise it downloads the shared link under that same name.
                String filename = "motion_" + eventId + ".mp4";
                File videoFile = getExistFile(filename);
                if (videoFile == null) {
                    showSnackBar(true);
                    videoFile = downloadShareVideo(filename, shareLink);
                }
                return videoFile;
            }

            @Override
            protected void onPostExecute(File result) {
                if (result != null) {
                    // When the snackbar is up, the file is scanned first so the chooser gets a
                    // content Uri from MediaScannerConnection; otherwise a plain file Uri is
                    // shared. A null result only clears the UI.
                    if (isDownloading) {
                        showSnackBar(false);
                        if (Utils.isActivityAlive(getActivity())) {
                            MediaScannerConnection.scanFile(getActivity(), new String[]{result.getAbsolutePath()}, null, (path, uri) -> {
                                hideProgress();
                                handleShareChooser(shareLink, uri);
                            });
                        }
                    } else {
                        hideProgress();
                        handleShareChooser(shareLink, Uri.fromFile(result));
                    }
                } else {
                    if (isDownloading) {
                        showSnackBar(false);
                    }
                    hideProgress();

                }
            }
        };
        // From Honeycomb on, the thread pool runs the task in parallel with other AsyncTasks
        // instead of the default serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Continues the share flow once the server has stored a new share code. Note that it passes
     * the share data's video URI, where the public-event path in shareEventLink passes the
     * download URI.
     */
    private class EventUpdateCallback implements EventsManager.OnEventUpdateListener {
        private EventShareData eventShareData;
        private String shareCode;

        private EventUpdateCallback(EventShareData eventShareData, String shareCode) {
            this.eventShareData = eventShareData;
            this.shareCode = shareCode;
        }

        @Override
        public void onEventUpdateSucceeded(String eventId) {
            prepareShareData(eventShareData.getId(), eventShareData.getVideoUri(), shareCode);
        }

        @Override
        public void onEventUpdateFailed() {
            hideProgress();
        }
    }

    private void addShareCode(EventShareData info) {
        // A random UUID is used as the new share code, and the event is marked public in the same
        // update.
        String shareCode = UUID.randomUUID().toString();
        Event event = new Event(info.getId());
        event.setShareCode(shareCode);
        event.setSharedPublic(true);
        EventsManager.getInstance().updateEventInfo(event, new EventUpdateCallback(info, shareCode));
    }

    final void handleShareChooser(String downloadUri, Uri shareUri) {

        Activity activity = getActivity();
        if (activity == null) return;

        final PackageManager pm = activity.getPackageManager();
        List<LabeledIntent> intentList = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();

        Intent main = new Intent(Intent.ACTION_SEND);
        main.setType("video/*");
        final List<ResolveInfo> videoShareList = pm.queryIntentActivities(main, 0);

        for (int i = 0; i < videoShareList.size(); i++) {
            ResolveInfo res                = videoShareList.get(i);
            final String    packageName      = res.activityInfo.packageName;
            final String    processName      = res.activityInfo.name;
            // Video targets skip packages whose names contain "email" or match the two Google
            // package prefixes, so those apps can only appear later as text targets.
            if (!packageName.contains("email") && !packageName.contains("com.google.android.gm")
                    && !packageName.contains("com.google.android.apps.docs") ) {
                final Intent packageIntent = new Intent(Intent.ACTION_SEND);
                packageIntent.setComponent(new ComponentName(packageName, processName));
                packageIntent.setType("video/*");
                packageIntent.putExtra(Intent.EXTRA_TITLE, "Tend");
                packageIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tend_events));
                packageIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                intentList.add(new LabeledIntent(packageIntent, packageName, res.loadLabel(pm), res.icon));
                packageNames.add(packageName);
            }
        }
        main = new Intent(Intent.ACTION_SEND);
        main.setType("text/plain");
        final List<ResolveInfo> resolvedIntentInfoList = pm.queryIntentActivities(main, 0);
        for (int i = 0; i < resolvedIntentInfoList.size(); i++) {
            ResolveInfo res                = resolvedIntentInfoList.get(i);
            final String    packageName      = res.activityInfo.packageName;
            final String    processName      = res.activityInfo.name;
            // Text targets skip the docs package, skip other packages under com.elmevel except
            // this app itself, and skip any package already listed as a video target so no app
            // appears twice.
            if (!packageName.contains("com.google.android.apps.docs") && (!packageName.contains("com.elmevel") || packageName.equals(activity.getApplicationContext().getPackageName()))
                    && !packageNames.contains(packageName)) {
                final Intent packageIntent = new Intent(Intent.ACTION_SEND);
                packageIntent.setComponent(new ComponentName(packageName, processName));
                packageIntent.setType("text/plain");
                packageIntent.putExtra(Intent.EXTRA_TITLE, "Tend");
                packageIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tend_events));
                packageIntent.putExtra(Intent.EXTRA_TEXT, downloadUri);
                intentList.add(new LabeledIntent(packageIntent, packageName, res.loadLabel(pm), res.icon));
            }
        }
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Intent chooser = Intent.createChooser(shareIntent, getString(R.string.chooser_title));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        startActivity(chooser);
    }

    /**
     * Creates the snackbar once, anchored to webViewContainer and shown until dismissed. Every
     * call also records the requested state in isDownloading.
     */
    final void showSnackBar(boolean showProgress) {
        if (snackbar == null) {
            snackbar = Snackbar.make(webViewContainer, getString(R.string.downloading), Snackbar.LENGTH_INDEFINITE);
        }
        isDownloading = showProgress;

        if (showProgress) {
            snackbar.show();
        } else {
            snackbar.dismiss();
        }
    }

    /**
     * WebView calls these methods on its own JavaScript thread, not the UI thread, which is why UI
     * changes below go through runOnUiThread.
     */
    private class JavaScriptInterface {

        Context context;

        JavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void backButton(final String page) {
            // Only the "highlights" page pops the fragment back stack; other values are ignored,
            // and a null page throws.
            if (page.equals("highlights")) {
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }
        }



        @JavascriptInterface
        public void mediaShareSuccess(boolean flag) {
            Activity activity = getActivity();
            // A success report from the page hides the cancel text shown for third-party pages.
            if (flag && activity != null) { activity.runOnUiThread(() -> _cancelTextView.setVisibility(View.INVISIBLE)); }
        }

        @JavascriptInterface
        public void saveImage(String url) {
            // saveToGallery runs directly on the bridge thread here, so its network and file work
            // blocks that thread until it finishes.
            saveToGallery(context, url, false);
        }

        @JavascriptInterface
        public void emailImage(String url) {
            saveToGallery(context, url, true);
        }

        @JavascriptInterface
        public void savevideo(String url)
        {
            // Video saves start on their own thread so the page's bridge call returns at once.
            new Thread(() -> saveVideoToAppFolder(url), "SaveVideoToGalleryThread").start();
        }

        @JavascriptInterface
        public void shareEvent(String json)
        {
            // The page sends URL-encoded JSON; input that does not decode to share data is
            // dropped.
            EventShareData info = decodeJson(json);
            if (info == null) return;
            shareEventLink(info);
        }

        @JavascriptInterface
        public void expired(final String reason) {
            FragmentActivity activity = getActivity();
            // Logs out only when hosted in MainActivity; the reason string is not used.
            if (!(activity instanceof MainActivity)) return;
            ((MainActivity)activity).logout();
        }
    }

    @Nullable
    private EventShareData decodeJson(String url) {
        EventShareData info = null;
        try {
            url = URLDecoder.decode(url, CHAR_ENCODING_UTF8);
            info = GsonUtils.getGson().fromJson(url, EventShareData.class);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Prepares HTTPs GET connection.
     *
     * @param fullUrlStr url string
     * @param bodyStr unused
     * @return the connection
     * @throws IOException the io exception
     */
    private HttpsURLConnection prepareHttpsURLConnection(String fullUrlStr, String bodyStr) throws IOException {
        URL url = new URL(fullUrlStr);
        HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
        httpConn.setRequestMethod("GET");

        String partnerId = SdkConfig.getPartnerId();
        String language = SdkConfig.getLanguageId();

        httpConn.setRequestProperty(HEADER_NAME_RENRIZA_PARTNER_ID, partnerId);
        httpConn.setRequestProperty(HEADER_NAME_RENRIZA_LOCALE, language);

        // The session Authorization header is added only when a session id exists and the URL
        // passes isUrlPinned, so an unpinned URL is requested without it.
        String renrizaSessionId = ServerManager.getSessionId();
        if (renrizaSessionId != null && !renrizaSessionId.equals("") && isUrlPinned(fullUrlStr)) {
            httpConn.setRequestProperty(HEADER_NAME_AUTHORIZATION, "RenrizaSession " + renrizaSessionId);
        }

        httpConn.setRequestProperty(HEADER_NAME_CONTENT_TYPE, "application/mp4");
        httpConn.setRequestProperty(HEADER_NAME_ANTI_CSRF, "AntiCSRF");
        return httpConn;
    }
}
