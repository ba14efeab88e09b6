/*
 * Builds and sends the scheduler requests for list, get, update, add and delete. Each request is
 * tagged with the caller's request id so the given callback can match the reply. Schedulers are
 * turned into a JSON tree with the shared Gson instance. Ids go as a one-element path argument
 * array. The catch blocks only print a RequestException and do not call the callback.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** contains client side request methods to access the schedulers api. */
class SchedulerApi {

    /**
     * List all of the schedulers on the device.
     */
    void listSchedulers(String requestId, String deviceId, ResponseCallback callback) {
        try {
            JsonObject params = new JsonObject();
            // The device id goes in the JSON body, not as a path argument.
            params.add("deviceId", new JsonPrimitive(deviceId));
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.SCHEDULERS_LIST, null, params, callback);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get scheduler details by Id.
     */
    void getSchedulerById(String requestId, String id, ResponseCallback callback) {
        try {
            // No body is sent; the id alone selects the scheduler.
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.SCHEDULERS_GET_BY_ID, new String[]{id}, (JsonObject)null, callback);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates a scheduler by Id.
     */
    void updateScheduler(String requestId, String id, Scheduler scheduler, ResponseCallback callback) {
        try {
            // The whole scheduler is sent as the body, while the separate id picks the target.
            JsonObject json = JsonMapper.getDefaultGson().toJsonTree(scheduler).getAsJsonObject();
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.SCHEDULERS_UPDATE_BY_ID, new String[]{id}, json, callback);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /** Sends a json representation of a new scheduler. */
    void addScheduler(String requestId, Scheduler scheduler, ResponseCallback callback) {
        try {
            JsonObject json = JsonMapper.getDefaultGson().toJsonTree(scheduler).getAsJsonObject();
            // No path arguments are given, since a new scheduler is not addressed by id.
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.SCHEDULERS_ADD, null, json, callback);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    void deleteScheduler(String requestId, String id, ResponseCallback callback) {
        try {
            // Same form as the get request; only the endpoint differs.
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.SCHEDULERS_DELETE_BY_ID, new String[]{id}, (JsonObject)null, callback);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }
}
