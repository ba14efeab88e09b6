package com.renriza.mobilesdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** handles server role list requests.
 * Tracks each request in the {@see PendingRequestRegistry} until its response arrives.
 */
class AccessControlRolesHandler implements ResponseCallback {
    /**
     * The request is registered before sending, so a response arriving at once still finds its
     * listener. The requestId is the key that onResponseReceived looks up.
     */
    void requestRoles(String requestId, AccessControlManager.AccessControlRolesListener rolesListener) {
        try {
            // track the request so the response can be delivered to the listener
            PendingRequestRegistry.getInstance().addPending(
                    requestId,
                    new PendingRequest(
                            ApiUrls.ApiEndpoint.ACCESS_CONTROL_GET_ROLES,
                            rolesListener));

            // build the JSON post data body
            JsonObject params = new JsonObject();

            // Send current locale
            Locale locale = Locale.getDefault();
            String localeTag = RequestSender.localeToTag(locale);
            params.add("locale", new JsonPrimitive(localeTag));

            // Include inactive roles as well.
            params.addProperty("includeInactive", "true");

            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.ACCESS_CONTROL_GET_ROLES, null, params, this);
        } catch (RequestSender.RequestException e) {
            e.printStackTrace();

            // simply stop tracking this request
            PendingRequestRegistry.getInstance().removePending(requestId);

            // fail the request
            if (rolesListener != null) {
                rolesListener.onRolesRetrievalFailed(0, null); // no response code, null error
            }
        }
    }

    @Override
    public void onResponseReceived(String eventGroupId, JsonServerResponse serverResponse) {
        // Handle callback for processing based on request function
        PendingRequest pendingRequest = PendingRequestRegistry.getInstance().removePending(eventGroupId);
        if ((serverResponse == null) || (pendingRequest == null) || (pendingRequest.getType() == null)) return;

        int responseCode = serverResponse.getResponseCode();
        switch (pendingRequest.getType()) {
            case ACCESS_CONTROL_GET_ROLES:
                if (responseCode == 200) {
                    try {
                        // parse returned json so that we get values assigned via GSON (via annotations)
                        JsonObject json = serverResponse.getBody();
                        LogUtils.println("------- ACCESS_CONTROL_GET_ROLES");
                        // A TypeToken is needed because the generic element type is erased at
                        // runtime.
                        Type type = new TypeToken<ArrayList<AccessControlRole>>(){}.getType();
                        JsonArray jsonItems = json.getAsJsonArray("items");

                        // A body without an items array falls through to the invalidResponse
                        // failure below.
                        if (jsonItems != null) {
                            List<AccessControlRole> roles = (List<AccessControlRole>) JsonMapper.getDefaultGson().fromJson(jsonItems, type);
                            AccessControlManager.getInstance().setRoleList(roles);

                            //Sort the array here
                            Collections.sort(roles, new Comparator() {
                                @Override
                                public int compare(Object object1, Object object2) {
                                    return compareBySort((AccessControlRole)object1, (AccessControlRole)object2);
                                }
                                public int compareBySort(AccessControlRole role1, AccessControlRole role2) {
                                    return role1.getSort().compareTo(role2.getSort());
                                }
                            });


                            LogUtils.println("------- number or roles: "+roles.size());
                            if (!roles.isEmpty()) {
                                LogUtils.println("------- status or first role: "+ AccessControlManager.getInstance().getRoleList().get(0).getStatus().getValue());
                            }

                            if (pendingRequest.getListener() != null) {
                                ((AccessControlManager.AccessControlRolesListener)pendingRequest.getListener()).onRolesRetrievalSucceeded();
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // if we got a badly formed json, fall through to the exception handling code block
                        e.printStackTrace();
                    }

                    // json reading/parsing failed from the server; notify of failure (bad json)
                    if (pendingRequest.getListener() != null) {
                        Error error = new Error();
                        error.setCode("invalidResponse");
                        error.setField("json");

                        try {
                            error.setDescription(serverResponse.getBody().toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        List<Error> errorList = new ArrayList<Error>();
                        errorList.add(error);
                        ErrorResponse errors = new ErrorResponse();
                        errors.setErrors(errorList);

                        ((AccessControlManager.AccessControlRolesListener)pendingRequest.getListener()).onRolesRetrievalFailed(
                                500, errors); // internal server error
                    }
                } else {
                    // any response that's not 200 ok results in a failed listener callback notification
                    if (pendingRequest.getListener() != null) {
                        // Errors can be null when the body was empty.
                        ErrorResponse errors = JsonMapper.getDefaultGson().fromJson(serverResponse.getBody(), ErrorResponse.class);
                        ((AccessControlManager.AccessControlRolesListener)pendingRequest.getListener()).onRolesRetrievalFailed(
                                responseCode,
                                errors);
                    }
                }
                break;
        }
    }
}
