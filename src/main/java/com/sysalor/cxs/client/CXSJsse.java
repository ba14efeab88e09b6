package com.sysalor.cxs.client;

import com.renriza.mobilesdk.LogUtils;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sets up the platform JSSE for https URL connections: a TLS context becomes the default socket
 * factory of HttpsURLConnection.
 */
public class CXSJsse implements Runnable {
    @Override
    public void run() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            LogUtils.println("CXSJsse: " + e);
        }
    }
}
