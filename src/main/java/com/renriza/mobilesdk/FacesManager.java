package com.renriza.mobilesdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps FacesClient with the current access token. It also keeps a local list of face identities,
 * which only setFaceIdentityList and storeFaceIdentity change.
 */
public class FacesManager extends PendingStateStore
{
    /**
     * Every failure callback in this class carries a result code and a message.
     */
    public interface OnPostFaceIdentityListener extends ApiMarker {
        void onPostFaceIdentitySucceeded(FaceIdentity faceIdentiy);
        void onPostFaceIdentityFailed(int resultCode, String resultMessage);
    }

    public interface OnRetrieveFaceIdentitiesListener extends ApiMarker {
        void onRetrieveFaceIdentitiesSucceeded(List<FaceIdentity> faceIdentities);
        void onRetrieveFaceIdentitiesFailed(int resultCode, String resultMessage);
    }

    public interface OnUpdateFaceIdentityListener extends ApiMarker {
        void onUpdateFaceIdentitySucceeded();
        void onUpdateFaceIdentityFailed(int resultCode, String resultMessage);
    }

    public interface OnDeleteFaceIdentityListener extends ApiMarker {
        void onDeleteFaceIdentitySucceeded();
        void onDeleteFaceIdentityFailed(int resultCode, String resultMessage);
    }

    public interface OnPostFaceIdentityImageListener extends ApiMarker {
        void onPostFaceIdentityImageSucceeded(String imageId);
        void onPostFaceIdentityImageFailed(int resultCode, String resultMessage);
    }

    public interface OnRetrieveFaceIdentityListener extends ApiMarker {
        void onRetrieveFaceIdentitySucceeded(FaceIdentity faceIdentiy);
        void onRetrieveFaceIdentityFailed(int resultCode, String resultMessage);
    }

    public interface OnRetrieveFaceIdentityImageListener extends ApiMarker {
        void onRetrieveFaceIdentityImageSucceeded(byte[] imageData);
        void onRetrieveFaceIdentityImageFailed(int resultCode, String resultMessage);
    }

    public interface OnDeleteFaceIdentityImageListener extends ApiMarker {
        void onDeleteFaceIdentityImageSucceeded();
        void onDeleteFaceIdentityImageFailed(int resultCode, String resultMessage);
    }

    /**
     * Null until init() runs. Each init replaces the manager and drops its cached list.
     */
    private static FacesManager instance;

    private FacesClient api;

    // cache the face identity  
    private List<FaceIdentity> faceIdentities;

    public FacesManager()
    {
        super();
        api = new FacesClient();
    }

    public static void init() {
    	instance = new FacesManager();
    }
    
    public static FacesManager getInstance() {
    	return instance;
    }
    

    // Face identities
    /**
     * method to post the new face identity
     * 
     * @param label An identifying name for the face identity
     * @param notifyEnabled true to enable push notifications for this face
     * @param callback callback to handle the onPostFaceIdentitySucceeded/onPostFaceIdentityFailed callbacks
     */
    public void postFaceIdentity(String label, boolean notifyEnabled, OnPostFaceIdentityListener callback) {
        String accessToken = getAccessToken();
        api.postFaceIdentity(accessToken, label, notifyEnabled, callback);
    }
    
    /**
     * method to post the new face identity with the image file
     *  
     * @param label An identifying name for the face identity
     * @param notifyEnabled true to enable push notifications for this face
     * @param imageFile A file containing a face image
     * @param callback callback to handle the onPostFaceIdentitySucceeded/onPostFaceIdentityFailed callbacks
     */
    public void postFaceIdentity(String label, boolean notifyEnabled, File imageFile, OnPostFaceIdentityListener callback) {
        // Same as the overload above, but also sends an image file through
        // postFaceIdentityWithFile.
        String accessToken = getAccessToken();
        api.postFaceIdentityWithFile(accessToken, label, notifyEnabled, imageFile, callback);
    }
    
    /**
     * method to retrieve the face identities data
     * 
     * @param callback callback to handle the onRetrieveFaceIdentitiesSucceeded/onRetrieveFaceIdentitiesFailed callbacks
     */
    public void retrieveFaceIdentities(OnRetrieveFaceIdentitiesListener callback) {
        String accessToken = getAccessToken();
        api.getFaceIdentities(accessToken, callback);
    }
    
    /**
     * method to update the specific face identity
     *  
     * @param faceIdentity face identity to update
     * @param callback callback to handle the onUpdateFaceIdentitySucceeded/onUpdateFaceIdentityFailed callbacks
     */
    public void updateFaceIdentity(FaceIdentity faceIdentity, OnUpdateFaceIdentityListener callback) {
        String accessToken = getAccessToken();
        api.updateFaceIdentity(accessToken, faceIdentity, callback);
    }
    
    /**
     * method to delete the specific face identification data
     * 
     * @param faceIdentityId Unique ID of face identity 
     * @param callback callback to handle the onDeleteFaceIdentitySucceeded/onDeleteFaceIdentityFailed callbacks
     */
    public void deleteFaceIdentity(String faceIdentityId, OnDeleteFaceIdentityListener callback) {
        String accessToken = getAccessToken();
        api.deleteFaceIdentity(accessToken, faceIdentityId, callback);
    }
    
    // Face identity images API
    /**
     * method to post the face identity image
     * 
     * @param faceIdentityId unique Id of the face identity
     * @param imageFile A file containing a face image
     * @param callback callback to handle the onPostFaceIdentityImageSucceeded/onPostFaceIdentityImageFailed callbacks
     */
    public void postFaceIdentityImage(String faceIdentityId, File imageFile, OnPostFaceIdentityImageListener callback) {
        String accessToken = getAccessToken();
        api.postFaceIdentityImage(accessToken, faceIdentityId, imageFile, callback);
    }
    
    /**
     * method to get the specific face identity data
     * 
     * @param faceIdentityId unique Id of the face identity
     * @param callback callback to handle the onRetrieveFaceIdentitySucceeded/onRetrieveFaceIdentityFailed callbacks
     */
    public void retrieveFaceIdentity(String faceIdentityId, OnRetrieveFaceIdentityListener callback) {
        String accessToken = getAccessToken();
        api.getFaceIdentity(accessToken, faceIdentityId, callback);
    }
    
    /**
     * method to get the specific face identity image data
     * 
     * @param faceIdentityId unique ID of the face identity
     * @param imageId unique ID of the specific face identity image data
     * @param callback callback to handle the onRetrieveFaceIdentityImageSucceeded/onRetrieveFaceIdentityImageFailed callbacks
     */
    public void retrieveFaceIdentityImage(String faceIdentityId, String imageId, OnRetrieveFaceIdentityImageListener callback) {
        String accessToken = getAccessToken();
        api.getFaceIdentityImage(accessToken, faceIdentityId, imageId, callback);
    }
    
    /**
     * method to delete the specific face identity image
     * 
     * @param faceIdentityId unique ID of the face identity
     * @param imageId unique ID of the specific face identity image data
     * @param callback callback to handle the onDeleteFaceIdentityImageSucceeded/onDeleteFaceIdentityImageFailed callbacks
     */
    public void deleteFaceIdentityImage(String faceIdentityId, String imageId, OnDeleteFaceIdentityImageListener callback) {
        String accessToken = getAccessToken();
        api.deleteFaceIdentityImage(accessToken, faceIdentityId, imageId, callback);
    }

    /**
     * method to set face identity
     * 
     * @param faceIdentities list of stored face identity
     */
    void setFaceIdentityList(List<FaceIdentity> faceIdentities) {
    	// Stores the given list itself, not a copy. Later storeFaceIdentity calls modify it in
    	// place, so the caller's list changes too.
    	this.faceIdentities = faceIdentities;
    }

    /**
     * method to get the list of face identity data
     * 
     * @return List of FaceIdentity    
     */
    public List<FaceIdentity> getFaceIdentityList() {
        // Null until a list is set or an identity is stored. The live list is returned.
        return faceIdentities;
    }
    
    /**
     * method to check the list of face identity by faceIdentity id
     * 
     * @param faceIdentity A FaceIdentity object to check and store  
     */
    void storeFaceIdentity(FaceIdentity faceIdentity) {
    	// when a face identity is added or updated, remove any stored entry with the same id,
    	// then add the latest face identity info.
    	if (faceIdentities == null) {
    		// Created on first use so storing works before any list has been set.
    		faceIdentities = new ArrayList<FaceIdentity>();
    	}
    	
        // Only the first entry with a matching ID is removed; any duplicates already in the list
        // stay.
        for (int i = 0; i < faceIdentities.size(); ++i)
        {
            FaceIdentity ss = faceIdentities.get(i);
            // Null IDs never match. A stored entry without an ID is skipped, and an incoming
            // identity with a null ID is always appended as new.
            if (ss.getId() != null && ss.getId().equals(faceIdentity.getId()))
            {
               // Removing inside the loop is sound only because break follows at once; continuing
               // would skip the element that shifts into index i.
               faceIdentities.remove(i);
               break;
            }
        }
        // Appending after removal moves an updated identity to the end. Example: storing an
        // updated B into [A, B, C] gives [A, C, B].
        faceIdentities.add(faceIdentity);
    }
    
}
