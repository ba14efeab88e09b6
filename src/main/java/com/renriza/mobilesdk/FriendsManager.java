package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Friends are held in two tables: friendsByAlias holds the users, and aliasByUserId maps a user ID
 * to its alias key. Lookup and removal by ID go through the alias.
 */
public class FriendsManager extends PendingStateStore {
	/**
	 * Created eagerly, unlike the other managers here, so getInstance never returns null.
	 */
	private static FriendsManager instance = new FriendsManager();
    private FriendsApiHandler api;
    /**
     * Hashtable rejects null keys, so getFriend or getFriendById with a null argument throws
     * NullPointerException.
     */
    private Hashtable<String, RenrizaUser> friendsByAlias;
    private Hashtable<String, String> aliasByUserId;

    public interface FriendListListener extends ApiMarker {
        void onFriendListRetrievalSucceeded();
        void onFriendListRetrievalFailed(int resultCode, ErrorResponse error);
    }

    public interface FriendDeleteListener extends ApiMarker {
        void onFriendDeleteSucceeded();
        void onFriendDeleteFailed(int resultCode, ErrorResponse error);
    }

    private FriendsManager() {
    	super();
		api = new FriendsApiHandler();
		friendsByAlias = new Hashtable<String, RenrizaUser>();
		aliasByUserId = new Hashtable<String, String>();
    }

    public static FriendsManager getInstance() {
    	return instance;
    }

    /**
     * A method to retrieve the friends and their details 
     * 
     * @param callback A callback to handle successful or failed retrieval
     */
    public void retrieveFriendsList(FriendListListener callback) {
        String accessToken = getAccessToken();
        api.requestFriendsList(accessToken, callback);
    }

    /**
     * A method to delete one of the friends 
     * 
     * @param userId The user id of the friend to delete
     * @param fromSource A flag passed along with the delete request
     * @param callback A callback to handle successful or failed deletion
     */

    public void deleteFriend(String userId, boolean fromSource, FriendDeleteListener callback) {
        String accessToken = getAccessToken();
        api.deleteFriend(accessToken, userId, fromSource, callback);
    }
    
    /**
     * A method to remove a friend from the list given a userId
     *
     * @param userId ID of the user
     */
    void removeFriendByUserId(String userId) {
    	// Returns early because Hashtable.remove(null) would throw.
    	if (userId == null) return;
    	String alias = aliasByUserId.remove(userId);
    	// Friends added without a user ID have no entry in aliasByUserId, so only clear removes
    	// them.
    	if (alias != null) {
    		friendsByAlias.remove(alias);
    	}
    }
    
    /**
     * A method to retrieve the list of friends related to the user
     * 
     * @return List of friends
     */
    public List<RenrizaUser> getFriends() {
    	// Returns a snapshot copy; its order follows the hashtable, not insertion.
    	return new ArrayList<RenrizaUser>(friendsByAlias.values());
    }

    /**
     * A method to get a friend from the list given his alias
     *
     * @param alias Alias name of the friend
     * @return friend information or null
     */
    public RenrizaUser getFriend(String alias) {
    	return friendsByAlias.get(alias);
    }
    
    /**
     * A method to get a friend from the list given his userId
     *
     * @param userId ID of the friend
     * @return friend information or null
     */
    public RenrizaUser getFriendById(String userId) {
    	String alias = aliasByUserId.get(userId);
    	if (alias == null) return null;
    	return friendsByAlias.get(alias);
    }
    
    /**
     * A method to clear all friends
     */
    public void clear() {
    	aliasByUserId.clear();
    	friendsByAlias.clear();
    }

    /**
     * Method to add the user object as friend into the list of friends
     *
     * @param friend a RenrizaUser object to be added as a friend
     */
    void addFriend(RenrizaUser friend) {
    	if (friend == null) return;
    	// A null alias makes put throw; the catch prints it and the friend is not stored. A later
    	// friend with the same alias replaces the earlier one.
    	try {
    		friendsByAlias.put(friend.getAlias(), friend);
    		if (friend.getUserId() != null) {
    			aliasByUserId.put(friend.getUserId(), friend.getAlias());
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     *  Parse the parameters and add friend or store new friend info into the list of friends
     *
     * @param alias Alias name of the friend
     * @param fullName full name of the friend
     * @param friendStatus status of friend (not used)
     * @param friendCategory category of friend
     */
    public void parseFriend(String alias, String fullName, int friendStatus, String friendCategory)
    {
    	// Properties rejects null values, so a null alias, fullName or category throws
    	// NullPointerException before any friend is built.
    	Properties props = new Properties();
    	props.setProperty("alias", alias);
    	props.setProperty("fullName", fullName);
    	props.setProperty("category", friendCategory);
    	RenrizaUser friend = new RenrizaUser(props);
    	addFriend(friend);
    }
}
