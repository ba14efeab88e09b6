/*
 * Sends face-identity requests to the server and routes each reply back to the listener that asked
 * for it. Every request method first stores a PendingRequest, holding the endpoint type and
 * listener, in the shared PendingRequestRegistry under the caller's requestId, then hands the call
 * to RequestSender with this object as the callback. When the reply arrives, onResponseReceived
 * removes the entry under the same id, switches on the stored endpoint type, and casts the stored
 * listener to the matching FacesManager interface. The entry is stored before sending so the
 * callback can find it. Failed replies reach the listener with the HTTP code and the body's
 * "reason" text.
 */
package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ResponseCallback so that each method can pass itself to RequestSender as the receiver
 * of the server reply.
 */
class FacesClient implements ResponseCallback {

    /**
     * Posts a new identity as a JSON body shaped like {"label": "...", "notification": {"push":
     * true}}; the reply is handled in the FACES_POST_IDENTITIES branch of onResponseReceived.
     */
    void postFaceIdentity(String requestId, String label, boolean notifyEnabled, FacesManager.OnPostFaceIdentityListener listener) {
        try {
            // Add the FacesManager listener so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_POST_IDENTITIES, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Construct the request body
            JsonObject body = new JsonObject();

            // The label is trimmed, so " front door " is sent as "front door"; a null label leaves
            // the "label" key out of the body.
            if (label != null)
                body.addProperty("label", label.trim());

            // Push notification is nested under "notification" rather than sent as a top-level
            // flag.
            JsonObject notification = new JsonObject();
            notification.addProperty("push", notifyEnabled);
            body.add("notification", new Gson().toJsonTree(notification));

            // Send the request to post the face identity
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.FACES_POST_IDENTITIES, null, body, this);
        }
        catch (RequestSender.RequestException e) {
            // A failed send removes the registry entry, since no reply will come to remove it, and
            // reports code 0 because there is no HTTP status; a null exception message becomes "".
            e.printStackTrace();
            PendingRequestRegistry.getInstance().removePending(requestId);
            if (listener != null)
                listener.onPostFaceIdentityFailed(0, (e.getMessage() != null) ? e.getMessage() : "");
        }
    }

    /**
     * Same request as postFaceIdentity but sent as multipart/form-data with three parts: "label",
     * "notification.push" carrying "true" or "false", and the file under "file". The label is
     * passed as given, without trimming.
     */
    void postFaceIdentityWithFile(String requestId, String label, boolean notifyEnabled, File file, FacesManager.OnPostFaceIdentityListener listener) {
        try {
            // Add the FacesManager listener, so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_POST_IDENTITIES, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Construct the data fields to include within the multipart/form-data request body
            MultipartFormData labelField = new MultipartFormData(MultipartFormData.DataKind.Field);
            labelField.setFieldName("label");
            labelField.setFieldVale(label);

            MultipartFormData pushEnabledField = new MultipartFormData(MultipartFormData.DataKind.Field);
            pushEnabledField.setFieldName("notification.push");
            pushEnabledField.setFieldVale(Boolean.toString(notifyEnabled));

            // Construct the data file to include within the multipart/form-data request body
            MultipartFormData multipartFile = new MultipartFormData(MultipartFormData.DataKind.File);
            multipartFile.setFieldName("file");
            multipartFile.setFieldFile(file);

            // Send the request to post the face identity
            RequestSender.sendMultipartRequest(requestId, ApiUrls.ApiEndpoint.FACES_POST_IDENTITIES, null,
                    new MultipartFormData[] {labelField, pushEnabledField, multipartFile}, this);
        }
        catch (RequestSender.RequestException e) {
            e.printStackTrace();
            PendingRequestRegistry.getInstance().removePending(requestId);
            if (listener != null)
                listener.onPostFaceIdentityFailed(0, (e.getMessage() != null) ? e.getMessage() : "");
        }
    }

    /**
     * Requests the full identity list with no path parameters and no body; the reply fills
     * FacesManager's cached list in onResponseReceived.
     */
    void getFaceIdentities(String requestId, FacesManager.OnRetrieveFaceIdentitiesListener listener) {
        try {
            // Add the FacesManager listener so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_GET_IDENTITIES, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Send the request to retrieve the list of face identities
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.FACES_GET_IDENTITIES, (String[]) null, null, this);
        }
        catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the whole identity, serialized with JsonMapper's Gson, as the body, with
     * identity.getId() as the only path parameter.
     */
    void updateFaceIdentity(String requestId, FaceIdentity identity, FacesManager.OnUpdateFaceIdentityListener listener) {
        try {
            // Add the FacesManager listener, so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_PUT_IDENTITIES_ID, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Construct the request body
            JsonObject body = JsonMapper.getDefaultGson().toJsonTree(identity).getAsJsonObject();
            // Send the request to update the face identity
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.FACES_PUT_IDENTITIES_ID,
                    new String[]{identity.getId()}, body, this);
        }
        catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * The identity id is the single path parameter; this call goes through
     * RequestSender.executeJsonAsync rather than sendJsonRequest.
     */
    void deleteFaceIdentity(String requestId, String faceIdentityId, FacesManager.OnDeleteFaceIdentityListener listener) {
        try {
            // Add the FacesManager listener, so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_DELETE_IDENTITIES_ID, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Send the request to delete the face identity
            RequestSender.executeJsonAsync(requestId, ApiUrls.ApiEndpoint.FACES_DELETE_IDENTITIES_ID, new String[]{faceIdentityId}, null, this);
        }
        catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one image as a multipart part named "file" under the given identity id.
     */
    void postFaceIdentityImage(String requestId, String faceIdentityId, File file, FacesManager.OnPostFaceIdentityImageListener listener) {
        try {
            // Add the FacesManager listener, so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_POST_IDENTITIES_ID_IMAGE, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Construct the data file to include within the multipart/form-data request body
            MultipartFormData multipartFile = new MultipartFormData(MultipartFormData.DataKind.File);
            multipartFile.setFieldName("file");
            multipartFile.setFieldFile(file);

            // Send the request to post the face identity image
            RequestSender.sendMultipartRequest(requestId, ApiUrls.ApiEndpoint.FACES_POST_IDENTITIES_ID_IMAGE,
                    new String[]{faceIdentityId}, new MultipartFormData[]{multipartFile}, this);
        }
        catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is the single path parameter; a successful reply is parsed into a FaceIdentity but,
     * unlike a post, is not cached in FacesManager.
     */
    void getFaceIdentity(String requestId, String id, FacesManager.OnRetrieveFaceIdentityListener listener) {
        try {
            // Add the FacesManager listener so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_GET_IDENTITIES_ID, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Send the request to retrieve the face identity
            RequestSender.sendJsonRequest(requestId, ApiUrls.ApiEndpoint.FACES_GET_IDENTITIES_ID, new String[]{id}, null, this);
        }
        catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Path parameters are passed in the order identity id, then image id; the image bytes are read
     * from a BinaryResponse in onResponseReceived.
     */
    void getFaceIdentityImage(String requestId, String identityId, String imageId, FacesManager.OnRetrieveFaceIdentityImageListener listener) {
        try {
            // Add the FacesManager listener so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_GET_IDENTITIES_ID_IMAGE_ID, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Send the request to retrieve the face identity image
            RequestSender.executeJsonAsync(requestId, ApiUrls.ApiEndpoint.FACES_GET_IDENTITIES_ID_IMAGE_ID,
                    new String[]{identityId, imageId}, null, this);
        }
        catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same two path parameters, identity id then image id, as getFaceIdentityImage.
     */
    void deleteFaceIdentityImage(String requestId, String identityId, String imageId, FacesManager.OnDeleteFaceIdentityImageListener listener) {
        try {
            // Add the FacesManager listener so it can be notified next
            PendingRequest pendingRequest = new PendingRequest(ApiUrls.ApiEndpoint.FACES_DELETE_IDENTITIES_ID_IMAGE_ID, listener);
            PendingRequestRegistry.getInstance().addPending(requestId, pendingRequest);

            // Send the request to delete the face identity image
            RequestSender.executeJsonAsync(requestId, ApiUrls.ApiEndpoint.FACES_DELETE_IDENTITIES_ID_IMAGE_ID,
                    new String[]{identityId, imageId}, null, this);
        }
        catch (RequestSender.RequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing the entry before dispatching means each requestId is handled at most once; an
     * unknown id, a null response, or an entry with no type or no listener ends the call without
     * notifying anyone.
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
        // These defaults are what listeners receive when the reply lacks the data: an empty
        // reason, and null for the list, image id and image bytes.
        JsonObject bodyObject = response.getBody();
        String reason = "";
        List<FaceIdentity> identities = null;
        String imageId = null;
        byte[] image = null;

        // Choose the correct course of action determined by the request type
        switch (pendingRequest.getType()) {
            // Only a 200 reply counts as success; any other code, including other 2xx codes, takes
            // the failure branch.
            case FACES_POST_IDENTITIES:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    FaceIdentity identity = JsonMapper.getDefaultGson().fromJson(bodyObject, FaceIdentity.class);
                    // The new identity is cached in FacesManager before the listener is told, so
                    // the listener already sees it in the cache.
                    FacesManager.getInstance().storeFaceIdentity(identity);
                    ((FacesManager.OnPostFaceIdentityListener) pendingRequest.getListener()).onPostFaceIdentitySucceeded(identity);
                }
                else {
                    reason = getFailureReason(response);
                    ((FacesManager.OnPostFaceIdentityListener) pendingRequest.getListener()).onPostFaceIdentityFailed(responseCode, reason);
                }
                break;
            // An "items" array that is missing or empty leaves identities null, so {"items": []}
            // yields a null list rather than an empty one.
            case FACES_GET_IDENTITIES:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonArray jsonArray = response.getBody().getAsJsonArray("items");
                    if ((jsonArray != null) && (jsonArray.size() > 0)) {
                        // A TypeToken supplies the generic element type, because ArrayList.class
                        // alone would give Gson no FaceIdentity type for the elements.
                        Type type = new TypeToken<ArrayList<FaceIdentity>>() {}.getType();
                        identities = JsonMapper.getDefaultGson().fromJson(jsonArray, type);
                    }
                    // The cached list is replaced even when identities is null.
                    FacesManager.getInstance().setFaceIdentityList(identities);
                    ((FacesManager.OnRetrieveFaceIdentitiesListener) pendingRequest.getListener()).onRetrieveFaceIdentitiesSucceeded(identities);
                }
                else {
                    reason = getFailureReason(response);
                    ((FacesManager.OnRetrieveFaceIdentitiesListener) pendingRequest.getListener()).onRetrieveFaceIdentitiesFailed(responseCode, reason);
                }
                break;
            case FACES_PUT_IDENTITIES_ID:
                if (responseCode == HttpURLConnection.HTTP_OK)
                    ((FacesManager.OnUpdateFaceIdentityListener) pendingRequest.getListener()).onUpdateFaceIdentitySucceeded();
                else {
                    reason = getFailureReason(response);
                    ((FacesManager.OnUpdateFaceIdentityListener) pendingRequest.getListener()).onUpdateFaceIdentityFailed(responseCode, reason);
                }
                break;
            case FACES_DELETE_IDENTITIES_ID:
                if (responseCode == HttpURLConnection.HTTP_OK)
                    ((FacesManager.OnDeleteFaceIdentityListener) pendingRequest.getListener()).onDeleteFaceIdentitySucceeded();
                else {
                    reason = getFailureReason(response);
                    ((FacesManager.OnDeleteFaceIdentityListener) pendingRequest.getListener()).onDeleteFaceIdentityFailed(responseCode, reason);
                }
                break;
            // The new image's id is read from the "id" key of the reply body; if the key is
            // absent, the listener gets null.
            case FACES_POST_IDENTITIES_ID_IMAGE:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonElement element = response.getBody().get("id");
                    if (element != null)
                        imageId = element.getAsString();
                    ((FacesManager.OnPostFaceIdentityImageListener) pendingRequest.getListener()).onPostFaceIdentityImageSucceeded(imageId);
                } else {
                    reason = getFailureReason(response);
                    ((FacesManager.OnPostFaceIdentityImageListener) pendingRequest.getListener()).onPostFaceIdentityImageFailed(responseCode, reason);
                }
                break;
            case FACES_GET_IDENTITIES_ID:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    FaceIdentity identity = JsonMapper.getDefaultGson().fromJson(bodyObject, FaceIdentity.class);
                    ((FacesManager.OnRetrieveFaceIdentityListener) pendingRequest.getListener()).onRetrieveFaceIdentitySucceeded(identity);
                }
                else {
                    reason = getFailureReason(response);
                    ((FacesManager.OnRetrieveFaceIdentityListener) pendingRequest.getListener()).onRetrieveFaceIdentityFailed(responseCode, reason);
                }
                break;
            case FACES_GET_IDENTITIES_ID_IMAGE_ID:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Bytes are taken only when the sender produced a BinaryResponse; any other
                    // response type gives the listener a null image on success.
                    if (response instanceof BinaryResponse)
                        image = ((BinaryResponse) response).getData();
                    ((FacesManager.OnRetrieveFaceIdentityImageListener) pendingRequest.getListener()).onRetrieveFaceIdentityImageSucceeded(image);
                } else {
                    reason = getFailureReason(response);
                    ((FacesManager.OnRetrieveFaceIdentityImageListener) pendingRequest.getListener()).onRetrieveFaceIdentityImageFailed(responseCode, reason);
                }
                break;
            case FACES_DELETE_IDENTITIES_ID_IMAGE_ID:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ((FacesManager.OnDeleteFaceIdentityImageListener) pendingRequest.getListener()).onDeleteFaceIdentityImageSucceeded();
                } else {
                    reason = getFailureReason(response);
                    ((FacesManager.OnDeleteFaceIdentityImageListener) pendingRequest.getListener()).onDeleteFaceIdentityImageFailed(responseCode, reason);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the body's "reason" value as a string, or "" when the body or the key is missing;
     * for example, a body of {"reason": "not found"} gives "not found".
     */
    private String getFailureReason(JsonServerResponse response) {
        String reason = "";
        if (response.getBody() != null)
        {
            JsonElement reasonElem = response.getBody().get("reason");
            if (reasonElem != null)
                reason = reasonElem.getAsString();
        }

        return reason;
    }
}
