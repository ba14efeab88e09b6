/*
 * Starts the app's SDK stack when the process starts. onCreate turns off SDK logging, prepares the
 * SDK with hosts read from shared preferences, and registers the push URL template. It then
 * initialises authentication before requesting mobile page URLs, followed by the account, events
 * and faces managers and analytics. All of that sits in one try block, so a failure part-way skips
 * the remaining SDK steps, but the callback handler and FPS setup still run. Decoder FPS limits
 * come from preferences when all three are cached; otherwise a background benchmark measures them
 * and reports back through OnVideoDecoderMaxFPS.
 */
package com.elmevel.tendsecure;

import android.app.Application;
import android.content.Context;

import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.CheckVideoDecoderPerformance;
import com.renriza.mobilesdk.CheckVideoDecoderPerformanceListener;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.EventsManager;
import com.renriza.mobilesdk.FacesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.util.MyStaticObject;
import com.elmevel.tendsecure.application.ApplicationCallBackHandler;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.amplitude.TendAmplitude;

public class TendApplication extends Application implements CheckVideoDecoderPerformanceListener, MobilePageUrlsManager.MobilePageUrlsListener {

    private static final String TAG = TendApplication.class.getSimpleName();
    /**
     * Set to the application instance in onCreate; getContext returns null if called before that.
     */
    private static Context theContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any SDK setup so code reached during initialisation can already use
        // getContext.
        theContext = this;

        LogUtils.setLoggingState(false);
        // An exception at any step below skips every later step in this block; it is only printed,
        // and startup continues.
        try {
            SdkConfig.prepareSdk(this, "Tend", "0");
            // Hosts come from shared preferences, so each launch uses the stored values rather
            // than fixed ones.
            SdkConfig.setApiHost(SharedPrefsHelper.getApiHost(this));
            SdkConfig.setWebsiteHost(SharedPrefsHelper.getWebsiteHost(this));
            SdkConfig.setAccessPointHost(SharedPrefsHelper.getAccessPointHost(this));


            ServerManager.setPushNotificationRegistrationURLString("https://push.example/apn/php/apns.php?task=register&appname={{appName}}&appversion={{appVersion}}&deviceuid={{deviceUuid}}&devicetoken={{deviceToken}}&devicename={{deviceName}}&devicemodel={{deviceModel}}&deviceversion={{deviceSystemVersion}}&pushbadge={{pushBadge}}&pushalert={{pushAlert}}&pushsound={{pushSound}}&os={{os}}&seedonk_user={{username}}");
            // init AuthenticationManager before retrieve mobile page url
            AuthenticationManager.init();

            // This application is the listener, and both callbacks are empty, so the retrieval
            // result is not acted on here.
            MobilePageUrlsManager.getInstance().retrieveMobilePageUrls(this);

            RenrizaAccountManager.init("YOUR_API_KEY");
            EventsManager.init();
            FacesManager.init();
            TendAmplitude.initialize(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs outside the try block, so it happens even when SDK setup threw.
        ApplicationCallBackHandler.init(this);

        initFPSSettings();
    }

    public static Context getContext() {
        return theContext;
    }

    /**
     * Cached limits are applied only when all three are positive; for example 30/30/0 fails the
     * check because of the zero VGA value, and a new benchmark is started.
     */
    public void initFPSSettings() {
        int fps1080p = SharedPrefsHelper.getFps1080p(this);
        int fps720p = SharedPrefsHelper.getFps720p(this);
        int fpsVGA = SharedPrefsHelper.getFpsVGA(this);
        if (fps1080p > 0 && fps720p > 0 && fpsVGA > 0) {
            LogUtils.println(TAG, "MaxFPS, 1080P="+fps1080p + ", 720P=" + fps720p + ", VGA=" + fpsVGA);
            MyStaticObject.setMaxDecodeFPS(fps1080p, fps720p, fpsVGA);
        } else {
            LogUtils.println("LibLoad", "check performance");
            // The benchmark runs on its own named thread so startup isn't blocked; its results
            // come back through OnVideoDecoderMaxFPS.
            new Thread(new CheckVideoDecoderPerformance(this, this), "CheckVideoDecodePfmcThread").start();
        }
    }

    /**
     * Stores the measured limits so the next launch takes the cached branch of initFPSSettings
     * (when all three are positive), then applies them right away.
     */
    @Override
    public void OnVideoDecoderMaxFPS(int fps1080P, int fps720p, int fpsVGA) {
        LogUtils.println(TAG, "OnVideoDecoderMaxFPS, 1080P="+fps1080P + ", 720P=" + fps720p + ", VGA=" + fpsVGA);
        SharedPrefsHelper.setFps1080p(this, fps1080P);
        SharedPrefsHelper.setFps720p(this, fps720p);
        SharedPrefsHelper.setFpsVGA(this, fpsVGA);
        MyStaticObject.setMaxDecodeFPS(fps1080P, fps720p, fpsVGA);
    }

    /**
     * Both page-URL callbacks are empty, so success and failure are treated the same.
     */
    @Override
    public void onMobilePageUrlsRetrievalSucceeded() {}

    @Override
    public void onMobilePageUrlsRetrievalFailed(int i, ErrorResponse errorResponse) {}
}
