/*
 * Checks Internet reachability off the main thread by resolving a public host name in an
 * AsyncTask, then reports the result to a listener.
 */
package com.elmevel.tendsecure.util;

import android.content.Context;
import android.os.AsyncTask;

import com.elmevel.tendsecure.setup.APCamHelper;

import java.net.InetAddress;

public class InternetConnHelper {
    public interface OnInternetPingListener {
        void onInternetPingSucceeded();

        void onInternetPingFailed();
    }

    public static void pingInternetService(final Context context, final OnInternetPingListener listener) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // stays false when it is AP CAM
                boolean blnExtResponse = false;
                try {
                    // The lookup is skipped for an AP camera, so that case always reports failure.
                    // A failed lookup throws, the catch below swallows it, and the result stays
                    // false.
                    if (!APCamHelper.checkIsAPCam(context)) {
                        InetAddress ipAddr = InetAddress.getByName("google.com");
                        blnExtResponse = !ipAddr.toString().equals("");
                    }
                } catch (Exception e) {
                    // Network issue
                }
                return blnExtResponse;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // onPostExecute runs on the UI thread, so exactly one listener callback is made
                // there; listener must not be null.
                if (aBoolean) {
                    listener.onInternetPingSucceeded();
                } else {
                    listener.onInternetPingFailed();
                }
            }
        };
        task.execute();
    }
}
