package com.renriza.mobilesdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Every call registers a PendingRequest under the tag before sending. onResponseReceived looks it
 * up and removes it by that same id, so the tag must be unique while a request is in flight.
 */
class EventsClient implements ResponseCallback {
    void getEventInfo(String tag, String eventId, EventsManager.OnEventInfoRetrievalListener listener) {
        // Add the EventsManager listener so it can be notified next
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.EVENTS_GET_INFO, listener);
        // Registration comes before the send so that a fast response can already find its
        // listener.
        PendingRequestRegistry.getInstance().addPending(tag, pendingRequest);

        // Attempt to send the request; if this fails, the pending request is removed
        try {
            RequestSender.sendJsonRequest(tag, ApiUrls.ApiEndpoint.EVENTS_GET_INFO, new String[]{eventId}, (JsonObject) null, this);
        } catch (RequestSender.RequestException e) {
            // Drops the registration when the send fails and notifies the listener of the failure.
            PendingRequestRegistry.getInstance().removePending(tag);
            e.printStackTrace();
            if (listener != null)
                listener.onEventInfoRetrievalFailed();
        }
    }

    void getEventList(String tag, EventsManager.OnEventItemRetrievalListener listener) {
        // Add the EventsManager listener so it can be notified next
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.EVENTS_GET_LIST, listener);
        PendingRequestRegistry.getInstance().addPending(tag, pendingRequest);

        // Attempt to retrieve the event item list; if this fails, the pending request is removed
        try {
            // An empty argument array means the endpoint path takes no arguments.
            RequestSender.sendJsonRequest(tag, ApiUrls.ApiEndpoint.EVENTS_GET_LIST, new String[0], (JsonObject) null, this);
        } catch (RequestSender.RequestException e) {
            PendingRequestRegistry.getInstance().removePending(tag);
            e.printStackTrace();
            if (listener != null)
                listener.onEventItemRetrievalFailed();
        }
    }

    void getDeviceIdsWithEvents(String tag, String deviceId, EventsManager.OnDeviceIdWithEventsRetrievalListener listener) {
        // Add the EventsManager listener so it can be notified next
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.EVENTS_GET_DEVICEID_WITH_EVENTS, listener);
        PendingRequestRegistry.getInstance().addPending(tag, pendingRequest);

        // Attempt to send the request; if this fails, the pending request is removed
        try {
            // With no deviceId the request goes out with no body at all, instead of a body holding
            // a null field.
            JsonObject deviceIdObject = null;
            if (deviceId != null) {
                deviceIdObject = new JsonObject();
                deviceIdObject.add("deviceId", new JsonPrimitive(deviceId));
            }
            RequestSender.sendJsonRequest(tag, ApiUrls.ApiEndpoint.EVENTS_GET_DEVICEID_WITH_EVENTS,
                    null, deviceIdObject, this);
        } catch (RequestSender.RequestException e) {
            PendingRequestRegistry.getInstance().removePending(tag);
            e.printStackTrace();
            if (listener != null)
                listener.onDeviceIdWithEventsRetrievalFailed();
        }
    }

    /**
     * Shares the EVENTS_GET_LIST type, so its response goes through the same branch and listener
     * type as getEventList.
     */
    void getEventListByType(String tag, String srcType, String eventType, EventsManager.OnEventItemRetrievalListener listener) {
        // Add the EventsManager listener so it can be notified next
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.EVENTS_GET_LIST, listener);
        PendingRequestRegistry.getInstance().addPending(tag, pendingRequest);

        // Attempt to send the request; if this fails, the pending request is removed
        try {
            JsonObject filter = new JsonObject();
            filter.addProperty("srcType", srcType);
            filter.addProperty("eventType", eventType);
            RequestSender.sendJsonRequest(tag, ApiUrls.ApiEndpoint.EVENTS_GET_LIST, new String[0], filter, this);
        } catch (RequestSender.RequestException e) {
            PendingRequestRegistry.getInstance().removePending(tag);
            e.printStackTrace();
            if (listener != null)
                listener.onEventItemRetrievalFailed();
        }
    }

    void postEvent(String tag, Event event, EventsManager.OnEventsPostListener listener) {
        // Add the EventsManager listener so it can be notified next
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.EVENTS_POST_INFO, listener);
        PendingRequestRegistry.getInstance().addPending(tag, pendingRequest);

        // Attempt to send the request; if this fails, the pending request is removed
        try {
            // Serialize the event received to json and send request to the server
            String json = JsonMapper.getDefaultGson().toJson(event);
            // sendJsonRequest takes a JsonObject, so the event is serialized and then parsed back
            // into a tree using the default Gson settings.
            JsonObject body = new JsonParser().parse(json).getAsJsonObject();
            RequestSender.sendJsonRequest(tag, ApiUrls.ApiEndpoint.EVENTS_POST_INFO, new String[0], body, this);
        } catch (RequestSender.RequestException e) {
            PendingRequestRegistry.getInstance().removePending(tag);
            e.printStackTrace();
            if (listener != null)
                listener.onEventPostFailed();
        }
    }

    void deleteEvent(String tag, String eventId, EventsManager.OnEventDeleteListener listener) {
        // Add the EventsManager listener, so it can be notified next
        PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.EVENTS_DELETE_INFO, listener);
        PendingRequestRegistry.getInstance().addPending(tag, pendingRequest);

        // Attempt to send the request; if this fails, the pending request is removed
        try {
            RequestSender.sendJsonRequest(tag, ApiUrls.ApiEndpoint.EVENTS_DELETE_INFO, new String[]{eventId}, (JsonObject) null, this);
        } catch (RequestSender.RequestException e) {
            PendingRequestRegistry.getInstance().removePending(tag);
            e.printStackTrace();
            if (listener != null)
                listener.onEventDeleteFailed();
        }
    }

    void updateEvent(String tag, Event event, EventsManager.OnEventUpdateListener listener) {
        // Attempt to send the request; an event without an ID notifies the listener immediately
        try {
            // Checked before anything is registered, so a rejected event leaves no pending entry
            // behind and the listener hears about it synchronously.
            if ((event == null) || (event.getID() == null)) {
                if (listener != null)
                    listener.onEventUpdateFailed();
                return;
            }

            // Add the EventsManager listener so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.EVENTS_PUT_INFO, listener);
            // The id is stored because the success branch reads it from here rather than from the
            // response body.
            pendingRequest.putParam("event", event.getID());
            PendingRequestRegistry.getInstance().addPending(tag, pendingRequest);

            // Serialize the event received to json and send request to the server
            String json = JsonMapper.getDefaultGson().toJson(event);
            JsonObject body = new JsonParser().parse(json).getAsJsonObject();
            RequestSender.sendJsonRequest(tag, ApiUrls.ApiEndpoint.EVENTS_PUT_INFO, new String[]{event.getID()}, body, this);
        } catch (RequestSender.RequestException e) {
            PendingRequestRegistry.getInstance().removePending(tag);
            e.printStackTrace();
            if (listener != null)
                listener.onEventUpdateFailed();
        }
    }

    /**
     * The pending entry is removed before any checks, so each request is answered at most once,
     * and a response without a listener is simply dropped.
     */
    @Override
    public void onResponseReceived(String requestId, JsonServerResponse response) {
        // Find the pending request associated with the request ID
        PendingRequest pendingRequest = PendingRequestRegistry.getInstance().removePending(requestId);

        // Check for null values
        if ((response == null) || (pendingRequest == null) || (pendingRequest.getType() == null) || (pendingRequest.getListener() == null))
            return;

        // Initialize the response data
        int responseCode = response.getResponseCode();

        // Choose the correct course of action determined by the request type
        switch (pendingRequest.getType()) {
            case EVENTS_GET_INFO:
                // Only 200 counts as success in every branch; any other status code, including
                // other 2xx codes, takes the failure callback.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Event event = JsonMapper.getDefaultGson().fromJson(response.getBody(), Event.class);
                    ((EventsManager.OnEventInfoRetrievalListener) pendingRequest.getListener()).onEventInfoRetrievalSucceeded(event);
                }
                else
                    ((EventsManager.OnEventInfoRetrievalListener) pendingRequest.getListener()).onEventInfoRetrievalFailed();
                break;
            case EVENTS_GET_LIST:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    EventItems eventItems = JsonMapper.getDefaultGson().fromJson(response.getBody(), EventItems.class);
                    ((EventsManager.OnEventItemRetrievalListener) pendingRequest.getListener()).onEventItemRetrievalSucceeded(eventItems);
                }
                else
                    ((EventsManager.OnEventItemRetrievalListener) pendingRequest.getListener()).onEventItemRetrievalFailed();
                break;
            case EVENTS_GET_DEVICEID_WITH_EVENTS:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonArray deviceIdArray = response.getBody().getAsJsonArray("items");
                    ArrayList<String> deviceIds = null;
                    // An empty items array gives the listener null rather than an empty list.
                    if (deviceIdArray.size() > 0)
                        deviceIds = JsonMapper.getDefaultGson().fromJson(deviceIdArray, ArrayList.class);
                    ((EventsManager.OnDeviceIdWithEventsRetrievalListener) pendingRequest.getListener()).onDeviceIdWithEventsRetrievalSucceeded(deviceIds);
                }
                else
                    ((EventsManager.OnDeviceIdWithEventsRetrievalListener) pendingRequest.getListener()).onDeviceIdWithEventsRetrievalFailed();
                break;
            case EVENTS_POST_INFO:
                if (responseCode == HttpURLConnection.HTTP_OK)
                    ((EventsManager.OnEventsPostListener) pendingRequest.getListener()).onEventPostSucceeded();
                else
                    ((EventsManager.OnEventsPostListener) pendingRequest.getListener()).onEventPostFailed();
                break;
            case EVENTS_DELETE_INFO:
                if (responseCode == HttpURLConnection.HTTP_OK)
                    ((EventsManager.OnEventDeleteListener) pendingRequest.getListener()).onEventDeleteSucceeded();
                else
                    ((EventsManager.OnEventDeleteListener) pendingRequest.getListener()).onEventDeleteFailed();
                break;
            case EVENTS_PUT_INFO:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // This is the id stored by updateEvent when the request was registered.
                    String eventId = pendingRequest.getParam("event");
                    ((EventsManager.OnEventUpdateListener) pendingRequest.getListener()).onEventUpdateSucceeded(eventId);
                }
                else
                    ((EventsManager.OnEventUpdateListener) pendingRequest.getListener()).onEventUpdateFailed();
                break;
            default:
                break;
        }
    }
}
