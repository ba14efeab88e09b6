package com.sysalor.cxs.client;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens and connects a URLConnection under a time limit, to find out whether the server can be
 * reached. Once the caller has given up or is done (setIsReturned), a connection that the worker
 * still completes is closed.
 */
public class TimedURLConnection extends TimeoutHandler {
    private URL url;
    private String authType;
    private String authHeader;
    private Object sslContext;
    private URLConnection connection;
    private boolean isReturned = false;

    public TimedURLConnection(URL url, String authType, String authHeader, Object sslContext) {
        this.url = url;
        this.authType = authType;
        this.authHeader = authHeader;
        this.sslContext = sslContext;
    }

    @Override
    public Object execute() throws Exception {
        URLConnection con = url.openConnection();

        if ("BASIC".equals(authType) && authHeader != null) {
            if (url.getProtocol().equals("https"))
                con.setRequestProperty("Https-Proxy-Authorization", authHeader);
            else
                con.setRequestProperty("Proxy-Authorization", authHeader);
        }
        if (sslContext != null) {
            // the vendor https connection takes its context through setSSLContext
            for (Method m : con.getClass().getMethods()) {
                if (m.getName().equals("setSSLContext") && m.getParameterTypes().length == 1
                        && m.getParameterTypes()[0].isInstance(sslContext)) {
                    m.invoke(con, sslContext);
                    break;
                }
            }
        }
        con.setUseCaches(false);
        con.setAllowUserInteraction(false);
        con.connect();

        synchronized (this) {
            if (isReturned) {
                close(con);
                return null;
            }
            connection = con;
        }
        return con;
    }

    public void setIsReturned(boolean returned) {
        URLConnection con;
        synchronized (this) {
            isReturned = returned;
            con = returned ? connection : null;
            connection = null;
        }
        if (con != null) {
            close(con);
        }
    }

    private static void close(URLConnection con) {
        if (con instanceof HttpURLConnection) {
            ((HttpURLConnection) con).disconnect();
        }
    }
}
