/*
 * Sends the service-related API requests and turns their responses into cached data and listener
 * callbacks. Each request method builds a PendingRequest holding the endpoint type, the caller's
 * listener and, where needed, the device ID. It registers that entry in the shared
 * PendingRequestRegistry under the same key it hands to RequestSender.sendJsonRequest, with this
 * object as the ResponseCallback. When a response arrives, onResponseReceived removes the entry by
 * request ID and switches on its endpoint type. On HTTP 200 it caches parsed results in the
 * ServicesManager singleton, and in every case it casts the stored listener to the interface that
 * matches that type.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link com.renriza.mobilesdk.RequestSender} counterpart for {@link com.renriza.mobilesdk.ServicesManager}; it will
 * request data from server and process responses, handing off business logic to the Services module
 * as necessary.
 */
class ServicesRequestHandler implements ResponseCallback {

    /**
     * Get the list of products for a given {@code deviceId}. {@code deviceId} must be a valid one
     * associated with the current user session.
     *
     * @param sessionId session ID of current user session
     * @param deviceId string representing the ID of the device to check. It has to be a devise associated with current user
     * @param type See {@link com.renriza.mobilesdk.ServicesManager.BillingType}
     * @param listener if specified, a listener to receive async call backs about the result
     * of the request. Can be {@code null}.
     */
    void getProductsForDevice(String sessionId, String deviceId, ServicesManager.BillingType type, ServicesManager.ProductsForDeviceListener listener) {
        // The pending entry is registered before the request goes out so that it is already in the
        // registry when the response callback looks it up. The device ID is stored on it because
        // onResponseReceived reads it back from the entry to cache products and to call the
        // listener.
        try {
            // The device ID goes to the endpoint as a path parameter, not in the JSON body.
            String[] pathParams = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.SERVICES_PRODUCTS, listener);
            pendingRequest.putParam("deviceId", deviceId);
            PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
            JsonObject json = new JsonObject();
            // billingType is only added when a type is given; with null an empty JSON object is
            // sent.
            if (type != null)
                json.addProperty("billingType", type.getValue());
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.SERVICES_PRODUCTS, pathParams, json, this);
        } catch (RequestSender.RequestException e) {
            // A RequestException drops the pending entry and reports failure to the listener with
            // code -1, since no HTTP response was received.
            e.printStackTrace();
            PendingRequestRegistry.getInstance().removePending(sessionId);
            if (listener != null)
                listener.onProductsRetrievalFailed(deviceId, -1, null);
        }
    }

    /**
     * Get the available subscription products for a given device.
     *
     * @param sessionId session ID of current user session
     * @param deviceId ID of the device to check.
     * @param type See {@link com.renriza.mobilesdk.ServicesManager.BillingType}
     * @param listener callback to receive async result about the call. Can be {@code null}.
     */
    void getAvailableSubscriptionProductsForDevice(String sessionId, String deviceId, ServicesManager.BillingType type, ServicesManager.AvailableSubscriptionProductsForDeviceListener listener) {
        try {
            String[] pathParams = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.SERVICES_AVAILABLE_SUBSCRIPTION_PRODUCTS, listener);
            pendingRequest.putParam("deviceId", deviceId);
            PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
            JsonObject json = new JsonObject();
            if (type != null)
                json.addProperty("billingType", type.getValue());
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.SERVICES_AVAILABLE_SUBSCRIPTION_PRODUCTS, pathParams, json, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the device-scoped calls, this one has no path parameter and stores no device ID, so
     * its failure callback later receives null in place of a device ID.
     */
    void getUserLevelAvailableSubscriptionProducts(String sessionId, ServicesManager.BillingType type, ServicesManager.UserLevelAvailableSubscriptionProductsListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.SERVICES_USER_LEVEL_AVAILABLE_SUBSCRIPTION_PRODUCTS, listener);
            PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
            JsonObject json = new JsonObject();
            if (type != null)
                json.addProperty("billingType", type.getValue());
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.SERVICES_USER_LEVEL_AVAILABLE_SUBSCRIPTION_PRODUCTS, null , json, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieve the status of a device.
     * @param sessionId session ID of current user
     * @param deviceId ID of the device to really check. This must be an ID associated with current user.
     * @param listener callback to receive async result about the call.
     */
    void getServiceStatusFull(String sessionId, String deviceId, ServicesManager.ServiceStatusFullListener listener) {
        try {
            String[] pathParams = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.SERVICES_STATUS_FULL, listener);
            pendingRequest.putParam("deviceId", deviceId);
            PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
            // This endpoint is sent with no JSON body; only the device ID in the path selects what
            // is queried.
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.SERVICES_STATUS_FULL, pathParams, (JsonObject)null, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Activate free trial of service.
     * @param sessionId session ID of current user session
     * @param deviceId ID of device to be associated with the free trial.
     * @param productId ID of product to activate free trail for.
     * @param listener callback to call with result of request.
     */
    void activateFreeTrial(String sessionId, String deviceId, String productId, ServicesManager.TrialActivationListener listener) {
        try {
            // The device ID is also kept on the pending entry because the success callback reports
            // it back; the product ID is only sent, not kept.
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.SERVICE_ACTIVATE_FREE_TRIAL, listener);
            pendingRequest.putParam("deviceId", deviceId);
            PendingRequestRegistry.getInstance().addPending(sessionId, pendingRequest);
            JsonObject json = new JsonObject();
            // Both IDs travel in the JSON body, and no path parameters are used for this endpoint.
            json.add("deviceId", new JsonPrimitive(deviceId));
            json.add("productId", new JsonPrimitive(productId));
            RequestSender.sendJsonRequest(sessionId, ApiUrls.ApiEndpoint.SERVICE_ACTIVATE_FREE_TRIAL, null, json, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse serverResponse) {
        // The entry is removed before any checks, so a request ID is handled at most once. If the
        // response, the entry or its type is missing, the method returns without calling any
        // listener.
        PendingRequest pendingRequest = PendingRequestRegistry.getInstance().removePending(requestId);
        if (serverResponse == null || pendingRequest == null || pendingRequest.getType() == null)
            return;
        int responseCode = serverResponse.getResponseCode();
        // Each case casts the stored listener to the interface its request method accepted, so a
        // new endpoint needs both a request method and a case here. A type with no case falls
        // through the switch and is ignored.
        switch (pendingRequest.getType()) {
            case SERVICES_PRODUCTS:
                final String deviceId = pendingRequest.getParam("deviceId");
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject responseBody = serverResponse.getBody();
                    // The product array is expected under the list key. Without that key nothing
                    // is cached, yet the listener below still gets success, so success only means
                    // the call returned 200.
                    if (responseBody != null && responseBody.has("list")) {
                        // The anonymous TypeToken subclass keeps the ArrayList<Product> element
                        // type at runtime, which erasure would otherwise drop, so Gson builds
                        // Product objects rather than generic maps.
                        Type listType = new TypeToken<ArrayList<Product>>() {
                        }.getType();
                        List<Product> productList = JsonMapper.getDefaultGson().fromJson(responseBody.get("list"), listType);
                        ServicesManager.getInstance().cacheProducts(deviceId, productList);
                        LogUtils.println("----- size of productList for device " + deviceId + ": " + productList.size());
                        if (productList.size() > 0)
                            ServicesManager.getInstance().cacheProducts(deviceId, productList);
                    }
                    if (pendingRequest.getListener() != null)
                        ((ServicesManager.ProductsForDeviceListener)pendingRequest.getListener()).onProductsRetrievalSucceeded(deviceId);
                }
                else if (pendingRequest.getListener() != null) {
                    // For any non-200 code the body is parsed into an ErrorResponse and passed on
                    // with the status, for example a 404 reaches
                    // onProductsRetrievalFailed(deviceId, 404, error). Without a listener nothing
                    // is parsed.
                    ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((ServicesManager.ProductsForDeviceListener)pendingRequest.getListener()).onProductsRetrievalFailed(deviceId, responseCode, errorResponse);
                }
                break;
            case SERVICES_AVAILABLE_SUBSCRIPTION_PRODUCTS:
                // This variable needs a different name from deviceId because all case labels share
                // one switch scope.
                final String deviceId2 = pendingRequest.getParam("deviceId");
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject responseBody = serverResponse.getBody();
                    if (responseBody != null) {
                        // Here the body maps category names to product arrays. All arrays are
                        // merged into one list and the category names are only logged, so
                        // {"a":[p1,p2],"b":[p3]} yields three products cached for the device.
                        Set<Map.Entry<String,JsonElement>> entrySet = responseBody.entrySet();
                        if (entrySet != null) {
                            List<Product> allProducts = new ArrayList<>();
                            for(Map.Entry<String,JsonElement> entry : entrySet){
                                // entryKey is category of product list.
                                LogUtils.println("category of product list: " + entry.getKey());
                                Type listType = new TypeToken<ArrayList<Product>>(){}.getType();
                                allProducts.addAll((List<Product>) JsonMapper.getDefaultGson().fromJson(entry.getValue(), listType));
                            }

                            LogUtils.println("----- size of available productList for device " + deviceId2 + ": " + allProducts.size());
                            // An empty result, such as a body of {}, leaves the subscription cache
                            // untouched, though the listener is still told of success.
                            if (allProducts.size() > 0)
                                ServicesManager.getInstance().cacheSubscriptions(deviceId2, allProducts);
                        }
                    }
                    if (pendingRequest.getListener() != null)
                        ((ServicesManager.AvailableSubscriptionProductsForDeviceListener)pendingRequest.getListener()).onAvailableProductsRetrievalSucceeded(deviceId2);
                }
                else if (pendingRequest.getListener() != null) {
                    ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((ServicesManager.AvailableSubscriptionProductsForDeviceListener)pendingRequest.getListener()).onAvailableProductsRetrievalFailed(deviceId2, responseCode, errorResponse);
                }
                break;
            case SERVICES_USER_LEVEL_AVAILABLE_SUBSCRIPTION_PRODUCTS:
                // The body is parsed as in the per-device case, but the merged list is cached for
                // the user as a whole and no device ID is involved.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject responseBody = serverResponse.getBody();
                    if (responseBody != null) {
                        Set<Map.Entry<String,JsonElement>> entrySet = responseBody.entrySet();
                        if (entrySet != null) {
                            List<Product> allProducts = new ArrayList<>();
                            for(Map.Entry<String,JsonElement> entry : entrySet){
                            // entryKey is category of product list.
                                LogUtils.println("category of product list: " + entry.getKey());
                                Type listType = new TypeToken<ArrayList<Product>>(){}.getType();
                                allProducts.addAll((List<Product>) JsonMapper.getDefaultGson().fromJson(entry.getValue(), listType));
                            }
                            LogUtils.println("----- size of available productList for current user: " + allProducts.size());
                            if (allProducts.size() > 0)
                                ServicesManager.getInstance().cacheUserLevelSubscriptions(allProducts);
                        }
                    }
                    if (pendingRequest.getListener() != null)
                        ((ServicesManager.UserLevelAvailableSubscriptionProductsListener)pendingRequest.getListener()).onUserLevelAvailableProductsRetrievalSucceeded();
                } else if (pendingRequest.getListener() != null) {
                    // This failure callback receives null where the device-scoped variants pass a
                    // device ID.
                    ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((ServicesManager.UserLevelAvailableSubscriptionProductsListener)pendingRequest.getListener()).onUserLevelAvailableProductsRetrievalFailed(null, responseCode, errorResponse);
                }
                break;
            case SERVICE_ACTIVATE_FREE_TRIAL:
                // Success needs both HTTP 200 and a true success flag in the body. For example,
                // 200 with {"success":false} goes to onTrialActivationFailed with code 200.
                boolean success = false;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        // A missing body or a missing success field makes this line throw. The
                        // catch leaves success false, so the request counts as failed.
                        success = serverResponse.getBody().get("success").getAsBoolean();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (success) {
                    if (pendingRequest.getListener() != null) {
                        String deviceId3 = pendingRequest.getParam("deviceId");
                        ((ServicesManager.TrialActivationListener)pendingRequest.getListener()).onTrialActivationSucceeded(deviceId3);
                    }
                } else if (pendingRequest.getListener() != null) {
                    // The error body is parsed on every failure path, including a 200 whose
                    // success flag was false.
                    ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((ServicesManager.TrialActivationListener)pendingRequest.getListener()).onTrialActivationFailed(responseCode, errorResponse);
                }
                break;
            case SERVICES_STATUS_FULL:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (serverResponse != null) {
                        // ServiceStatusFull fills itself from the response body and is cached
                        // without the device ID, which is read back only for the listener.
                        ServiceStatusFull statusFull = new ServiceStatusFull();
                        statusFull.updateFromJson(serverResponse.getBody());
                        ServicesManager.getInstance().cacheServiceStatus(statusFull);
                    }
                    if (pendingRequest.getListener() != null) {
                        String deviceId4 = pendingRequest.getParam("deviceId");
                        ((ServicesManager.ServiceStatusFullListener)pendingRequest.getListener()).onServiceStatusFullRetrievalSucceeded(deviceId4);
                    }
                } else if (pendingRequest.getListener() != null) {
                    ErrorResponse errorResponse = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                    ((ServicesManager.ServiceStatusFullListener)pendingRequest.getListener()).onServiceStatusFullRetrievalFailed(responseCode, errorResponse);
                }
                break;
        }
    }

}
