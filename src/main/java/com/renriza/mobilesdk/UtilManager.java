/*
 * Provides a lazily created singleton that fetches app version support information through an
 * AppVersionRequestHandler, tagging each request with an id from generateRequestId.
 */
package com.renriza.mobilesdk;

import java.util.Locale;

public class UtilManager extends PendingStateStore
{

    public interface OnAppVersionSupportRetrievalFinishedListener extends ApiMarker
    {
        void onAppVersionSupportRetrievalSucceeded(AppVersionSupportInfo appVersionInfo);

        void onAppVersionSupportRetrievalFailed(
            int responseCode,
            ErrorResponse errorResponse);
    }


    /*
     * Static values.
     */

    private static volatile UtilManager instance;
    /**
     * Guards creation of instance; volatile on instance makes the double-checked null test see a
     * fully built object.
     */
    private static final Object lock = new Object();


    /*
     * Attributes
     */

    private AppVersionRequestHandler requestSender;


    /*
     * Methods
     */

    private UtilManager()
    {
        requestSender = new AppVersionRequestHandler();
    }


    public static UtilManager getInstance()
    {
        if (UtilManager.instance == null)
        {
            // The manager wasn't initialized, so create it
            synchronized(lock)
            {
                // This second check stops two threads that both saw null from creating two
                // managers.
                if (instance == null)
                {
                    instance = new UtilManager();
                }
            }
        }

        return instance;
    }

    public void retrieveAppVersionSupport(
            Locale locale,
            OnAppVersionSupportRetrievalFinishedListener listener)
    {
        String requestId = generateRequestId();
        // A null locale falls back to the JVM default locale.
        Locale requestLocale = locale != null ? locale : Locale.getDefault();
        requestSender.requestAppVersionSupport(requestLocale, requestId, listener);
    }
}
