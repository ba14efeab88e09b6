package com.renriza.mobilesdk;

import java.util.ArrayList;

/**
 * Each method reads the current access token and passes it, with the arguments and callback, to
 * EventsClient. The methods return nothing, so outcomes arrive only through the listener.
 */
public class EventsManager extends PendingStateStore
{
    public interface OnEventsPostListener extends ApiMarker {
        void onEventPostSucceeded();
        void onEventPostFailed();
    }

    public interface OnEventDeleteListener extends ApiMarker {
        void onEventDeleteSucceeded();
        void onEventDeleteFailed();
    }

    public interface OnEventUpdateListener extends ApiMarker {
        void onEventUpdateSucceeded(String eventId);
        void onEventUpdateFailed();
    }

    /**
     * On success the device IDs come back as a list of strings.
     */
    public interface OnDeviceIdWithEventsRetrievalListener extends ApiMarker {
        void onDeviceIdWithEventsRetrievalSucceeded(ArrayList<String> deviceIds);
        void onDeviceIdWithEventsRetrievalFailed();
    }

    public interface OnEventItemRetrievalListener extends ApiMarker {
        void onEventItemRetrievalSucceeded(EventItems events);
        void onEventItemRetrievalFailed();
    }

    public interface OnEventInfoRetrievalListener extends ApiMarker {
        void onEventInfoRetrievalSucceeded(Event info);
        void onEventInfoRetrievalFailed();
    }

    /**
     * Set only by init(). getInstance returns null until init has run.
     */
    private static EventsManager instance;

    private EventsClient api;

    public EventsManager()
    {
        super();
        api = new EventsClient();
    }

    /**
     * Each call builds a new manager and client, replacing the previous instance.
     */
    public static void init() {
    	instance = new EventsManager();
    }
    
    public static EventsManager getInstance() {
    	return instance;
    }

    /**
     * method to check the info of the  particular event
     *
     * @param eventId Unique ID of the event
     */
    public void retrieveEventInfo(String eventId, OnEventInfoRetrievalListener callback) {
        // The token is read per call, so a token changed between calls is picked up.
        String accessToken = getAccessToken();
        api.getEventInfo(accessToken, eventId,callback);
    }

    /**
     * method to check the list of events of the user
     *
     * @param callback listener for acknowledging with event item response
     */
    public void retrieveEventList(OnEventItemRetrievalListener callback) {
        String accessToken = getAccessToken();
        api.getEventList(accessToken, callback);
    }

    /**
     * method to check the deviceId with list of events
     *
     * @param deviceId The ID of the device
     * @param callback listener for acknowledging with device id and events response
     */

    public void retrieveDeviceIdWithEvents(String deviceId, OnDeviceIdWithEventsRetrievalListener callback) {
        String accessToken = getAccessToken();
        api.getDeviceIdsWithEvents(accessToken, deviceId, callback);
    }

    /**
     * method to check the list of events by source type and event type
     *
     * @param sourceType Type of the event source
     * @param eventType Type of the event to look for
     * @param callback listener for acknowledging with event item response
     */
    public void retrieveEventListBySrcTypeAndEventType(String sourceType, 
                                                       String eventType, 
                                                       OnEventItemRetrievalListener callback) {
        String accessToken = getAccessToken();
        // Both filters are plain strings; Event.SourceType.getValue() and Event.Type.getValue()
        // produce strings of this kind.
        api.getEventListByType(accessToken, sourceType, eventType, callback);
    }

    /**
     * method to post the new event response
     *  
     * @param event event details
     * @param callback listener for acknowledging posting state
     */
    public void postEventInfo(Event event, OnEventsPostListener callback) {
        String accessToken = getAccessToken();
        api.postEvent(accessToken, event, callback);
    }

    /**
     * method to delete the event data
     *
     * @param eventId Event ID to delete
     * @param callback listener for acknowledging the deleting state
     */
    public void deleteEventInfo(String eventId, OnEventDeleteListener callback) {
        String accessToken = getAccessToken();
        api.deleteEvent(accessToken, eventId, callback);
    }

    /**
     * method to update the event data
     *
     * @param event Event to update
     * @param callback listener for acknowledging the updating state
     */
    public void updateEventInfo(Event event, OnEventUpdateListener callback) {
        String accessToken = getAccessToken();
        api.updateEvent(accessToken, event, callback);
    }
}
