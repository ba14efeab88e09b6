/*
 * Keeps one process-wide contact state, created by init(), that is rebuilt from the text lists the
 * connection supplies each time a login is applied. The rebuild clears this object's lists and the
 * friend store, loads the user's own devices, then parses the buddy list into group ids, friends
 * and other users' devices, and only then starts the connection's refresh and keep-alive threads.
 * Devices are written into the shared DevicesManager, so an alias seen twice updates one object.
 * It also unpacks incoming motion-image packets for a registered listener and records when the
 * last one arrived.
 */
package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceInfo;
import com.renriza.mobilesdk.DeviceServiceSettings;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.NotificationSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

public class ContactManager {

	public static final String HARDWARE_ID = "vid_1111-pid_2222-mi_00";
	public static final String ANDROID_MAC = "50-50-50-50-50-50";

	/**
	 * Set only by init(); getInstance() returns null until init() has run, and each init() call
	 * replaces the previous instance.
	 */
	private static ContactManager instance = null;

	private boolean started = false;

	private CommandHandler commandHandler = null;

	private LinkedList<String> myAutodonkList = new LinkedList<String>();

	// ids of groups with group type 2, and aliases of the users in those groups
	private Vector<String> groupIds = new Vector<String>();
	private Vector<String> friendIds = new Vector<String>();   // user alias

	private MotionListener motionListener = null;
	private boolean loggedIn = false;
	private long motionLastReceivedTime = 0;

	/**
	 * Stays false for instances made through init(), because the no-argument constructor passes
	 * false.
	 */
	private boolean device = false;

	private ContactManager() {
		this(false);
	}
	
	private ContactManager(boolean device) {
		this.device = device;
		commandHandler = new CommandHandler();
	}

	public static void init() {
		instance = new ContactManager();
	}

	public static ContactManager getInstance() {
		return instance;
	}

	/**
	 * Clearing must come before loading so a repeat login drops stale entries. Own devices load
	 * before buddy devices, so if an alias appears in both lists the buddy entry's owner and name
	 * are the ones kept.
	 */
	void applyLogin(ConnectionManager c) {
		loggedIn = true;

		clearLists();
		FriendsManager.getInstance().clear();
		loadMyDevices(c.getMyDevListString());
		loadBuddyLists(c.getBuddyListString(), c.getMsgListString());
		
		c.startRefreshWait();
		c.startKeepAliveThread();
	}

	/**
	 * Returns an empty string when no connection manager exists.
	 */
	public String getLoginFailMsg() {
		if (ConnectionManager.getInstance() != null) {
			return ConnectionManager.getInstance().getLoginFailMsg();
		}
		return "";
	}
	
	private void clearLists() {
		myAutodonkList.clear();
		groupIds.clear();
		friendIds.clear();
	}

	// my device list, one device per line:
	// deviceAlias,<skipped>,status,<skipped>,<skipped>,displayName
	void loadMyDevices(String myDevList) {
		// A null list changes nothing. StringTokenizer skips empty fields, so a line such as
		// "a,,1,x,y,z" counts five fields and is dropped by the check below.
		if (myDevList == null) return;
		try {
			String myAlias = AuthenticationManager.getInstance().getCurrentUser().getAlias();
			StringTokenizer tkn = new StringTokenizer(myDevList, "\n");
			StringTokenizer tkn2;
			
			String deviceAlias;
			int status;
			String token;
            String displayName = null;
			
			while(tkn.hasMoreTokens()) {
				token = tkn.nextToken().trim();
				if(token.startsWith("<group>"))
					continue;
				
				tkn2 = new StringTokenizer(token, ",");
				if(tkn2.countTokens() < 6)
					continue;
				
				deviceAlias = tkn2.nextToken().trim();
				tkn2.nextToken();  // skip second field
				// A status that is not a number defaults to 1.
				try { status = Integer.parseInt(tkn2.nextToken().trim()); } catch(Exception e) { status = 1; }
				tkn2.nextToken();  // skip fourth field
				tkn2.nextToken().trim();  // skip fifth field
				
				// The sixth field is taken untrimmed, and any fields after it are ignored, which
				// is why commas in names must arrive escaped.
				displayName = tkn2.nextToken();

				if(displayName != null) {
					// Each char of the received string holds one raw byte, so re-encoding as
					// ISO-8859-1 recovers the bytes: the UTF-8 bytes C3 A9 arrive as "Ã©" and
					// decode to "é".
					byte[] buffer = displayName.getBytes("ISO8859-1");
					// decode the received bytes as UTF-8
					displayName = new String(buffer, "UTF-8");
					// Commas inside names come escaped as "&#44;" so they don't split fields. They
					// are restored only after splitting.
					displayName = displayName.replace("&#44;", ",");
				}

				// An existing device object for the alias is reused so its other settings survive;
				// otherwise a fresh one is added.
				DeviceInfo device = (DeviceInfo)DevicesManager.getInstance().getOriginalDeviceByAlias(deviceAlias);
				if (device == null) device = new DeviceInfo();

                device.getSettings().setDisplayName(displayName);
				device.setDeviceAlias(deviceAlias);
				device.setStatus(status);
				// Every device in this list is recorded as owned by the logged-in user.
				device.setOwnerUsername(myAlias);
				DevicesManager.getInstance().addDevice(device);
				LogUtils.println("MY DEVICE: " + deviceAlias + ", status: " + status + " DISP: " + displayName);
			}
		}
		catch(Exception e) {
			// One exception ends the whole loop; devices already added stay in DevicesManager.
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the buddy list in three passes, in this order: group lines first, so groupIds is
	 * complete before owner lines are checked against it; then owner lines; then device lines. The
	 * alias list is parsed first into a map that keeps the first display name seen for each alias.
	 */
	void loadBuddyLists(String buddyList, String aliasList) {
		try {
			StringTokenizer tkn, tkn2;
			String displayNameTmp;
			HashMap<String, String> nicknameList = new HashMap<String, String>();

			if(aliasList != null) {
				tkn = new StringTokenizer(aliasList, "\n");
				while(tkn.hasMoreTokens()) {
					displayNameTmp = tkn.nextToken().trim();
					tkn2 = new StringTokenizer(displayNameTmp, ",");	// alias,displayName
					if(tkn2.countTokens() >= 2) {
						String alias = tkn2.nextToken().trim();
						String displayName = tkn2.nextToken().trim();
						byte[] buffer = displayName.getBytes("ISO8859-1");
						displayNameTmp = new String(buffer, 0, buffer.length, "UTF-8");
						if (!nicknameList.containsKey(alias)) {
							nicknameList.put(alias, displayNameTmp);
						}
					}
				}
			}

			// A null or empty buddy list returns after the alias pass, leaving groups, friends and
			// devices untouched.
			if (buddyList == null || buddyList.length() <= 0) return;

			String token, token2;

			tkn = new StringTokenizer(buddyList, "\n");

			int groupType;
			while(tkn.hasMoreTokens()) {
				token = tkn.nextToken().trim();
				// Group lines read "<group>,id,type"; a type that is not a number counts as 1, and
				// only type 2 groups are recorded.
				if(token.startsWith("<group>")) {
					tkn2 = new StringTokenizer(token, ",");
					if(tkn2.countTokens() >= 3) {
						tkn2.nextToken();    // <group>
						token2 = tkn2.nextToken().trim();  // get's <group id>
						try { groupType = Integer.parseInt(tkn2.nextToken().trim()); }  // get's <group type>
						catch(Exception e) { groupType = 1; }
						
						if(groupType == 2) {
							groupIds.add(token2);
						}
					}
				}
			}

			String friendName, groupId;
			tkn = new StringTokenizer(buddyList, "\n");
			while(tkn.hasMoreTokens()) {
				token = tkn.nextToken().trim();
				// Owner lines read "<owner>,username,groupId[,status,displayName]". The friend is
				// passed to FriendsManager only when a status field exists. If the display name is
				// missing, nextToken throws, and the username is used as the name instead.
				if(token.startsWith("<owner>")) {
					tkn2 = new StringTokenizer(token, ",");
					if(tkn2.countTokens() >= 3) {
						tkn2.nextToken();    // <owner>
						friendName = tkn2.nextToken().trim();  // get's <username>
						groupId = tkn2.nextToken().trim();  // get's <group id>
						int status = 0;
						if (tkn2.hasMoreTokens()) {
							try {
								status = Integer.parseInt(tkn2.nextToken().trim()); // get's status
							} catch (Exception e) {
								status = 1;
							}
							String username;
							try {
								// decode the received bytes as UTF-8
                                byte[] buffer = tkn2.nextToken().trim().getBytes("ISO8859-1");
                                username = new String(buffer, 0, buffer.length, "UTF-8"); // get's <displayName>
                            } catch (Exception e) {
                                username = friendName;
                            }

							FriendsManager.getInstance().parseFriend(friendName, username, status, groupId);
						}

						// Membership is checked whether or not a status was given, and a user
						// listed twice is added twice.
						if(groupIds.contains(groupId)) {
							friendIds.add(friendName);
						}
					}
				}
			}

			DeviceInfo device;

			tkn = new StringTokenizer(buddyList, "\n");
			while(tkn.hasMoreTokens()) {
				token = tkn.nextToken().trim();
				// Any other line with exactly four fields is a device owned by someone else; lines
				// with any other count are ignored.
				if(!token.startsWith("<group>") && !token.startsWith("<owner>")) {  // if token is device info

					tkn2 = new StringTokenizer(token, ","); // deviceAlias,Owner,status,displayName
					if(tkn2.countTokens() == 4) {
						token = tkn2.nextToken().trim();
						String deviceAlias = token;

						token = tkn2.nextToken().trim();
						String owner = token;
						// Devices whose owner field equals this literal name are skipped entirely.
						if(owner.equals("seedonktest")) continue;

						int status;
						token = tkn2.nextToken().trim();
						try { status = Integer.parseInt(token); } catch(Exception e) { status = 1; }
						
						token = tkn2.nextToken().trim();
                        displayNameTmp = token;

                        if(displayNameTmp != null) {
                        	byte[] buffer = displayNameTmp.getBytes("ISO8859-1");
                        	// decode the received bytes as UTF-8
                        	displayNameTmp = new String(buffer, "UTF-8");
                        	displayNameTmp = displayNameTmp.replace("&#44;", ",");
                        }

						device = (DeviceInfo)DevicesManager.getInstance().getOriginalDeviceByAlias(deviceAlias);
						if (device == null) device = new DeviceInfo();

                        device.getSettings().setDisplayName(displayNameTmp);
						device.setDeviceAlias(deviceAlias);
						device.setStatus(status);
						device.setOwnerUsername(owner);
						DevicesManager.getInstance().addDevice(device);
						LogUtils.println("DEVICE: " + deviceAlias + ", OWNER: " + owner + ", status: " + status + " DISP: " + displayNameTmp);
					}
				}
			}
		}
		catch(Exception e) { }
	}

	@Override
	protected void finalize() {
		try {
			commandHandler = null;
		}
		catch(Throwable e) { }
	}

	public void setLifeCycle(boolean fore, int screenON) {
		// Delegates to the CommandHandler created in the constructor.
		commandHandler.setLifeCycle(fore, screenON);
	}

	/**
	 * Packet layout: code byte, version byte, sender alias, session id, camera id and image name
	 * strings, a size int, then the image bytes. The image is copied only when the declared size
	 * equals the bytes left exactly: size 5000 with 5000 remaining is delivered, size 5000 with
	 * 5004 remaining is dropped silently.
	 */
	public void setMotionImageBuffer(ByteBuffer  data) {
		try {
			data.readByte();  // code
			data.readByte();  // version
			
			String renrizaId = data.readString();  // sender alias
			String sessionId = data.readString();  // session id
			String camId = data.readString();
			String imgName = data.readString();
			int szImgBuff = data.readInt();
			int buffRemain = data.getRemainingSize();
			LogUtils.println("recv  jpg buff " + imgName + "," + szImgBuff);
			if(szImgBuff == buffRemain) {
				ByteBuffer imgBuff = new ByteBuffer(szImgBuff);
				data.readByteArray(imgBuff.getBuffer());
				// The timestamp is updated even when no listener is registered.
				motionLastReceivedTime = System.currentTimeMillis();
				if(motionListener != null)
					motionListener.motionImgReceived(renrizaId, sessionId, camId, imgName, imgBuff);
			}
		}
		catch(Exception e) { }
	}
	
	public void setMotionImgListener(MotionListener listener) {
		motionListener = listener;
	}
	
	// Update device settings: enable motion with push notification only, and set sensitivity to 3
	public void handleDvrTrialSuccess(String deviceAlias) {
		try {
            Device path = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);

			DeviceServiceSettings motionSetting = path.getSettings().getCamSettings().getMotionServiceSettings();
			if (path == null || motionSetting == null) {
				return;
			}
			
			NotificationSettings notificationSettings = motionSetting.getNotificationSettings();
			path.getSettings().getCamSettings().setMotionEnabled(true);
			notificationSettings.setEmailNotificationEnabled(false);  // set default to false.
			notificationSettings.setPushNotificationEnabled(true);    // set default to true.
			path.getSettings().getCamSettings().setMotionSensitivity(3);   // set default to 3.
			// The settings were edited in place on the device object, so passing that object to
			// updateDevice carries all four changes together; any exception along the way is
			// ignored.
			DevicesManager.getInstance().updateDevice(path, null);
		}
		catch(Exception e) { }
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * Returns the live list, not a copy; it is emptied on each login.
	 */
	public LinkedList<String> getMyAutodonkList() {
		return myAutodonkList;
	}

	public int getNumOfMyAutodonk() {
		return myAutodonkList.size();
	}
	
	public long getMotionLastReceivedTime() {
		return motionLastReceivedTime;
	}

	public boolean isDevice() {
		return device;
	}
	
	/**
	 * Builds "modify-device|myAlias|description|" and sends it to the given alias, so alias "me"
	 * and description "Kitchen" give "modify-device|me|Kitchen|". An empty description sends
	 * nothing.
	 */
	void modifyDevice(String alias, String description) {
		if (ConnectionManager.getInstance() == null) return;

		String myAlias = AuthenticationManager.getInstance().getCurrentUser().getAlias();
		if(description.length() > 0) {
			String s = "modify-device|" + myAlias + "|";
			s += description + "|";
			ConnectionManager.getInstance().sendCmd(s, alias);
		}
	}
	
	void updateDeviceInfo(String alias, String nickname, boolean send) {
		DevicesManager.getInstance().parseDeviceInfo(alias, nickname);
	}
	
	void handleDeviceStatus(String alias) {
		DevicesManager.getInstance().handleDeviceStatusChange(alias);
	}
}
