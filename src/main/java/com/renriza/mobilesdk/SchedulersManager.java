/*
 * Front end for schedule REST calls. Each request method stores the sync token, with a bundle
 * tagging the request type, in the inherited pending store, and passes the returned request id to
 * SchedulerApi with this object as the callback. When a response arrives, handleResponse looks up
 * the token and bundle by that id and dispatches on the type. A successful body is parsed by Gson
 * into Scheduler objects, which also go into the local registry, and then the listener is told.
 * The registry, read by the three query methods, therefore holds only schedulers seen in
 * successful responses, minus those deleted.
 */
package com.renriza.mobilesdk;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SchedulersManager extends PendingStateStore implements ResponseCallback {
	
	/**
	 * Filled only by parseScheduler and reduced only by removeScheduler after a successful delete.
	 */
	private SchedulerRegistry schedulerStore = new SchedulerRegistry();
	
    private final SchedulerApi requestHandler = new SchedulerApi();
	
	/**
	 * May be null; every callback below checks before calling it.
	 */
	private SchedulersApiListener listener; 
	
	public SchedulersManager(String someSessionId, String accountId, SchedulersApiListener listener) {
		this.listener        = listener;
	}
	
	public Scheduler getScheduler(String schedulerId) {
		return schedulerStore.getScheduler(schedulerId); 
	}
	
	public ArrayList<Scheduler> getSchedulers(String deviceId) {
		return schedulerStore.getSchedulersForDevice(deviceId); 
	}
	
	public boolean existsActiveNotificationFilter(String deviceId) {
		return schedulerStore.hasActiveFeedFilter(deviceId);
	}

	/**
	 * A new bundle is built here, so the pending entry holds only the request type.
	 */
	public void retrieveSchedulerList(String syncToken, String deviceId) {
		Bundle     args;
		String     requestId; 
		
		args       = new Bundle();
		args.putString("REQUEST_TYPE", "GET_SCHEDULER_LIST");
		requestId  = register(syncToken, args);
		
		requestHandler.listSchedulers(requestId, deviceId, this);
	}
	
	public void retrieveSchedulerById(String syncToken, String schedulerId, Bundle args) {
		Bundle     argsCopy;
		String     requestId; 
		
		argsCopy      = new Bundle();
		argsCopy.putString("REQUEST_TYPE", "GET_SCHEDULER");
		requestId     = register(syncToken, argsCopy);
		
		requestHandler.getSchedulerById(requestId, schedulerId, this);
	}

	public void addScheduler(String syncToken, Scheduler scheduler, Bundle args) {
		Bundle     argsCopy;
		String     requestId; 
		
		argsCopy = new Bundle();
		// The response to an add is reported through onSchedulerAdded or onSchedulerAddFailed.
		argsCopy.putString("REQUEST_TYPE", "ADD_OR_UPDATE_SCHEDULER");
		requestId     = register(syncToken, argsCopy);
		
		requestHandler.addScheduler(requestId, scheduler, this);
	}

	public void updateScheduler(String syncToken, String schedulerId, Scheduler scheduler, Bundle args) {
		Bundle     argsCopy;
		String     requestId; 
		
		argsCopy      = new Bundle();
		argsCopy.putString("REQUEST_TYPE", "UPDATE_SCHEDULER");
		requestId     = register(syncToken, argsCopy);
		
		requestHandler.updateScheduler(requestId, schedulerId, scheduler, this);		
	}

	public void deleteScheduler(String syncToken, String schedulerId, Bundle args) {
		Bundle     argsCopy;
		String     requestId; 
		
		argsCopy       = new Bundle();
		argsCopy.putString("REQUEST_TYPE", "DELETE_SCHEDULER");
		// Kept in the pending bundle because the delete response body is not used to find which
		// scheduler to drop locally.
		argsCopy.putString("schedulerId", schedulerId);
		requestId      = register(syncToken, argsCopy);
		
		requestHandler.deleteScheduler(requestId, schedulerId, this);
	}
	

	@Override
	public void onResponseReceived(String requestId, JsonServerResponse response) {
		handleResponse(requestId, response);
	}
	
	
	private void handleResponse(String requestId, JsonServerResponse response) {
		int           responseCode; 
		JsonObject    data;
		String        syncToken;
		Bundle        args; 
		String        requestType;
		
		responseCode = response.getResponseCode();
		data         = response.getBody();
		syncToken    = getToken(requestId);
		args         = getBundle(requestId);
		requestType = args.getString("REQUEST_TYPE");
		// A request type with no matching case notifies no one, but its pending entry is still
		// removed below.
		switch (requestType) { 
			case "GET_SCHEDULER_LIST": 
				if (isSuccessCode(responseCode)) {
					List<Scheduler> schedulers = parseSchedulerList(data);
					if (listener != null) {
						listener.onSchedulerListReceived(syncToken, schedulers);
					}
				} else {
					if (listener != null) {
						String errorMessage = ""; 
						if (data != null) {
							// The raw response text is passed on only when a JSON body was parsed;
							// otherwise the message stays "".
							errorMessage = response.getResponse(); 
						}
						listener.onSchedulerListLoadingFailed(syncToken, responseCode, errorMessage);
					}
				}
				break;
				
			case "GET_SCHEDULER":
				if (isSuccessCode(responseCode)) {
					Scheduler scheduler = parseScheduler(data);
					if (listener != null) {
						listener.onSchedulerReceived(syncToken, scheduler);
					}
				} else {
					if (listener != null) {
						String errorMessage = ""; 
						if (data != null) {
							errorMessage = response.getResponse(); 
						}
						listener.onSchedulerLoadingFailed(syncToken, responseCode, errorMessage);
					}
				}
				break; 

			case "UPDATE_SCHEDULER":
				if (isSuccessCode(responseCode)) {
					Scheduler scheduler = parseScheduler(data);
					if (listener != null) {
						listener.onSchedulerUpdated(syncToken, scheduler);
					}
				} else {
					if (listener != null) {
						String errorMessage = ""; 
						if (data != null) {
							errorMessage = response.getResponse(); 
						}
						listener.onSchedulerUpdateFailed(syncToken, responseCode, errorMessage);
					}
				}
				break; 

			case "ADD_OR_UPDATE_SCHEDULER":
				if (isSuccessCode(responseCode)) {
					Scheduler scheduler = parseScheduler(data);
					if (listener != null) {
						listener.onSchedulerAdded(syncToken, scheduler);
					}
				} else {
					if (listener != null) {
						String errorMessage = ""; 
						if (data != null) {
							errorMessage = response.getResponse(); 
						}
						listener.onSchedulerAddFailed(syncToken, responseCode, errorMessage);
					}
				}
				break;

			case "DELETE_SCHEDULER":
				if (isSuccessCode(responseCode)) {
					String schedulerId = args.getString("schedulerId");
					// The local copy is dropped only after the server reports 200.
					removeScheduler(schedulerId);
					if (listener != null) {
						listener.onSchedulerDeleted(syncToken);
					}
				} else {
					if (listener != null) {
						String errorMessage = ""; 
						if (data != null) {
							errorMessage = response.getResponse(); 
						}
						listener.onSchedulerDeleteFailed(syncToken, responseCode, errorMessage);
					}
				}
				break;
		} 
		
		// Runs after the callbacks, so getToken and getBundle above still find the entry.
		remove(requestId); // Remove from the pending requests
	}
	
	private List<Scheduler> parseSchedulerList(JsonObject data) {
		try {
			List<Scheduler> schedulers = null;
			// Expects a body of the form {"list":[...]}. A missing "list" throws, and the listener
			// then receives a null list. Schedulers parsed before the failure stay in the
			// registry.
			JsonArray       list = data.get("list").getAsJsonArray();
			
			schedulers = new ArrayList<Scheduler>();
			
			for (int i = 0; i < list.size(); i++) {
				// parseScheduler returns null for an entry it cannot map, so the list can contain
				// null elements.
				schedulers.add(parseScheduler(list.get(i).getAsJsonObject()));
			}
			
			return schedulers;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private Scheduler parseScheduler(JsonObject data) {
		try {
			Scheduler scheduler = JsonMapper.getDefaultGson().fromJson(data, Scheduler.class);
			// Every parsed scheduler is also registered, including those returned by updates and
			// single fetches.
			schedulerStore.addScheduler(scheduler);
			return scheduler; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void removeScheduler(String schedulerId) {
		try {
			schedulerStore.removeScheduler(schedulerId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isSuccessCode(int responseCode) {
		// Only exactly 200 counts as success; any other code goes to the failure callbacks.
		return responseCode == 200;
	}
	
}
