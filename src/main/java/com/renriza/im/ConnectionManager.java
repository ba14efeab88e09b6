/*
 * Keeps one shared connection to the IM server and runs its login, polling and keep-alive work.
 * signIn runs loginWithRedirects on a background AsyncTask, which opens an SSL connection, logs
 * in, and follows server redirects until the login succeeds or fails. The result then goes to the
 * UI thread, which marks the manager connected and starts the other managers' data retrievals.
 * Once connected, callers start the refresh thread (run polls refresh_wait and passes replies to
 * the CommandListener) and the keep-alive thread. Both loops run while connected is true, so
 * clearSession stops them by clearing that flag and then joining them.
 */
package com.renriza.im;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.sysalor.cxs.net.CXSConnection;
import com.sysalor.cxs.util.ByteBuffer;
import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DeviceInfo;
import com.renriza.mobilesdk.DevicesHelper;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.ServicesManager;
import com.renriza.mobilesdk.UsersManager;
import com.renriza.util.MyStaticObject;
import com.renriza.util.RenrizaCookieManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The instance is itself the refresh thread's Runnable, and it listens for the current-user lookup
 * started after login.
 */
public class ConnectionManager implements UsersManager.OnUserRetrievalFinishedListener, Runnable {
	/**
	 * Stays null until init() is called, so getInstance() returns null before that.
	 */
	private static ConnectionManager instance;

	/**
	 * Replaced by a new object on every createConnection call; clearSession logs it out but does
	 * not set it to null.
	 */
	private CXSConnection connection = null;
	/**
	 * These defaults are overwritten in the constructor from saved preferences when an app context
	 * exists, and again by redirect responses during login.
	 */
	private String serverHost = "stage1-server.example";
	private String serverPort = "4104";
	private String serverSslPort = "5104";
	private String username = null;
	private String password;
	/**
	 * Reset to null by signIn and clearSession; if it is non-null after a login is accepted,
	 * applyLoginProperties puts it in place of username.
	 */
	private String loginKey;

	private ImSession session;

	/**
	 * Volatile because the UI thread, the login task, the refresh thread and the keep-alive thread
	 * all read or write it.
	 */
	private volatile boolean connected = false;

	private CommandListener commandListener = null;

	private String buddyList = null;
	private String msgList = null;
	private String myDevList = null;

	private String p2pHost = null;
	private String p2pAltHost = null;
	/**
	 * -1 means no port is known; clearSession sets all four ports back to this value.
	 */
	private int p2pPort = -1;
	private int p2pAltPort = -1;
	private int p2pUdpPort = -1;
	private int p2pAltUdpPort = -1;

	/**
	 * Counts consecutive failed refresh_wait polls; it is reset on each ACK and at the start of
	 * every login.
	 */
	private int nakCount = 0;
	private boolean premiumUser = false;

	private Thread refreshThread = null;
	private Thread keepAliveThread = null;
	public static final int KEEP_ALIVE_TYPE_CMD = 1;
	public static final int KEEP_ALIVE_TYPE_AUDIO = 2;
	public static final int KEEP_ALIVE_TYPE_VIDEO = 3;
	private String loginFailMsg = "";
	private String globalIp = "";

	protected Hashtable<String, DeviceInfo> mVideoDeviceInfoMap = new Hashtable<String, DeviceInfo>();

	public static ConnectionManager getInstance() {
		return instance;
	}

	public static void init() {
		// Each call creates a new instance, which reads the server preferences again.
		instance = new ConnectionManager();
	}

	private ConnectionManager() {
		loadServerPreferences();
	}


	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	@SuppressLint("NewApi")
	public void signIn(String server, final String username, final String password, final AuthenticationManager.OnLoginFinishedListener loginListener) {
		if (connection != null) {
			signOut();
		}
		serverHost = server;
		this.username = username;
		this.password = password;
		loginKey = null;

		final class LoginTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected Integer doInBackground(Void... args) {
				// Returns 0 on success, the server's ERROR_CODE on a NAK, -1 when setComm keeps
				// failing or the client version is refused, and -2 on an exception.
				int responseCode = loginWithRedirects();
				return responseCode;
			}

			@Override
			protected void onPostExecute(Integer responseCode) {
				handleLoginResult(responseCode);
			}

			private void handleLoginResult(Integer responseCode) {
				LogUtils.println("===== login responseCode: " + responseCode);				
				if (responseCode == 0) {
					DevicesManager.DeviceUpdateListener deviceUpdateListener = null;
					DevicesManager.DeviceListChangeListener deviceListChangeListener = null;
					DevicesManager.DeviceListListener deviceListListener = null;
					// Reads the listeners from the old DevicesManager before init replaces it, so
					// the callbacks that are registered carry over to the new instance.
					if (DevicesManager.getInstance() != null) {
						deviceUpdateListener = DevicesManager.getInstance().getDeviceUpdateListener();
						deviceListChangeListener = DevicesManager.getInstance().getDeviceListChangeListener();
						deviceListListener = DevicesManager.getInstance().getDeviceListListener();
					}
					DevicesManager.init(deviceUpdateListener, deviceListChangeListener);
					DevicesManager.getInstance().setDeviceListListener(deviceListListener);
					ServicesManager.getInstance().clearServices();
					ServicesManager.getInstance().clearProducts();					
					// Set before the managers start their retrievals, so sendCmd's connected check
					// passes from here on.
					connected = true;
					ContactManager.getInstance().applyLogin(ConnectionManager.this);
					RenrizaCookieManager.enableCookieForWebView();
					RenrizaCookieManager.setSessionCookieForWebView();
					// This instance is the callback; both success and failure go on to fetch the
					// device list.
					UsersManager.getInstance().retrieveCurrentUser(ConnectionManager.this);
					UsersManager.getInstance().retrieveCurrentUserEmailSubscriptionList(null);
					FriendsManager.getInstance().retrieveFriendsList(null);
					AccessControlManager.getInstance().retrieveRoles(null);
					DevicesManager.getInstance().retrieveMyAccessLevels(null);
					DevicesManager.getInstance().retrieveAccessGrantsForAllDevices(null);
					DevicesManager.getInstance().retrieveUserInvitationListForAllDevices(null);					
					if (loginListener != null) {
						loginListener.onLoginSucceeded();
					}
					// Keeps the credentials in an ImSession so relogin can sign in again later; it
					// is created after onLoginSucceeded has run.
					session = new ImSession(ConnectionManager.this.username, ConnectionManager.this.password, serverHost);
				} else {
					connected = false;
					if (loginListener != null) {
						loginListener.onLoginFailed(responseCode);
					}
				}
			}
		}

		LoginTask loginTask = new LoginTask();
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
		// keeps the login from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loginTask.execute();
		}
	}


	/**
	 * Does nothing unless a session exists; hold=true clears the connection state but keeps the
	 * ImSession, which then makes the new login attempt.
	 */
	public void relogin() {
		if (session == null) {
			return;
		}
		clearSession(true); //true = keep ImSession
		session.attemptLogin();
	}

	public void startRefreshWait() {
		// Wait briefly for the current thread to end
		if (refreshThread != null) {
			try {				
				// Waits at most 500 ms, and the reference is dropped whether or not the old thread
				// has finished.
				refreshThread.join(500);
			} catch (InterruptedException e) {
				//pass
			}
			refreshThread = null;
		}

		// Now start the refresh thread
		refreshThread = new Thread(this, "ConnMgrRefreshThread");
		refreshThread.start();
	}


	public void startKeepAliveThread() {
		// Wait briefly for the current thread to end
		if (keepAliveThread != null) {
			try {
				keepAliveThread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			keepAliveThread = null;
		}

		// Now start the keep-alive thread
		keepAliveThread = new Thread(new Runnable() {
			public void run() {
				// time is only logged; it holds the start time of the previous pass.
				long time=0;
				while(connected){
					long current = System.currentTimeMillis();
					LogUtils.println("ConnectManager curent: "+current + "    time:"+time);
					sendKeepSocketAlive(ConnectionManager.KEEP_ALIVE_TYPE_CMD);
					LogUtils.println("ConnectManager keepalive");
					int limit=350;
					try {
						while(connected && limit-- >0){
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
						LogUtils.println("ConnectionManager Thread got interruptted"); 
						e.printStackTrace();
					}
					time=current;
				}

				return;
			}

		}, "KeepAliveThread");
		keepAliveThread.start();
	}

	public boolean signOut() {
		clearSession(false); 
		return true;
	}

	/**
	 * Clears connected first so that both loops exit, then resets the credentials, the P2P
	 * endpoints and the lists. With hold false it also cancels and drops the ImSession. It joins
	 * each thread for up to 500 ms and logs the connection out last.
	 */
	private boolean clearSession(boolean hold) {
		connected = false;
		username = null;
		loginKey = null;
		password = null;

		// Peer to peer related variables
		p2pHost = null;
		p2pAltHost = null;
		p2pPort = -1;
		p2pAltPort = -1;
		p2pUdpPort = -1;
		p2pAltUdpPort = -1;

		buddyList = null;
		msgList = null;
		myDevList = null;
		if (!hold) {
			if (session != null) {
				session.cancel();
				session = null;
			}
		}
		if (keepAliveThread != null) {
			try {
				keepAliveThread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			keepAliveThread = null;
		}
		if (refreshThread != null) {
			try {				
				refreshThread.join(500);
			} catch (InterruptedException e) {
				//pass
			}
			refreshThread = null;
		}

		if (connection != null) {
			connection.logout();
		}

		return true;
	}


	/**
	 * Sends the command on a new thread. true only means it was handed off while connected, not
	 * that the server accepted it. The connection field is read when that thread runs, not when
	 * sendCmd is called.
	 */
	public boolean sendCmd(final String command, final String parameterString) {
		if (connected) {
			new Thread(new Runnable() {
				public void run() {
					if (connection != null) {
						connection.sendCmd(command, parameterString);
					}
				}
			}
			).start();				
			return true;
		}
		return false;				
	}

	/**
	 * Blocks the calling thread until the connection returns the reply. Returns null when not
	 * connected or when no connection exists.
	 */
	public Vector<CXC_CommandItem> sendVideoRefreshWait() {
		if (connected) {
			Vector<CXC_CommandItem> vec = null;
			if (connection != null) {
				vec = connection.sendCmd("refresh_video", null); 
			}
			return vec;
		}
		return null;				
	}

	/**
	 * Same as sendVideoRefreshWait but sends refresh_audio.
	 */
	public Vector<CXC_CommandItem> sendAudioRefreshWait() {
		if (connected) {
			Vector<CXC_CommandItem> vec = null;
			if (connection != null) {
				vec = connection.sendCmd("refresh_audio", null); 
			}
			return vec;
		}
		return null;				
	}

	/**
	 * Polls refresh_wait in a loop. A reply whose first item is "ACK" resets nakCount and is
	 * dispatched on its own thread, so the next poll is not held up by listener work. Any other
	 * reply, or an exception, counts as a NAK.
	 */
	public void run() {
		LogUtils.println("======== in run() of ConnectionManager;    m_isConnected=" +connected);

		while (connected) {
			try {
				// If connection is null, the NullPointerException is caught below and counted as a
				// NAK.
				Vector<CXC_CommandItem> vec = connection.sendCmd("refresh_wait", null); 
				if ((vec != null) && (vec.size() > 0) && ("ACK".equals(vec.get(0).toString()))) {
					resetNakCount();
					new Thread(new Runnable() {
						public void run() {
							dispatchCommands(vec);
						}
					}).start();
				} else {
					incrementNakCount();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				incrementNakCount();
			}

			// More than 10 means the 11th consecutive failure ends the loop. Clearing connected
			// also stops the keep-alive thread, which watches the same flag.
			if (nakCount > 10) {
				LogUtils.println("----- ConnectionManager: connection lost because more than 10 consecutive NAKs were received");
				connected = false;
			}
		}
		LogUtils.println("ConnMgr::run() - ended");
	}


	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns true only when setComm returns 0. useSecure picks the https URL on serverSslPort or
	 * the http URL on serverPort; in this class it is always called with true.
	 */
	private boolean createConnection(boolean useSecure) {

		connection = null;

		int connTimeout = 200;
		connection = new CXSConnection(connTimeout);
		connection.setClientAppName("pluto");

		String url;
		if (useSecure) {
			connection.setSecurity("CX_SECURITY_SSL");
			url = "https://" + serverHost + ":" + serverSslPort + "/cxs/servlet/com.sysalor.cxs.server.CXSHubDIM";
		} else {
			url = "http://" + serverHost + ":" + serverPort + "/cxs/servlet/com.sysalor.cxs.server.CXSHubDIM";
		}

		connection.setClientVersion("1.3.0");

		if (connection.setComm(url, null, null) == 0) {			
			return true;
		}
		return false;
	}

	/**
	 * Loops until one of these happens: a plain success, a NAK, an exception, or three setComm
	 * failures. Redirects do not count toward the three attempts.
	 */
	private int loginWithRedirects() {
		int result = -1;
		boolean loggedIn = false;
		boolean loginLoop = true;
		final int maxLoginAttempts = 3;
		int loginAttempts = 0;
		nakCount = 0;
		loginFailMsg = "";

		while (loginLoop) {
			try {

				loggedIn = createConnection(true);
				if (loggedIn == false) {
					LogUtils.println("setComm failed ");
					// Only setComm failures count here; after the third one the loop ends with
					// result still -1.
					if (++loginAttempts >= maxLoginAttempts) {
						loginLoop = false;
					}
				} else {
					LogUtils.println("setComm ok");
					
					Properties logonProps = connection.loginIm(username, password, 0, loginKey, null, null);
					LogUtils.println(logonProps.toString());
					if (!logonProps.containsKey("NAK")) {
						if (logonProps.containsKey("1")) {
							LogUtils.println("-------------- Got Redirect -----------");
							String redirectHostPort = logonProps.getProperty("1");
							// The value has the form "host:port". For example, "hostB:4200" sets
							// serverHost to hostB and serverPort to 4200. The next pass connects
							// with useSecure true, so it pairs hostB with serverSslPort.
							StringTokenizer redirectTokens = new StringTokenizer(redirectHostPort, ":");
							// With fewer than two tokens the host stays the same and the next pass
							// logs in to the same server again.
							if (redirectTokens.countTokens() >= 2) {
								String prev_serverHost = serverHost;

								serverHost = redirectTokens.nextToken();
								serverPort = redirectTokens.nextToken();
								// Records which host the redirect target came from, for the static
								// lookup in MyStaticObject.
								if (prev_serverHost != null && !prev_serverHost.equals(serverHost))
									MyStaticObject.mapRedirectHostToOriginal(serverHost, prev_serverHost);

								LogUtils.println("Redirecthostport = " + serverHost + ":" + serverPort);
							}
						}
						else if (logonProps.containsKey("SWITCH_DATACENTER")) {
							LogUtils.println("-------------- Got Data Center Redirect -----------");
							serverHost = logonProps.getProperty("host");
							serverPort = logonProps.getProperty("port");
							serverSslPort = logonProps.getProperty("sslPort");									
							// Saved so that later instances start from the new data center's host
							// and ports.
							saveServerPreferences();
						} else {														
							LogUtils.println("loginIm successful");
							//Get the logged in as user
							result = 0;
							// result is 0 even when applyLoginProperties refuses the client; that
							// case falls through to the -1 return below.
							loggedIn = applyLoginProperties(logonProps);
							ServerManager.parseServerProperties(logonProps);
							break;
						}
					} else {
						try {
							// A missing or non-Integer ERROR_CODE throws here and is mapped to -1.
							Integer ic = (Integer)logonProps.get("ERROR_CODE");
							result = ic.intValue();
						} catch (Exception ex) {
							result = -1;
						}

						LogUtils.println("NAK loginIm");
						loggedIn = false;				
						break;
					}
				}
			} catch (Exception ex) {
				result = -2;
				loggedIn = false;
				ex.printStackTrace();
				break;
			}
		}

		// The only way to reach -1 here is result 0 with loggedIn false, which happens when the
		// client version is refused. loginFailMsg then holds the reason. A NAK returns its code,
		// and -1 from the attempt limit passes through unchanged.
		if ( loggedIn || (result != 0) ) {
			return result;
		}
		return -1;	
	}

	private void loadServerPreferences() {
		// Logs the field defaults before they are replaced; without an app context these defaults
		// stay in use.
		String rpt = "---------------- Loading server preferences -----------------";
		rpt += "  m_serverhost="+serverHost+"\n";
		rpt += "  m_serverport"+serverPort+"\n";
		rpt += "  mServerSSLPort="+serverSslPort;

		LogUtils.println(rpt);

		if (SdkConfig.getAppContext() == null) {
			return;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SdkConfig.getAppContext());

		serverHost = settings.getString("settings_server", ServerManager.DEFAULT_LOGIN_HOSTNAME);
		serverPort = settings.getString("settings_port", "4104");
		serverSslPort = settings.getString("settings_SSL_port", "5104");
	}

	private void saveServerPreferences() {
		String rpt = "";
		rpt += "  m_serverhost="+serverHost+"\n";
		rpt += "  m_serverport"+serverPort+"\n";
		rpt += "  mServerSSLPort="+serverSslPort;
		LogUtils.println(rpt);

		if (SdkConfig.getAppContext() == null) {
			return;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SdkConfig.getAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("settings_server", serverHost);
		editor.putString("settings_port", serverPort);
		editor.putString("settings_SSL_port", serverSslPort);

		// commit() writes the values synchronously, so they are saved before the login loop's next
		// pass.
		editor.commit();
	}




	/**
	 * Runs on its own thread for each ACK reply, so listener calls from separate replies can
	 * overlap. Any exception ends dispatch for the rest of that reply.
	 */
	private void dispatchCommands(Vector<CXC_CommandItem> vec) {
		try {
			Enumeration<CXC_CommandItem> e = vec.elements();
			// The first item is the ACK
			CXC_CommandItem item = e.nextElement();
			while (e.hasMoreElements()) {
				item = e.nextElement();
				if (item.getType() == 1) {
					String data = item.toString();
					// Text items have the form "cmd|devId|…". For example, "status| cam01 |a|b"
					// gives cmd "status" and devId "cam01", and the tokenizer is left at "a" for
					// the listener. Items without a device id are dropped.
					StringTokenizer tk = new StringTokenizer(data, "|");
					if (tk.hasMoreTokens()) {
						String cmd = tk.nextToken();
						if (tk.hasMoreTokens()) {
							String devId = tk.nextToken();
							devId = devId.trim();
							if (commandListener != null) {
								commandListener.parseCmdData(cmd, devId, tk, data);
							}
						}
					}
				} else if (item.getType() == 2) {
					if (commandListener != null) {
						byte[] byteData = item.getDataBuf();
						ByteBuffer lBufAudioData = new ByteBuffer(byteData);
						commandListener.parseBinaryData(lBufAudioData);
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

	/**
	 * Passes whether a video connection already exists as the p2p flag. Returns true only when
	 * connected and the connection returns 0; exceptions give false.
	 */
	public boolean setCommVideo(String host, String port) {
		try {
			if (connected) {
				boolean p2p = connection.hasVideoConnection();
				int cxsResult = connection.setCommVideo(p2p, host, port);	
				if (cxsResult == 0) {
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;		
	}

	/**
	 * Any exception, including one from a null connection, is caught and ignored.
	 */
	public void deleteCommVideo(boolean p2p) {
		try {
			connection.stopVideoConnection(p2p);
		} catch (Exception ex) {
		}
	}

	/**
	 * Same as setCommVideo but for the audio connection.
	 */
	public boolean setCommAudio(String host, String port) {
		try {
			if (connected) {
				boolean p2p = connection.hasAudioConnection();
				int cxsResult = connection.setCommAudio(p2p, host, port);	
				if (cxsResult == 0) {
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;		
	}

	public void deleteCommAudio(boolean p2p) {
		try {
			connection.stopAudioConnection(p2p);
		} catch (Exception ex) {
		}
	}

	/**
	 * Called every 35 s by the keep-alive thread; failures are caught and ignored, so the loop
	 * keeps going.
	 */
	public void sendKeepSocketAlive(int type) {
		try {
			connection.sendKeepSocketAlive(type);
		} catch (Exception ex) {
		}
	}

	public String getBuddyListString() {
		return buddyList;
	}

	public String getMsgListString() {
		return msgList;
	}

	public String getMyDevListString() {
		return myDevList;
	}

	/**
	 * true returns the primary host and false the alternate; either may be null before login or
	 * after clearSession.
	 */
	public String getP2PHost(boolean primaryHost) {
		return (primaryHost) ? p2pHost : p2pAltHost;
	}

	/**
	 * Chooses one of four ports by host (primary or alternate) and protocol (TCP or UDP); each is
	 * -1 when not known.
	 */
	public int getP2PHostPort(boolean primaryHost, boolean tcpPort) {

		if (primaryHost) {
			if (tcpPort) {
				return p2pPort;
			}
			return p2pUdpPort;
		}

		if (tcpPort) {
			return p2pAltPort;
		}
		return p2pAltUdpPort;
	}

	public boolean isPremiumUser() {
		return premiumUser;
	}

	/**
	 * Changed only by the refresh thread; loginWithRedirects resets the count directly.
	 */
	private void incrementNakCount() {
		nakCount++;
	}

	private void resetNakCount() {
		nakCount = 0;
	}

	/**
	 * Sets up all the variables from the properties
	 * 
	 * @param props login response properties
	 * @return true if currently able to connect
	 */
	private boolean applyLoginProperties(Properties props) {
		// Each list is null when the response does not contain its key.
		buddyList = props.getProperty("buddy-list");
		msgList = props.getProperty("msg-list");
		myDevList = props.getProperty("self-list");

		// Saved before CX_UNAME replaces it, because it is the default alias.
		String preloginUsername = username;
		if (props.containsKey("CX_UNAME")) {
			username = props.getProperty("CX_UNAME");
		}		

		String id = null;
		if (props.containsKey("id")) {
			id = props.getProperty("id");
		}
		String alias = preloginUsername;
		if (props.containsKey("alias")) {
			alias = props.getProperty("alias");
		}		
		AuthenticationManager.getInstance().parseCurrentUser(id, username, password, alias, null);


		if (props.containsKey("p2p-host")) {
			String p2p = props.getProperty("p2p-host");

			StringTokenizer tk = new StringTokenizer(p2p, ",");
			if (tk.hasMoreTokens()) {
				String p2pData = tk.nextToken();
				StringTokenizer tk2 = new StringTokenizer(p2pData, ":");

				if (tk2.hasMoreTokens()) {
					p2pHost = tk2.nextToken();

					if (tk2.hasMoreTokens()) {
						try {
							// A TCP port that is not a number sets -1 and skips the UDP parse for
							// that entry.
							p2pPort = Integer.parseInt(tk2.nextToken());

							if (tk2.hasMoreTokens()) {
								try {
									p2pUdpPort = Integer.parseInt(tk2.nextToken());
								} catch (Exception ex) {
									p2pUdpPort = -1;
								}
							}
						} catch (Exception ex) {
							p2pPort = -1;
						}
					}
				}
			}

			if (tk.hasMoreTokens()) {
				String p2pData = tk.nextToken();
				StringTokenizer tk2 = new StringTokenizer(p2pData, ":");

				if (tk2.hasMoreTokens()) {
					p2pAltHost = tk2.nextToken();

					if (tk2.hasMoreTokens()) {
						try {
							p2pAltPort = Integer.parseInt(tk2.nextToken());											

							if (tk2.hasMoreTokens()) {
								try {
									p2pAltUdpPort = Integer.parseInt(tk2.nextToken());
								} catch (Exception ex) {
									p2pAltUdpPort = -1;
								}
							}
						} catch (Exception ex) {
							p2pAltPort = -1;
						}
					}
				}
			}

		} else if (props.containsKey("udp-host")) {
			// Only the host part before ":" is kept, and both primary ports are set to -1.
			p2pHost = props.getProperty("udp-host");

			if ((p2pHost != null) && (p2pHost.length() > 0)) {
				StringTokenizer tk = new StringTokenizer(p2pHost, ":");
				if (tk.hasMoreTokens()) {
					p2pHost = tk.nextToken();
				}			
				p2pPort = -1;
				p2pUdpPort = -1;
			}
		}

		// A missing user-type defaults to "0"; only "1" marks a premium user.
		premiumUser = props.getProperty("user-type", "0").equals("1");

		// Check whether the server rejects this client version
		boolean retval = true;
		if (props.containsKey("u_s"))
		{
			// Defaults to 1, so a value that cannot be parsed is not treated as a refusal.
			int s = 1;
			try
			{
				s = Integer.parseInt(props.getProperty("u_s"));
			}
			catch (Exception ex)
			{
				s = 1;
			}

			// Only -1 or -2 refuses the client; loginWithRedirects then returns -1.
			if ((s == -1) || (s == -2))
			{
				retval = false;
				loginFailMsg = "Please upgrade your Camvio client version.";
			}

		} 

		// Check if we got a global IP back
		if (props.containsKey("global-ip"))
		{
			String ip = props.getProperty("global-ip");
			setGlobalIP(ip);
		}


		if (retval == true)
		{
			// Done only after the version check passes, so a refused login keeps the username.
			if (loginKey != null)
			{
				username = loginKey;
			}
		}
		return retval;
	}

	public String getLoginFailMsg() {
		return loginFailMsg;
	}

	public boolean sendVideoData(ByteBuffer data, String sourceID, String destinationID) {
		if (connection == null) {
			return false;
		}			
		// Sends only the bytes from 0 up to the write cursor, that is, what has been written into
		// the buffer.
		return connection.sendVideoData(data.getBuffer(), 0, data.getWriteCursor(), sourceID, destinationID);
	}

	public boolean sendTalkbackData(byte[] data, int arrayLength) {
		if (connection == null) {
			return false;
		}			
		return connection.sendTalkbackData(data, 0, arrayLength);
	}
	
	/**
	 * Builds "device-add|id|serial|model|firmware|name|description|" with a trailing separator.
	 * For example, id "cam1" with name and description null ends in "|cam1|cam1|". It sends
	 * directly on the calling thread without checking connected, and always returns true.
	 */
	public boolean addAndroidCameraDevice(String id, String serialNumber, String deviceModel, String name, String description, String firmwareVersion) {		
		if (name == null) {
			name = id;
		}
		
		if (description == null) {
			description = name;
		}   
		
		String cmd = "device-add|";

		cmd += id + "|";
		cmd += serialNumber + "|";
		cmd += deviceModel + "|";
		cmd += firmwareVersion + "|";

		cmd += name + "|";
		cmd += description + "|";
		
		connection.sendCmd(cmd, null);
		return true;
	}

	public String getGlobalIP() {
		return globalIp;
	}


	public void setGlobalIP(String globalIP) {
		this.globalIp = globalIP;
	}

	@Override
	public void onUserRetrievalSucceeded(RenrizaUser user) {
		// Both callbacks fetch the device list, so a failed user lookup does not block it.
		new DevicesHelper().retrieveDeviceList();
	}

	@Override
	public void onUserRetrievalFailed(int statusCode, ErrorResponse whyFailed) {
		new DevicesHelper().retrieveDeviceList();

	}


}
