/*
 * Sends API requests on AsyncTask background threads and hands each result, a JsonServerResponse,
 * to a ResponseCallback from onPostExecute on the main thread. The static entry points each create
 * a fresh instance with no extra headers, then call one of four task builders:
 * executeRequestWithRetry (through sendJson and sendJsonWithBase), executeRequestAnyScheme,
 * executeJsonTask and executeMultipartPost. A builder resolves the URL from a base plus the
 * endpoint spec and, for GET and DELETE, appends a timestamp and the data as query parameters. It
 * then opens a connection whose shared headers are set by openHttpsConnection or
 * openHttpConnection, checks pinning after connecting over HTTPS, writes any body, and reads the
 * reply with readString or readBytes. The two retrying builders post themselves again after 401
 * and pass a redirect to redirectListener when one is set.
 */
package com.renriza.mobilesdk;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.URLUtil;

import com.sysalor.cxs.client.ValidPinsValidator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.ApiUrls.ApiEndpoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * RequestSender handles all API requests (send).
 */
class RequestSender {
    /**
     * Tag used in every log line and also passed to the pinning validator.
     */
    private static final String logTag = RequestSender.class.getSimpleName();
    /**
     * Read only in onPostExecute of the two retrying builders; while it is null, a redirect in the
     * response falls through to the 401 check and the normal callback.
     */
    private RedirectListener redirectListener;

    /**
     * Receives the redirect URL taken from a response, in place of the ResponseCallback, which is
     * then not called for that response.
     */
    interface RedirectListener{
        public void onRedirect(String redirectUrl);
    }

    Set<String> seenUrls = new HashSet<>();

    /**
     * Extra headers copied onto every connection after the standard ones, so a key with the same
     * name replaces the standard value. Null or empty adds nothing; the static entry points always
     * pass null.
     */
    private Map<String, String> optionalHeaders;

    /**
     * Keeps the given map reference as is, with no copy, so later changes to the map affect
     * requests opened afterwards.
     */
    RequestSender(Map<String, String> additionalHeaders) {
        optionalHeaders = additionalHeaders;
    }

    /**
     * Starts the retry counter at 0; each 401 retry adds one.
     */
    private void sendJson(final String tag, ApiEndpoint endpoint, final String[] namedParams, final JsonObject data, ResponseCallback listener) {
        sendJson(tag, endpoint, namedParams, data, listener, 0);
    }

    /**
     * Same as sendJson, except the caller chooses the base URL instead of relying on the default
     * one.
     */
    private void sendJsonWithBase(final String tag, final String apiUrl, ApiEndpoint endpoint, final String[] namedParams,
                                  final JsonObject data, ResponseCallback listener) {
        sendJsonWithBase(tag, apiUrl, endpoint, namedParams, data, listener, 0);
    }

    /**
     * A null base makes buildUrlWithBase fall back to ApiUrls.getApiBaseUrl(null), the general
     * base, and not to the base that ApiUrls keeps for this endpoint.
     */
    @SuppressLint("NewApi")
    private void sendJson(final String tag, ApiEndpoint endpoint, final String[] namedParams, final JsonObject data,
                          ResponseCallback listener, int retryCount) {
        executeRequestWithRetry(tag, null, endpoint.getSpec(), namedParams, data, listener, retryCount);
    }

    /**
     * The given apiUrl is used as the base. If it is null the default base is used; if it is empty
     * no URL is built and the result has code 0.
     */
    @SuppressLint("NewApi")
    private void sendJsonWithBase(final String tag, final String apiUrl, ApiEndpoint endpoint, final String[] namedParams,
                                  final JsonObject data, ResponseCallback listener, int retryCount) {
        executeRequestWithRetry(tag, apiUrl, endpoint.getSpec(), namedParams, data, listener, retryCount);
    }

    /**
     * Single-shot JSON request with no retry and no redirect handling. It uses the endpoint's own
     * base URL, and a 200 reply is returned as a BinaryResponse holding the raw bytes instead of
     * decoded text.
     */
    @SuppressLint("NewApi")
    private void executeJsonTask(final String tag, final ApiEndpoint endpoint, final String[] namedParams,
                                 final JsonObject data, final ResponseCallback listener) {
        AsyncTask<Void, Void, JsonServerResponse> task = new AsyncTask<Void, Void, JsonServerResponse>() {
            // Built when the task object is created, on the calling thread, so it reflects the
            // base URL and parameters at that moment; it is null when no base URL is configured.
            String url = buildUrlFromEnum(endpoint, namedParams);

            @Override
            protected JsonServerResponse doInBackground(Void... params) {

                JsonServerResponse jsonServerResponse = null;
                if (url == null) {
                    if (listener != null) {
                        listener.onResponseReceived(tag, new JsonServerResponse(0));
                    }
                    return null;
                }

                ApiEndpointSpec.HttpMethod method = endpoint.getSpec().getMethod();
                if ((method == ApiEndpointSpec.HttpMethod.GET) || (method == ApiEndpointSpec.HttpMethod.DELETE)) {
                    // A URL whose formatted spec already ends in "version=1&" has an open query
                    // string, so the timestamp is appended without "?". For example,
                    // ".../items?version=1&" becomes ".../items?version=1&timestamp=123&", while
                    // ".../items" becomes ".../items?timestamp=123&". The changing timestamp makes
                    // each URL distinct.
                    if (url.endsWith("version=1&")) {
                        url = url + "timestamp" + "=" + System.currentTimeMillis() + "&";
                    } else {
                        url = url + "?" + "timestamp" + "=" + System.currentTimeMillis() + "&";
                    }
                    // Each data entry is appended as key=value& exactly as getAsString returns it.
                    // Gson's getAsString throws for a nested JsonObject, so data should hold
                    // primitive values.
                    if (data != null && !data.isJsonNull()) {
                        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                            String key = entry.getKey();
                            String val = entry.getValue().getAsString();
                            url = url + key + "=" + val + "&";
                        }
                    }
                }

                HttpsURLConnection conn;
                // The default factory is initialised with a null KeyStore, which loads the
                // platform's default trust anchors. The first X509TrustManager it returns is
                // wrapped in X509TrustManagerExtensions for isPinningValid.
                TrustManagerFactory tmf = null;
                int responseCode = 0;
                try {
                    try {
                        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init((KeyStore) null);
                    } catch (Exception ignore) {
                        //ignore
                    }
                    X509TrustManager x509Tm = null;
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            x509Tm = (X509TrustManager) tm;
                            break;
                        }
                    }
                    X509TrustManagerExtensions x509TmEx = new X509TrustManagerExtensions(x509Tm);

                    // openHttpsJson casts the connection to HttpsURLConnection, so this URL must
                    // use https.
                    conn = openHttpsJson(url, method);
                    if (conn == null) {
                        if (listener != null) {
                            listener.onResponseReceived(tag, new JsonServerResponse(0));
                        }
                        return null;
                    }

                    // setDoOutput must come before connect. Pinning is checked right after connect
                    // and before the body is written, so when the check fails no request body is
                    // sent and a 400 response is returned.
                    if (method == ApiEndpointSpec.HttpMethod.POST || method == ApiEndpointSpec.HttpMethod.PUT) {
                        conn.setDoOutput(true);
                        conn.connect();
                        if (!isPinningValid(x509TmEx, conn)) {
                            return new JsonServerResponse(400);
                        }
                        if (data != null && !data.isJsonNull()) {
                            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                            String jsonstr = data.toString();
                            LogUtils.println("requestBody: " + jsonstr);
                            osw.write(jsonstr);
                            osw.close();
                        }
                    } else {
                        conn.connect();
                        if (!isPinningValid(x509TmEx, conn)) {
                            return new JsonServerResponse(400);
                        }
                    }

                    responseCode = conn.getResponseCode();
                    LogUtils.println(logTag, "responseCode=" + responseCode);
                    InputStream in;
                    // A 200 reply is kept as bytes. A code of 400 or more is read as text from the
                    // error stream, and any other code, such as 201 or 204, is read as text from
                    // the input stream.
                    if (responseCode == 200) {
                        in = conn.getInputStream();
                        byte[] contentBytes = readBytes(in);
                        jsonServerResponse = new BinaryResponse(responseCode, contentBytes);
                    } else if (responseCode >= 400) {
                        in = conn.getErrorStream();
                        String contentStr = readString(in);
                        jsonServerResponse = new JsonServerResponse(responseCode, contentStr);
                    } else {
                        in = conn.getInputStream();
                        String contentStr = readString(in);
                        jsonServerResponse = new JsonServerResponse(responseCode, contentStr);
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return jsonServerResponse;
            }

            @Override
            protected void onPostExecute(JsonServerResponse jsonServerResponse) {
                if (listener != null) {
                    listener.onResponseReceived(tag, jsonServerResponse);
                }
            }
        };
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to let
        // requests run in parallel; older versions run them in parallel with execute().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Connection for JSON bodies: same as openHttpsConnection with a UTF-8 JSON content type.
     */
    private HttpsURLConnection openHttpsJson(String urlStr, ApiEndpointSpec.HttpMethod method) throws IOException {
        return openHttpsConnection(urlStr, method, "application/json;charset=UTF-8");
    }

    /**
     * openConnection does not connect yet, so every header must be set here, before callers call
     * connect or getOutputStream. The Authorization header is added only when the session id is
     * non-null and non-empty.
     */
    private HttpsURLConnection openHttpsConnection(String urlStr, ApiEndpointSpec.HttpMethod method, String contentType) throws IOException {
        URL url = new URL(urlStr);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(method.name());

        // Partner ID, sessionId and Locale as headers
        String mPartnerId = SdkConfig.getPartnerId();
        String mLocale = SdkConfig.getLanguageId();

        conn.setRequestProperty("RenrizaPartnerId", mPartnerId);
        conn.setRequestProperty("RenrizaLocale", mLocale);
        String mSessionId = ServerManager.getSessionId();

        if (mSessionId != null && !mSessionId.equals("")) {
            conn.setRequestProperty("Authorization", "RenrizaSession " + mSessionId);
        }
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("AntiCSRF", "AntiCSRF");

        LogUtils.println(logTag, "request URL: " + urlStr);
        // The session id itself is never logged; only whether one is present.
        LogUtils.println(logTag, "mPartnerId: " + mPartnerId + ";   mLocale: " + mLocale + ";   mSessionId: " + (mSessionId != null ? "<hidden>" : null));
        LogUtils.println(logTag, "mOptionalHeaders is empty? " + (this.optionalHeaders == null || this.optionalHeaders.isEmpty()));
        if (this.optionalHeaders != null && !this.optionalHeaders.isEmpty()) {
            for (String key : this.optionalHeaders.keySet()) {
                conn.setRequestProperty(key, this.optionalHeaders.get(key));
            }
        }
        return conn;
    }

    /**
     * Main JSON request path, used by sendJson and sendJsonWithBase. Every 401 reply is retried on
     * the main thread after one second, up to six times, and a redirect goes to redirectListener
     * when one is set.
     */
    @SuppressLint("NewApi")
    private void executeRequestWithRetry(final String tag, final String apiUrl, final ApiEndpointSpec spec, final String[] namedParams,
                                         final JsonObject data, final ResponseCallback listener, final int retryCount) {
        AsyncTask<Void, Void, JsonServerResponse> task = new AsyncTask<Void, Void, JsonServerResponse>() {
            // Built once for this task; each retry creates a new task, so the URL and the
            // timestamp are rebuilt.
            String url = buildUrlWithBase(apiUrl, spec, namedParams);

            @Override
            protected JsonServerResponse doInBackground(Void... params) {
                JsonServerResponse jsonServerResponse = null;
                if (url == null) {
                    // No base URL: returns code 0, which onPostExecute delivers to the listener
                    // without a retry.
                    return new JsonServerResponse(0);
                }
                ApiEndpointSpec.HttpMethod method = spec.getMethod();
                if ((method == ApiEndpointSpec.HttpMethod.GET) || (method == ApiEndpointSpec.HttpMethod.DELETE)) {
                    // The "?" is always added here, so spec.format must return a path with no
                    // query string of its own. Values pass through Uri.encode but keys do not; a
                    // value "a b" becomes "a%20b".
                    url = url + "?" + "timestamp" + "=" + System.currentTimeMillis() + "&";
                    if (data != null && !data.isJsonNull()) {
                        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                            String key = entry.getKey();
                            String val = entry.getValue().getAsString();
                            url = url + key + "=" + Uri.encode(val) + "&";
                        }
                    }
                }

                HttpsURLConnection conn;
                TrustManagerFactory tmf = null;
                // Placeholder that is overwritten by getResponseCode, or set to 0 when an
                // IOException occurs.
                int responseCode = 404;
                // Logged bodies are split into pieces of at most this many characters.
                int CONTENT_CHUNK_SIZE = 4000;
                // Starts empty so that a failure before reading still yields a non-null body.
                String contentStr = "";
                try {
                    try {
                        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init((KeyStore) null);
                    } catch (Exception ignore) {
                        //ignore
                    }
                    X509TrustManager x509Tm = null;
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            x509Tm = (X509TrustManager) tm;
                            break;
                        }
                    }
                    X509TrustManagerExtensions x509TmEx = new X509TrustManagerExtensions(x509Tm);

                    conn = openHttpsJson(url, method);
                    if (conn == null) {
                        if (listener != null) {
                            listener.onResponseReceived(tag, new JsonServerResponse(0));
                        }
                        return null;
                    }

                    if (method == ApiEndpointSpec.HttpMethod.POST || method == ApiEndpointSpec.HttpMethod.PUT) {
                        conn.setDoOutput(true);
                        conn.connect();
                        // A pinning failure returns code 400. That is not 401, so onPostExecute
                        // passes it straight to the listener with no retry.
                        if (!isPinningValid(x509TmEx, conn)) {
                            return new JsonServerResponse(400);
                        }
                        if (data != null && !data.isJsonNull()) {
                            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                            String jsonstr = data.toString();
                            LogUtils.println("requestBody: " + jsonstr);
                            osw.write(jsonstr);
                            osw.close();
                        }
                    } else {
                        conn.connect();
                        if (!isPinningValid(x509TmEx, conn)) {
                            return new JsonServerResponse(400);
                        }
                    }

                    responseCode = conn.getResponseCode();

                    InputStream in;
                    // For codes of 400 and above HttpURLConnection serves the body on the error
                    // stream, and getInputStream would throw instead.
                    if (responseCode >= 400) {
                        in = conn.getErrorStream();
                    } else {
                        in = conn.getInputStream();
                    }
                    contentStr = readString(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Code 0 tells the listener that no HTTP status was obtained; contentStr keeps
                    // whatever was read before the failure, normally "".
                    responseCode = 0;
                }

                // The piece count is the ceiling of length/4000. For a length of 9000 it is 1 +
                // 8999/4000 = 3, giving pieces [0,4000), [4000,8000) and [8000,9000). A length of
                // 4000 stays at 1 piece, and 4001 gives 1 + 4000/4000 = 2. The last piece takes
                // the remainder, so it is never read past the end.
                if (contentStr != null) {
                    LogUtils.println(logTag, "Request URL: " + url + "; method=" + spec.getMethod().name() + "; responseCode=" + responseCode + "; contentStr: ");
                    int content_length = contentStr.length();
                    int chunk_size = 1;

                    if (content_length > CONTENT_CHUNK_SIZE) {
                        chunk_size = 1 + (content_length - 1) / CONTENT_CHUNK_SIZE;
                    }

                    for (int i = 0; i < chunk_size; i++) {
                        if ((i + 1) == chunk_size) {
                            LogUtils.println(contentStr.substring(i * CONTENT_CHUNK_SIZE));
                        } else {
                            LogUtils.println(contentStr.substring(i * CONTENT_CHUNK_SIZE, (i + 1) * CONTENT_CHUNK_SIZE));
                        }
                    }
                }

                jsonServerResponse = new JsonServerResponse(responseCode, contentStr);
                return jsonServerResponse;
            }

            @Override
            protected void onPostExecute(JsonServerResponse jsonServerResponse) {
                if(jsonServerResponse != null){
                    String redirectUrl = jsonServerResponse.getRedirect();
                    if(redirectUrl != null){
                        LogUtils.println(logTag, "redirectUrl = " + redirectUrl);
                        if(redirectListener != null){
                            redirectListener.onRedirect(redirectUrl);
                            return;
                        }
                    }
                }
                if (jsonServerResponse != null && jsonServerResponse.getResponseCode() == 401) {
                    if (retryCount < 6) {
                        Runnable r = new Runnable() {
                            public void run() {
                                executeRequestWithRetry(tag, apiUrl, spec, namedParams, data, listener, retryCount + 1);
                            }
                        };
                        // new Handler() binds to the looper of the current thread; onPostExecute
                        // runs on the main thread, so the retry is posted there and starts its new
                        // AsyncTask from it.
                        Handler h = new Handler();
                        h.postDelayed(r, 1000);
                        return;
                    }
                }
                if (listener != null) {
                    listener.onResponseReceived(tag, jsonServerResponse);
                }
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Returns false if the validator throws any Exception and true otherwise. The connection must
     * already be connected, which every caller does first.
     */
    private boolean isPinningValid(X509TrustManagerExtensions x509TmEx, HttpsURLConnection conn) {
        boolean pinningSuccess = true;
        try {
            ValidPinsValidator.getInstance().validatePinning(x509TmEx, conn, logTag);
        } catch (Exception e) {
            pinningSuccess = false;
        }
        return pinningSuccess;
    }

    /**
     * Like executeRequestWithRetry, but it also accepts non-https URLs. HTTPS goes through
     * pinning, while any other scheme uses a plain HttpURLConnection with no pinning check. Query
     * values are appended raw, with no Uri.encode. Its retries call this method again, so they
     * keep the same scheme handling.
     */
    @SuppressLint("NewApi")
    private void executeRequestAnyScheme(final String tag, final String apiUrl, final ApiEndpointSpec spec, final String[] namedParams,
                                         final JsonObject data, final ResponseCallback listener, final int retryCount) {
        AsyncTask<Void, Void, JsonServerResponse> task = new AsyncTask<Void, Void, JsonServerResponse>() {
            String url = buildUrlWithBase(apiUrl, spec, namedParams);

            @Override
            protected JsonServerResponse doInBackground(Void... params) {
                if (url == null) {
                    if (listener != null) {
                        listener.onResponseReceived(tag, new JsonServerResponse(0));
                    }
                    return null;
                }
                ApiEndpointSpec.HttpMethod method = spec.getMethod();
                if ((method == ApiEndpointSpec.HttpMethod.GET) || (method == ApiEndpointSpec.HttpMethod.DELETE)) {
                    url = url + "?" + "timestamp" + "=" + System.currentTimeMillis() + "&";
                    if (data != null && !data.isJsonNull()) {
                        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                            String key = entry.getKey();
                            String val = entry.getValue().getAsString();
                            url = url + key + "=" + val + "&";
                        }
                    }
                }

                int responseCode = 404;
                int CONTENT_CHUNK_SIZE = 4000;
                String contentStr = "";
                try {
                    // Decides the branch from the URL text alone; for the HTTPS branch the cast in
                    // openHttpsJson needs the connection to really be HTTPS.
                    if (URLUtil.isHttpsUrl(url)) {
                        TrustManagerFactory tmf = null;
                        HttpsURLConnection conn;
                        try {
                            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            tmf.init((KeyStore) null);
                        } catch (Exception ignore) {
                            //ignore
                        }
                        X509TrustManager x509Tm = null;
                        for (TrustManager tm : tmf.getTrustManagers()) {
                            if (tm instanceof X509TrustManager) {
                                x509Tm = (X509TrustManager) tm;
                                break;
                            }
                        }
                        X509TrustManagerExtensions x509TmEx = new X509TrustManagerExtensions(x509Tm);
                        conn = openHttpsJson(url, method);
                        if (conn == null) {
                            if (listener != null) {
                                listener.onResponseReceived(tag, new JsonServerResponse(0));
                            }
                            return null;
                        }

                        if (method == ApiEndpointSpec.HttpMethod.POST || method == ApiEndpointSpec.HttpMethod.PUT) {
                            conn.setDoOutput(true);
                            conn.connect();
                            // On a pinning failure this path reports a 400 response to the
                            // listener from the background thread and returns null, instead of
                            // returning the response to onPostExecute.
                            if (!isPinningValid(x509TmEx, conn)) {
                                if (listener != null) {
                                    listener.onResponseReceived(tag, new JsonServerResponse(400));
                                }
                                return null;
                            }
                            if (data != null && !data.isJsonNull()) {
                                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                                String jsonstr = data.toString();
                                LogUtils.println("requestBody: " + jsonstr);
                                osw.write(jsonstr);
                                osw.close();
                            }
                        } else {
                            conn.connect();
                            if (!isPinningValid(x509TmEx, conn)) {
                                if (listener != null) {
                                    listener.onResponseReceived(tag, new JsonServerResponse(400));
                                }
                                return null;
                            }
                        }

                        responseCode = conn.getResponseCode();

                        InputStream in;
                        if (responseCode >= 400) {
                            in = conn.getErrorStream();
                        } else {
                            in = conn.getInputStream();
                        }
                        contentStr = readString(in);
                        in.close();
                    } else {
                        HttpURLConnection conn;
                        conn = openHttpJson(url, method);
                        if (conn == null) {
                            if (listener != null) {
                                listener.onResponseReceived(tag, new JsonServerResponse(0));
                            }
                            return null;
                        }

                        // There is no explicit connect here: getOutputStream connects implicitly,
                        // and when there is no body getResponseCode does. No pinning check runs on
                        // this plain connection.
                        if (method == ApiEndpointSpec.HttpMethod.POST || method == ApiEndpointSpec.HttpMethod.PUT) {
                            conn.setDoOutput(true);
                            if (data != null && !data.isJsonNull()) {
                                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                                String jsonstr = data.toString();
                                LogUtils.println("requestBody: " + jsonstr);
                                osw.write(jsonstr);
                                osw.close();
                            }
                        } else {
                            conn.connect();
                        }

                        responseCode = conn.getResponseCode();

                        InputStream in;
                        if (responseCode >= 400) {
                            in = conn.getErrorStream();
                        } else {
                            in = conn.getInputStream();
                        }
                        contentStr = readString(in);
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    responseCode = 0;
                }

                // Same chunked logging as in executeRequestWithRetry: pieces of at most 4000
                // characters, with the last piece taking the remainder.
                if (contentStr != null) {
                    LogUtils.println(logTag, "Request URL: " + url + "; method=" + spec.getMethod().name() + "; responseCode=" + responseCode + "; contentStr: ");
                    int content_length = contentStr.length();
                    int chunk_size = 1;

                    if (content_length > CONTENT_CHUNK_SIZE) {
                        chunk_size = 1 + (content_length - 1) / CONTENT_CHUNK_SIZE;
                    }

                    for (int i = 0; i < chunk_size; i++) {
                        if ((i + 1) == chunk_size) {
                            LogUtils.println(contentStr.substring(i * CONTENT_CHUNK_SIZE));
                        } else {
                            LogUtils.println(contentStr.substring(i * CONTENT_CHUNK_SIZE, (i + 1) * CONTENT_CHUNK_SIZE));
                        }
                    }
                }

                JsonServerResponse jsonServerResponse = new JsonServerResponse(responseCode, contentStr);
                return jsonServerResponse;
            }

            @Override
            protected void onPostExecute(JsonServerResponse jsonServerResponse) {
                if(jsonServerResponse != null){
                    String redirectUrl = jsonServerResponse.getRedirect();
                    if(redirectUrl != null){
                        LogUtils.println(logTag, "redirectUrl = " + redirectUrl);
                        if(redirectListener != null){
                            redirectListener.onRedirect(redirectUrl);
                            return;
                        }
                    }
                }
                if (jsonServerResponse != null && jsonServerResponse.getResponseCode() == 401) {
                    if (retryCount < 6) {
                        Runnable r = new Runnable() {
                            public void run() {
                                executeRequestAnyScheme(tag, apiUrl, spec, namedParams, data, listener, retryCount + 1);
                            }
                        };
                        Handler h = new Handler();
                        h.postDelayed(r, 1000);
                        return;
                    }
                }
                if (listener != null) {
                    listener.onResponseReceived(tag, jsonServerResponse);
                }
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Uploads form fields and files as multipart/form-data over HTTPS. The endpoint must be POST,
     * and there is no retry or redirect handling. The boundary "*****" in the Content-Type header
     * must match the delimiters written by writeFilePart and writeFieldPart and by the closing
     * line below.
     */
    @SuppressLint("NewApi")
    private void executeMultipartPost(final String tag, final ApiEndpoint endpoint, final String[] namedParams,
                                      final MultipartFormData[] data, final ResponseCallback listener) {

        AsyncTask<Void, Void, JsonServerResponse> task = new AsyncTask<Void, Void, JsonServerResponse>() {
            String url = buildUrlFromEnum(endpoint, namedParams);

            @Override
            protected JsonServerResponse doInBackground(Void... params) {
                if (url == null) {
                    return new JsonServerResponse(0);
                }

                ApiEndpointSpec.HttpMethod method = endpoint.getSpec().getMethod();
                // Any method other than POST yields code 0 without opening a connection.
                if (!(method == ApiEndpointSpec.HttpMethod.POST)) {
                    return new JsonServerResponse(0);
                }

                HttpsURLConnection conn;
                TrustManagerFactory tmf = null;
                int responseCode = 404;
                String contentStr = "";

                try {
                    try {
                        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init((KeyStore) null);
                    } catch (Exception ignore) {
                        //ignore
                    }
                    X509TrustManager x509Tm = null;
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            x509Tm = (X509TrustManager) tm;
                            break;
                        }
                    }
                    X509TrustManagerExtensions x509TmEx = new X509TrustManagerExtensions(x509Tm);

                    conn = openHttpsConnection(url, method, "multipart/form-data;boundary=*****");
                    if (conn == null) {
                        return new JsonServerResponse(0);
                    }
                    conn.setDoOutput(true);
                    conn.connect();
                    // Checked after connect and before any part is written, so no file data leaves
                    // the device when pinning fails.
                    if (!isPinningValid(x509TmEx, conn)) {
                        return new JsonServerResponse(400);
                    }

                    OutputStream outputStream = conn.getOutputStream();
                    DataOutputStream request = new DataOutputStream(outputStream);
                    // Parts are written in array order. A type other than File or Field matches no
                    // case and writes nothing.
                    if (data != null && data.length > 0) {
                        for (MultipartFormData field : data) {
                            switch (field.getDataType()) {
                                case File:
                                    writeFilePart(outputStream, request, field.getFieldName(), field.getFieldFile());
                                    break;
                                case Field:
                                    writeFieldPart(request, field.getFieldName(), field.getFieldVale());
                            }
                        }
                    }

                    // The closing delimiter is the boundary with a trailing "--"; without it the
                    // server cannot find the end of the last part.
                    request.writeBytes("--*****--\r\n");
                    request.flush();
                    // Closing the request stream finishes the body before getResponseCode waits
                    // for the reply.
                    request.close();
                    responseCode = conn.getResponseCode();
                    InputStream in;
                    if (responseCode >= 400) {
                        in = conn.getErrorStream();
                    } else {
                        in = conn.getInputStream();
                    }
                    contentStr = readString(in);
                    in.close();
                } catch (IOException e) {
                    // An IOException thrown before getResponseCode leaves the code at 404 and the
                    // body at "".
                    e.printStackTrace();
                }

                LogUtils.println(logTag, " ; responseCode=" + responseCode + "; contentStr=" + contentStr);
                return new JsonServerResponse(responseCode, contentStr);
            }

            @Override
            protected void onPostExecute(JsonServerResponse jsonServerResponse) {
                if (listener != null) {
                    listener.onResponseReceived(tag, jsonServerResponse);
                }
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * The part header goes through the DataOutputStream and is flushed, and then the file bytes
     * are copied directly to the underlying stream. The flush keeps the header ahead of the file
     * content. writeBytes keeps only the low byte of each char, so field and file names should be
     * ASCII. No per-part Content-Type is sent.
     */
    private void writeFilePart(OutputStream outputStream, DataOutputStream request,
                               String fieldName, File uploadFile) throws IOException {
        request.writeBytes("--*****\r\n");
        request.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + uploadFile.getName() + "\"\r\n");
        request.writeBytes("\r\n");
        request.flush();
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytes;
            // Copies in 4 KiB blocks until read returns -1 at end of file; only the bytes actually
            // read are written from each block.
            while ((bytes = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytes);
            }
            outputStream.flush();
        } finally {
            // The file is closed even when a write fails; the exception still propagates to the
            // caller.
            inputStream.close();
        }

        request.writeBytes("\r\n");
        request.flush();
    }

    /**
     * Unlike the file header, this part is written through a UTF-8 writer, so non-ASCII values
     * survive. The writer is flushed but not closed, because closing it would close the shared
     * request stream before the remaining parts.
     */
    private void writeFieldPart(DataOutputStream request, String fieldName, String value) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(request, "UTF-8"));
        writer.write("--*****\r\n");
        writer.write("Content-Disposition: form-data; name=\"" + fieldName + "\"\r\n");
        writer.write("\r\n");
        writer.write(value);
        writer.write("\r\n");
        writer.flush();
    }



    /**
     * Plain-HTTP counterpart of openHttpsJson, used only by executeRequestAnyScheme for non-https
     * URLs.
     */
    private HttpURLConnection openHttpJson(String urlStr, ApiEndpointSpec.HttpMethod method) throws IOException {
        return openHttpConnection(urlStr, method, "application/json;charset=UTF-8");
    }

    /**
     * Sets the same headers as openHttpsConnection, so a header change has to be made in both
     * methods to keep HTTP and HTTPS requests alike.
     */
    private HttpURLConnection openHttpConnection(String urlStr, ApiEndpointSpec.HttpMethod method, String contentType) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method.name());

        // Partner ID, sessionId and Locale as headers
        String mPartnerId = SdkConfig.getPartnerId();
        String mLocale = SdkConfig.getLanguageId();

        conn.setRequestProperty("RenrizaPartnerId", mPartnerId);
        conn.setRequestProperty("RenrizaLocale", mLocale);
        String mSessionId = ServerManager.getSessionId();

        if (mSessionId != null && !mSessionId.equals("")) {
            conn.setRequestProperty("Authorization", "RenrizaSession " + mSessionId);
        }
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("AntiCSRF", "AntiCSRF");

        LogUtils.println(logTag, "request URL: " + urlStr);
        LogUtils.println(logTag, "mPartnerId: " + mPartnerId + ";   mLocale: " + mLocale + ";   mSessionId: " + (mSessionId != null ? "<hidden>" : null));
        LogUtils.println(logTag, "mOptionalHeaders is empty? " + (this.optionalHeaders == null || this.optionalHeaders.isEmpty()));
        if (this.optionalHeaders != null && !this.optionalHeaders.isEmpty()) {
            for (String key : this.optionalHeaders.keySet()) {
                conn.setRequestProperty(key, this.optionalHeaders.get(key));
            }
        }
        return conn;
    }

    /**
     * Reads one byte per call until -1 and returns them all; an empty stream gives an empty array.
     */
    private byte[] readBytes(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int data = inputStream.read();

        while (data != -1) {
            byteBuffer.write(data);
            data = inputStream.read();
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Decodes as UTF-8. readLine strips line terminators and they are not added back, so a body
     * "{\n\"a\":1\n}" becomes "{\"a\":1}". This is harmless for JSON but changes text whose
     * newlines matter.
     */
    private String readString(final InputStream inputStream) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuffer contentStr = new StringBuffer();
        String line;
        while ((line = r.readLine()) != null) {
            contentStr.append(line);
        }

        return contentStr.toString();
    }

    // Static Sending Methods

    static void sendRequest(final String tag, final String apiUrl, final ApiEndpointSpec spec, final String[] namedParams,
                            final JsonObject data, final ResponseCallback listener) throws RequestException {
        // The fresh instance has no optional headers and no redirectListener, so a redirect in the
        // response reaches the listener like any other response.
        RequestSender requestSender = new RequestSender(null);
        requestSender.executeRequestAnyScheme(tag, apiUrl, spec, namedParams, data, listener, 0);
    }

    static void sendJsonRequest(final String tag, final ApiEndpoint endpoint, final String[] namedParams, final JsonObject data,
                                final ResponseCallback listener) throws RequestException {
        // Goes through sendJson with retry count 0, so the default base URL from
        // ApiUrls.getApiBaseUrl(null) is used.
        RequestSender requestSender = new RequestSender(null);
        requestSender.sendJson(tag, endpoint, namedParams, data, listener);
    }

    static void sendJsonRequestWithBase(final String tag, final String apiUrl, final ApiEndpoint endpoint, final String[] namedParams, final JsonObject data,
                                        final ResponseCallback listener) throws RequestException {
        // Goes through sendJsonWithBase with retry count 0 and the caller's base URL.
        RequestSender requestSender = new RequestSender(null);
        requestSender.sendJsonWithBase(tag, apiUrl, endpoint, namedParams, data, listener);
    }

    static void executeJsonAsync(final String tag, final ApiEndpoint endpoint, final String[] namedParams, final JsonObject data,
                                 final ResponseCallback listener) throws RequestException {
        // Uses executeJsonTask: the endpoint's own base URL, a single attempt, and bytes for a 200
        // reply.
        RequestSender requestSender = new RequestSender(null);
        requestSender.executeJsonTask(tag, endpoint, namedParams, data, listener);
    }

    static void sendMultipartRequest(final String tag, final ApiEndpoint endpoint, final String[] namedParams, final MultipartFormData[] data,
                                     final ResponseCallback listener) throws RequestException {
        // Each call gets its own instance and AsyncTask, so concurrent uploads share no state
        // here.
        RequestSender requestSender = new RequestSender(null);
        requestSender.executeMultipartPost(tag, endpoint, namedParams, data, listener);
    }

    // Utils

    class RequestException extends Exception {
        private static final long serialVersionUID = 3376357718815785869L;
    }

    /**
     * Builds a tag of the form language[-script]-country; a null locale gives "en-US". The script
     * is read only on Lollipop and later, where Locale.getScript exists. For example, Chinese with
     * the Hant script in TW gives "zh-Hant-TW" there and "zh-TW" on older versions, and a locale
     * with no country, such as "fr", gives just "fr".
     */
    static String localeToTag(Locale locale) {
        if (locale == null)
            return "en-US";

        String result = locale.getLanguage();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String script = locale.getScript();
            if (script != null && !script.isEmpty())
                result = result + "-" + script;
        }
        String country = locale.getCountry();
        return (country == null || country.isEmpty()) ? result : result + "-" + country;
    }

    /**
     * Uses the base that ApiUrls returns for this endpoint; a null or empty base gives null, which
     * the tasks report as code 0. The base and the formatted spec are joined with no separator
     * added.
     */
    private static String buildUrlFromEnum(ApiEndpoint endpoint, String[] params) {
        String base = ApiUrls.getApiBaseUrl(endpoint);
        if (base == null || base.equals(""))
            return null;

        return base + endpoint.getSpec().format(params);
    }

    /**
     * Only a null base falls back to the default base. An explicitly empty base is not replaced
     * and gives null.
     */
    private static String buildUrlWithBase(String base, ApiEndpointSpec spec, String[] params) {
        if (base == null)
            base = ApiUrls.getApiBaseUrl(null);
        if (base == null || base.equals(""))
            return null;

        return base + spec.format(params);

    }
}
