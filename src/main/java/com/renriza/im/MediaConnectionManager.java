package com.renriza.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.sysalor.cxs.util.CXSUtil;
import com.renriza.mobilesdk.ActivityLogHelper;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceNetworkEth;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A base class for classes managing either video stream or audio stream connection
 */
public abstract class MediaConnectionManager implements RenrizaP2PListener, ServerRelayListener {
	public static final int MAX_DATA_RECEIVE_TIMEOUT = 180;
	public static final int MIN_DATA_RECEIVE_TIMEOUT = 5;
	public static final int DEFAULT_DATA_RECEIVE_TIMEOUT = 30;
	
	public static final int MEDIA_CONN_TYPE_NONE = -1;
	public static final int MEDIA_CONN_TYPE_SERVER_RELAY = 0;
	public static final int MEDIA_CONN_TYPE_P2P_TCP = 2;
	public static final int MEDIA_CONN_TYPE_RTP = 8;
	public static final int MEDIA_CONN_TYPE_RTP_AES = 9;
	
	public static final int MEDIA_TYPE_AUDIO_UNKNOWN = 0x00002000;
	public static final int MEDIA_TYPE_AUDIO_LPCM8K = 0x00002001;
	public static final int MEDIA_TYPE_AUDIO_G711 = 0x00002002;
	public static final int MEDIA_TYPE_AUDIO_SPEEX = 0x00002003;

	public enum MediaConnType {
		AUTO, SERVER_RELAY, P2P_TCP, RTP
	}
	
	// Convert P2P conns type to MediaConnType for external use
	protected static MediaConnType getMediaConnTypeByValue(int ct) {
		switch (ct) {
		case MEDIA_CONN_TYPE_P2P_TCP:
			return MediaConnType.P2P_TCP;
			
		case MEDIA_CONN_TYPE_RTP:
		case MEDIA_CONN_TYPE_RTP_AES:
			return MediaConnType.RTP;
			
		case MEDIA_CONN_TYPE_SERVER_RELAY:
		default:
			return MediaConnType.SERVER_RELAY;
		}
	}
	
	protected Handler mMainHandler = null;
	protected Device m_currentDevice = null; // the currently viewed device

	protected String m_deviceAlias = ""; // alias of the peer device
	protected String m_deviceId = "";
	protected String m_aesKey = ""; // AES encryption key
	protected String m_peerId = "";

	protected int m_connType = MEDIA_CONN_TYPE_NONE; // connection type negotiated between the user and the peer device
	/**
	 * Starts at -1, so a first frame numbered 0 counts as in sequence.
	 */
	protected long m_lastFrameIndex = -1; // sequence number of the frame received last time

	/**
	 * The type being attempted, as opposed to m_connType, which is set only once a connection
	 * succeeds.
	 */
	private int pendingConnType = MEDIA_CONN_TYPE_NONE;
	private boolean useFallback = false;

	private boolean isVideo = true; // whether the object handles video stream
	private String userAlias = ""; // current user's alias
	private String midKey = ""; // server relay conversation ID
	private String midAddress = ""; // server relay address
	private String audioSessionTag = ""; // session tag for audio connection

	private RenrizaP2PDirect p2pDirectSession = null;
	private Seedonkp2pWrapper rtpWrapper = null;

	private ServerRelaySocketManager serverRelaySocket = null;

	private Timer responseTimer = null; // start connection request response timer
	private int dataReceiveTimeoutSec = DEFAULT_DATA_RECEIVE_TIMEOUT;
	private long lastDataReceiveTime = 0; // last time when data was received on the media connection

	//////////////////////////////////////////////////////////////
	// Media data receiving thread

	public class ReceivedMediaData {
		public ReceivedMediaData(byte[] data, int offset, int len, long seqNo, boolean serverRelay) {
			// Copies len bytes from offset, so the queued item does not share the caller's buffer.
			this.data = new byte[len];
			System.arraycopy(data, offset, this.data, 0, len);

			sequenceNumber = seqNo;
			isServerRelay = serverRelay;
		}

		/**
		 * Keeps the caller's array as it is, so the caller must not change it after queuing.
		 */
		public ReceivedMediaData(byte[] buf, long seqNo, boolean serverRelay) {
			this.data = buf;
			sequenceNumber = seqNo;
			isServerRelay = serverRelay;
		}

		protected byte[] data = null; // media data
		protected long sequenceNumber = 0; // sequence number of the media data
		protected boolean isServerRelay = false; // true if the data is coming from Server Relay
	}

	private Vector<ReceivedMediaData> receivedQueue = new Vector<ReceivedMediaData>();
	private boolean parsingActive = false;
	private Object queueLock = new Object();
	private Thread parseThread = null;


	public MediaConnectionManager(boolean forVideo) {
		// Without an AuthenticationManager this returns early, leaving mMainHandler null and
		// userAlias empty.
		if (AuthenticationManager.getInstance() == null) {
			return;
		}
		
		isVideo = forVideo;
		userAlias = AuthenticationManager.getInstance().getCurrentUser().getAlias();

		HandlerThread handerThread = new HandlerThread(forVideo ? "VideoConnectionMainHandlerThread" : "AudioConnectionMainHandlerThread");

		handerThread.start();
		mMainHandler = new Handler(handerThread.getLooper());
	}

	//////////////////////////////////////////////////////////////////////
	// Network related utilities

	public static String getLocalIpAddress() {
		// Returned when there is no app context, when neither Wi-Fi nor mobile is connected, or
		// when no non-loopback IPv4 address is found.
		String ip = "0.0.0.0";

		if (SdkConfig.getAppContext() != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) SdkConfig.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wolanInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (wolanInfo != null && wolanInfo.isConnected()) {
				WifiManager wifiManager = (WifiManager) SdkConfig.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
			} else if (mobileInfo != null && mobileInfo.isConnected()) {
				try {
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						LogUtils.println("===== interface details:" + intf.toString());
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
								.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							String ss = inetAddress.getHostAddress();
							LogUtils.println("ss=" + ss);
							if (!inetAddress.isLoopbackAddress()) {
								if (inetAddress instanceof Inet4Address) {
									LogUtils.println("interface name: " + intf.getName() + ";   display name: "
											+ intf.getDisplayName());
									// On mobile data this is the first non-loopback IPv4 address
									// in interface enumeration order.
									return ss;
								}
							}
						}
					}
				} catch (SocketException ex) {
					ex.printStackTrace();
				}
			}
		}

		return ip;
	}

	/**
	 * Check to see if our device and the peer device are on the same network
	 * 
	 * @param myGlobalIP
	 * @param myLocalIP
	 * @param peerGlobalIP
	 * @param peerLocalIP
	 * @return True means on the same network
	 */
	public static boolean areSameNetwork(String myGlobalIP, String myLocalIP, String peerGlobalIP, String peerLocalIP) {
		try {
			if (SdkConfig.getAppContext() == null) {
				return false;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) SdkConfig.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wolanInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wolanInfo != null && wolanInfo.isConnected()) {
				// Only true when Wi-Fi is connected and both sides report the same global address;
				// on mobile data this always returns false.
				if (myGlobalIP != null && peerGlobalIP != null && myGlobalIP.equalsIgnoreCase(peerGlobalIP)) {

					if (myLocalIP != null && peerLocalIP != null) {
						// This check runs before the subnet check, so a peer reporting its global
						// address as local counts as the same network whatever the netmask.
						if (peerLocalIP.equalsIgnoreCase(peerGlobalIP)) {
							// The peer reports its global address as its local one
							return true;
						}

						WifiManager wifiManager = (WifiManager) SdkConfig.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
						int netmask = dhcpInfo.netmask;

						String[] myLocalIPParts = myLocalIP.split("\\.");
						String[] peerLocalIPParts = peerLocalIP.split("\\.");

						int i0 = Integer.parseInt(myLocalIPParts[0]);
						int i1 = Integer.parseInt(myLocalIPParts[1]);
						int i2 = Integer.parseInt(myLocalIPParts[2]);
						int i3 = Integer.parseInt(myLocalIPParts[3]);

						int myLocalIntIP = i3 << 24 | i2 << 16 | i1 << 8 | i0;

						i0 = Integer.parseInt(peerLocalIPParts[0]);
						i1 = Integer.parseInt(peerLocalIPParts[1]);
						i2 = Integer.parseInt(peerLocalIPParts[2]);
						i3 = Integer.parseInt(peerLocalIPParts[3]);

						int peerLocalIntIP = i3 << 24 | i2 << 16 | i1 << 8 | i0;

						if ((myLocalIntIP & netmask) == (peerLocalIntIP & netmask)) {
							return true;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Check to see if the currently established P2P connection is a DIRECT
	 * connection
	 * 
	 * @return True means a P2P connection has been set up and the connection is DIRECT
	 */
	@Deprecated
	public boolean isP2PDirect() {
		return m_connType == MEDIA_CONN_TYPE_P2P_TCP;
	}

	/**
	 * Get the currently viewed device
	 * 
	 * @return The currently viewed device
	 */
	public Device getCurrentDevice() {
		return m_currentDevice;
	}

	/**
	 * Starts a P2PDirect session to receive audio and/or video stream from the
	 * peer device.
	 * 
	 * @param connType, the connection type being set up
	 * @param alias, alias of the peer device
	 * @param myAlias, alias of the current user
	 * @param myip, address of the phone app
	 * @param deviceip, address of the peer device
	 * @param deviceport, port of the peer device
	 * @param devicendmcode, identifier passed to the P2PDirect session
	 * @param aeskey, key for AES encryption
	 * @return True means RenrizaP2PDirect has been setup and ready for receiving stream
	 */
	protected boolean startP2PDirect(int connType, String alias, String myAlias, String myip, String deviceip, int deviceport, String devicendmcode, String aeskey) {
		m_peerId = alias;

		// Any earlier session is stopped first, so this manager holds at most one P2P Direct
		// session.
		if (p2pDirectSession != null) {
			p2pDirectSession.Stop();
			p2pDirectSession = null;
		}

		// The key is turned into bytes with the platform default charset; aeskey must not be null.
		p2pDirectSession = new RenrizaP2PDirect(myip, deviceip, deviceport, aeskey.getBytes(), devicendmcode, isVideo, true);

		p2pDirectSession.setListener(this);

		boolean ret = false;
		if (p2pDirectSession.Start()) {
			ret = true;
			LogUtils.println("startP2PDirect seems OK, m_isForVideo=" + isVideo);
		} else {
			ret = false;
			LogUtils.println("startP2PDirect Failed, m_isForVideo=" + isVideo);
		}

		return ret;
	}

	/**
	 * Starts an RTP session to receive audio or video stream from the peer device.
	 * 
	 * @param alias, alias of the peer device
	 * @param myDeviceAlias, alias of the current user
	 * @param myip, address of the phone app
	 * @param deviceip, address of the peer device
	 * @param deviceport, port of the peer device
	 * @return True means the RTP session has been started
	 */
	protected boolean startRTP(String alias, String myDeviceAlias, String myip, String deviceip, int deviceport) {
		m_peerId = alias;

		LogUtils.println("startRTP - 2 myid=" + myDeviceAlias + " peerId=" + alias + " m_isForVideo="
				+ isVideo);
		Device peerDevice = DevicesManager.getInstance().getDeviceByAlias(alias);
		int ptValue = isVideo ? 102 : 8; // payload type
		Double fps = peerDevice.getCapabilities().getCamCapabilities().getFpsMax();
		// A missing maximum fps leaves the video frame rate at 0; audio always uses 50.
		if (fps == null) {
			fps = 0.0D;
		}
		int frameRate = isVideo ? fps.intValue() : 50;
		// 256 KiB (262144 bytes) for video, 1 KiB for audio.
		int bufferSize = isVideo ? (256 * 1024) : 1024;

		boolean ret = false;

		if (rtpWrapper != null) {
			rtpWrapper.stop();
			rtpWrapper.destroyRenrizaP2P();
			rtpWrapper = null;
		}

		rtpWrapper = new Seedonkp2pWrapper();
		rtpWrapper.setRenrizaP2PListener(this);
		rtpWrapper.setPunchingTimeout(2000, 1000);
		// Only a return value of 1 counts as success.
		if (rtpWrapper.startRTP(myDeviceAlias, alias, myip, deviceip, deviceport, isVideo, ptValue, frameRate,
				bufferSize) == 1) {
			ret = true;
			LogUtils.println("startRTP seems OK, m_isForVideo=" + isVideo);
		} else {
			ret = false;
			LogUtils.println("startRTP Failed, m_isForVideo=" + isVideo);
		}

		return ret;
	}

	/**
	 * Set the timeout duration for waiting A/V stream data
	 * The timeout value will be clamped if it is either smaller than MIN_DATA_RECEIVE_TIMEOUT
	 * or greater than MAX_DATA_RECEIVE_TIMEOUT.
	 * 
	 * @param timeout, duration in seconds
	 */
	public void setDataReceiveTimeout(int timeout) {
		// Clamped to 5..180 s; 0 gives 5, 200 gives 180, 60 stays 60.
		if (timeout < MIN_DATA_RECEIVE_TIMEOUT) {
			dataReceiveTimeoutSec = MIN_DATA_RECEIVE_TIMEOUT;
		} else if (timeout > MAX_DATA_RECEIVE_TIMEOUT) {
			dataReceiveTimeoutSec = MAX_DATA_RECEIVE_TIMEOUT;
		} else {
			dataReceiveTimeoutSec = timeout;
		}
	}

	/**
	 * Start response timer in seconds using the timer task object
	 * @param tt
	 * @param timeout
	 */
	private void startResponseTimer(TimerTask tt, int timeout) {
		// responseTimer is one slot shared by the setup timeout, the first-data timer and the
		// data-receive timer, so arming any of them cancels whichever was running before.
		stopResponseTimer();

		responseTimer = new Timer();
		// The timeout is in seconds; 3 gives a 3000 ms delay.
		responseTimer.schedule(tt, timeout * 1000);
	}

	protected void stopResponseTimer() {
		if (responseTimer != null) {
			responseTimer.cancel();
			responseTimer = null;
		}
	}
	
	///////////////////////////////////
	// Setup timer
	
	private void armSetupTimeout() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// pendingConnType is read when the task fires, not when it is armed, so a later
				// setup attempt changes which failure path is taken.
				if (pendingConnType == MEDIA_CONN_TYPE_SERVER_RELAY) {
					handleServerRelayConnResult(false);
				} else {
					handleP2PConnResult(pendingConnType, false);
				}
			}
		};
		// Gives the device 3 s to answer after require-send was sent.
		startResponseTimer(task, 3);
	}
	
	private void cancelSetupTimer() {
		stopResponseTimer();
	}
	
	////////////////////////////////////////
	// Data receive timer

	private void startFirstDataTimer() {
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// m_connType is read when the task fires; once closeMediaConnection has set it to
				// NONE, a late firing takes the P2P failure path with NONE.
				if (m_connType == MEDIA_CONN_TYPE_SERVER_RELAY) {
					handleServerRelayConnResult(false);
				} else {
					handleP2PConnResult(m_connType, false);
				}
			}
		};
		
		// Relay gets 30 s to deliver its first data and every P2P type gets 5 s; if the timer
		// fires, failure is reported, and for P2P this may trigger the relay fallback.
		if (m_connType == MEDIA_CONN_TYPE_SERVER_RELAY) {
			startResponseTimer(tt, 30);
		} else {
			startResponseTimer(tt, 5);
		}
	}

	/**
	 * This cancels whatever the shared timer holds, including a setup or data-receive timer.
	 */
	protected void stopFirstDataReceiveTimer() {
		stopResponseTimer();
	}

	protected void startDataReceiveTimer() {
		cancelDataTimer();

		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				// lastDataReceiveTime stays 0 until the parse thread finishes its first item, so a
				// check before any data has been processed always sees an over-limit gap.
				if (currentTime - lastDataReceiveTime >= dataReceiveTimeoutSec * 1000) {
					// nothing has been processed for at least the timeout duration
					OnCheckDataReceiveTimeout(currentTime - lastDataReceiveTime);
				}
			}
		};
		
		responseTimer = new Timer();
		// The first check runs after the full timeout, then every 5 s; with a 30 s timeout the
		// checks run at 30 s, 35 s, 40 s and so on, and OnCheckDataReceiveTimeout repeats every 5
		// s while the gap stays over the limit.
		responseTimer.scheduleAtFixedRate(tt, dataReceiveTimeoutSec * 1000, 5000);
	}

	private void cancelDataTimer() {
		stopResponseTimer();
	}

	//////////////////////////////////////////////////////////
	// Server Relay operations

	/**
	 * This method is invoked when audio/video stream data is received from the
	 * peer device via the Relay server. The data is queued for the parsing thread.
	 * 
	 * @param data
	 *            The input stream data from the peer device in the form of byte
	 *            array.
	 */
	@Override
	public void serverRelayReceived(byte[] data) {
		ActivityLogHelper aLog = ActivityLogHelper.getInstance();
		if (isVideo) {
			if (!aLog.gotFirstIncomingVideoData()) {
				aLog.setGotFirstIncomingVideoData();
			}
		} else {
			if (!aLog.gotFirstIncomingAudioData()) {
				aLog.setGotFirstIncomingAudioData();
			}
		}

		// Relay data gets sequence number 0, and the array is queued without copying.
		receivedQueue.add(new ReceivedMediaData(data, 0, true));
		// The Vector synchronises add() by itself; queueLock is only used to wake the parse
		// thread.
		synchronized (queueLock) {
			queueLock.notify();
		}
	}

	/**
	 * media data received from P2P session
	 */
	@Override
	public void renrizaP2PCallback(byte[] data, int len, int code, byte[] info) {
		try {
			// Codes handled: 0 started, 2 start failed, 1 stopped, which is only logged, and 200
			// media data; any other code is ignored.
			if (code == 0) {
				LogUtils.println("MediaConnectionManager:" + (isVideo ? "Video" : "Audio") + " Started");
				handleP2PConnResult(pendingConnType, true);
			} else if (code == 2) {
				int reason = CXSUtil.byte2int(data);
				if (reason == 0) {
					// User stop
					LogUtils.println("MediaConnectionManager:" + (isVideo ? "Video" : "Audio") + " Start failed: User stop");
				} else if (reason == 1 || reason == 2) {
					LogUtils.println("MediaConnectionManager:" + (isVideo ? "Video" : "Audio") + " Start failed");
				}
				// Failure is reported for every code 2, whatever the reason; the reason is only
				// used for logging.
				handleP2PConnResult(pendingConnType, false);
			} else if (code == 1) {
				int reason = CXSUtil.byte2int(data);
				if (reason == 0) {
					// User stop
					LogUtils.println("MediaConnectionManager:" + (isVideo ? "Video" : "Audio") + " Stopped");
				} else if (reason == 1) {
					// Reach max error count
					LogUtils.println("MediaConnectionManager:" + (isVideo ? "Video" : "Audio")
							+ " Reach max error count");
				}
			} else if (code == 200) {
				ActivityLogHelper aLog = ActivityLogHelper.getInstance();
				if (isVideo) {
					if (!aLog.gotFirstIncomingVideoData()) {
						aLog.setGotFirstIncomingVideoData();
					}
				} else {
					if (!aLog.gotFirstIncomingAudioData()) {
						aLog.setGotFirstIncomingAudioData();
					}
				}

				long sequence = CXSUtil.byte2long(info);
				// A gap is only logged; the frame is still queued, and the index follows the
				// latest sequence number even when it goes backwards.
				if (m_lastFrameIndex + 1 != sequence) {
					LogUtils.println("MediaConnectionManager:" + (isVideo ? "Video" : "Audio")
							+ " frame lost! lastIndex=" + m_lastFrameIndex + ", currentIndex=" + sequence);
				}
				m_lastFrameIndex = sequence;

				receivedQueue.add(new ReceivedMediaData(data, 0, len, sequence, false));

				synchronized (queueLock) {
					queueLock.notify();
				}
			}
		} catch (Exception ex) {
		}
	}

	//////////////////////////////////////////////////
	// Device Control operations

	/**
	 * Sends require-video|audio-send command to the device.
	 * 
	 * @param alias
	 *            Alias of the device
	 * @param connType
	 *            The requested media connection type
	 * @return True means the request has been sent successfully
	 */
	private boolean sendRequireSend(String alias, int connType) {
		if (ConnectionManager.getInstance() == null) {
			return false;
		}

		// The numeric MEDIA_CONN_TYPE value goes into the command, e.g.
		// "require-video-send|<userAlias>|2|" for P2P TCP.
		String ct = Integer.toString(connType);

		String command = "";
		if (isVideo) {
			command = "require-video-send|" + userAlias + "|";
			command += ct + "|";
		} else {
			// A new tag is made on each require-audio-send, e.g. "<userAlias>:<millis>", and
			// start/stop-audio-receive repeat it, so they refer to the latest request.
			audioSessionTag = userAlias + ":" + Long.toString(System.currentTimeMillis());
			command = "require-audio-send|" + userAlias + "|";
			command += audioSessionTag + "|";
			command += ct + "|";
		}

		return ConnectionManager.getInstance().sendCmd(command, alias);
	}

	/**
	 * Send start-video|audio-receive command to the device
	 * 
	 * @param alias
	 *            Alias of the device
	 * @return True means the request has been sent successfully
	 */
	private boolean sendStartReceive(String alias) {
		if (ConnectionManager.getInstance() == null) {
			return false;
		}

		String command = "";
		if (isVideo) {
			command = "start-video-receive|" + userAlias + "|";
		} else {
			command = "start-audio-receive|" + userAlias + "|";
			command += audioSessionTag + "|";
		}

		return ConnectionManager.getInstance().sendCmd(command, alias);
	}

	/**
	 * Send stop-video|audio-receive command to the device
	 * 
	 * @param alias
	 *            Alias of the device
	 * @return True means the request has been sent successfully
	 */
	private boolean sendStopReceive(String alias) {
		if (ConnectionManager.getInstance() == null) {
			return false;
		}

		String command = "";
		if (isVideo) {
			command = "stop-video-receive|" + userAlias + "|";
		} else {
			command = "stop-audio-receive|" + userAlias + "|";
			command += audioSessionTag + "|";
		}

		return ConnectionManager.getInstance().sendCmd(command, alias);
	}

	/**
	 * Close media connection
	 */
	public void closeMediaConnection() {
		// The parse thread is stopped first, so no queued data is handed to the subclass once
		// teardown starts.
		stopParseThread();
		stopResponseTimer();

		try {
			// The relay socket is stopped when pendingConnType, not m_connType, is relay, so a
			// connection still being set up is stopped as well; P2P and RTP sessions are always
			// stopped.
			if (pendingConnType == MEDIA_CONN_TYPE_SERVER_RELAY) {
				if (serverRelaySocket != null) {
					serverRelaySocket.stop();
					LogUtils.println((isVideo ? "Video" : "Audio") + "MediaConnectionManager::stopSR");
				}
			}

			if (p2pDirectSession != null) {
				p2pDirectSession.Stop();
				p2pDirectSession = null;

				LogUtils.println((isVideo ? "Video" : "Audio") + "MediaConnectionManager::stopP2PDirect");
			}

			if (rtpWrapper != null) {
				rtpWrapper.stop();
				rtpWrapper.destroyRenrizaP2P();
				rtpWrapper = null;

				LogUtils.println((isVideo ? "Video" : "Audio") + "MediaConnectionManager::stopRTP");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// stop-receive goes out for relay, RTP and NONE, but never for P2P TCP.
		if (pendingConnType != MEDIA_CONN_TYPE_P2P_TCP) {
			sendStopReceive(m_deviceAlias);
		}

		m_connType = MEDIA_CONN_TYPE_NONE;
		pendingConnType = MEDIA_CONN_TYPE_NONE;
	}

	/**
	 * Sends start-receive to the device and starts receiving the media stream.
	 * For a Server Relay connection the conversation ID and address must have
	 * been received already; for RTP connections an RTP session is started
	 * to the received address.
	 */
	@SuppressLint("NewApi")
	public void handleAcceptAVReceive() {
		Bundle avBundle = new Bundle();
		ActivityLogHelper aLog = ActivityLogHelper.getInstance();
		if (isVideo) {
			avBundle.putString("sv", "SN");
			aLog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
		} else {
			avBundle.putString("sa", "SN");
			aLog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
		}

		// start-receive is sent before the state check below, so a call with a connection already
		// established still sends it and then returns.
		boolean isSuccess = sendStartReceive(m_deviceAlias);
		if (m_connType != MEDIA_CONN_TYPE_NONE) {
			LogUtils.println((isVideo ? "Video" : "Audio") + "MediaConnectionManager::handleAcceptAVReceive: invalid status");
			return;
		}

		if (isSuccess) {
			avBundle.clear();
			if (isVideo) {
				avBundle.putString("sv", "RT");
				aLog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
			} else {
				avBundle.putString("sa", "RT");
				aLog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
			}
			// Relay needs midKey and midAddress, which handleAVMid must have stored before this
			// call.
			if (pendingConnType == MEDIA_CONN_TYPE_SERVER_RELAY) {
				// Start receiving media stream from the Relay Server
				serverRelaySocket = new ServerRelaySocketManager(isVideo, this);
				serverRelaySocket.start(midKey, midAddress);

				avBundle.clear();
				if (isVideo) {
					avBundle.putString("cn", (aLog.getLastVideoConnectionType() + " SS").trim());
					aLog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
				} else {
					avBundle.putString("cn", (aLog.getLastAudioConnectionType() + " SS").trim());
					aLog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
				}
			} else {
				// For RTP and RTP-AES connection, parameters for setting up the
				// p2p connection have been received, initiate one.
				boolean bRet = false;
				if (pendingConnType == MEDIA_CONN_TYPE_RTP || pendingConnType == MEDIA_CONN_TYPE_RTP_AES) {
					int length = midAddress.indexOf(":");
					String peerIpAddress = midAddress.substring(0, length);
					String peerIpPort = midAddress.substring(length + 1);

					String myAddress = getLocalIpAddress();
					String deviceAlias = m_deviceAlias;

					String myDeviceAlias = userAlias;
					bRet = startRTP(deviceAlias, myDeviceAlias, myAddress, peerIpAddress, Integer.parseInt(peerIpPort));

					avBundle.clear();
					if (isVideo) {
						avBundle.putString("cn", (aLog.getLastVideoConnectionType() + " PS")
								.trim());
						aLog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
					} else {
						avBundle.putString("cn", (aLog.getLastAudioConnectionType() + " PS")
								.trim());
						aLog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
					}
				}
				
				// bRet also stays false when pendingConnType is P2P_TCP, so that case is reported
				// as a P2P failure here.
				if (!bRet) {
					handleP2PConnResult(pendingConnType, false);
				}
			}
		} else {
			// The start-receive command could not be sent
			handleConnResult(getMediaConnTypeByValue(pendingConnType), false);
		}
	}

	/**
	 * Handles the MID message, storing the address and ID of the connection
	 * 
	 * @param mid
	 *            The conversation ID
	 * @param midAddress
	 *            The address string of the peer device
	 */
	public void handleAVMid(String mid, String midAddress) {
		midKey = mid;
		this.midAddress = midAddress;
	}

	/**
	 * This method is called with the outcome of a Server Relay connection.
	 * On success the first-data timer is started.
	 */
	@Override
	public void handleServerRelayConnResult(boolean success) {
		LogUtils.println((isVideo ? "Video" : "Audio")
				+ "----- MediaConnectionManager::handleServerRelayConnResult: success=" + success);
		// Cancels the setup timeout before the first-data timer takes the shared slot.
		cancelSetupTimer();

		if (success) {
			m_connType = MEDIA_CONN_TYPE_SERVER_RELAY;
			if (isVideo) {
				LogUtils.println("----- handleServerRelayConnResult: connType="
						+ getMediaConnTypeByValue(m_connType).name() + ";  success=" + success);
			}

			startFirstDataTimer();
		} else {
			m_connType = MEDIA_CONN_TYPE_NONE;
		}
		handleConnResult(MediaConnType.SERVER_RELAY, success);
	}

	/**
	 * This method is called when a connection starts to let the application
	 * begin setting up UI resources.
	 * 
	 * @param connType
	 *            The MEDIA_CONN_TYPE_* value of the connection
	 */
	protected abstract void handleConnType(int connType);

	/**
	 * This method is called with the outcome of setting up a media connection.
	 * 
	 * @param connType
	 *            The type of the connection
	 * @param success
	 *            True means the connection is established to receive
	 *            video/audio stream from the peer
	 */
	protected abstract void handleConnResult(MediaConnType connType, boolean success);

	/**
	 * Handles the outcome of a P2P (P2P Direct or RTP) connection. On failure,
	 * falls back to Server Relay if a fallback is enabled.
	 * 
	 * @param connType
	 *            The connection type
	 * @param success
	 *            True if the P2P session is established to receive
	 *            video/audio stream from the peer
	 */
	private void handleP2PConnResult(int connType, boolean success) {
		LogUtils.println((isVideo ? "Video" : "Audio") + "----- MediaConnectionManager::handleP2PConnResult: success=" + success
				+ ", connType=" + connType);
		cancelSetupTimer();
		if (success) {
			m_connType = connType;
			if (isVideo) {
				LogUtils.println("----- handleP2PConnResult: connType=" + getMediaConnTypeByValue(m_connType).name()
						+ ";  success=" + success);
			}

			// The first-data timer is armed before the subclass is told about the success.
			startFirstDataTimer();

			handleConnResult(getMediaConnTypeByValue(connType), true);
		} else {
			m_connType = MEDIA_CONN_TYPE_NONE;
			
			ActivityLogHelper aLog = ActivityLogHelper.getInstance();
			Bundle bundle = new Bundle();
			if (isVideo) {
				aLog.addStandardVideoConnectionErrorLog();
				
				bundle.putString("cn", (aLog.getLastVideoConnectionType() + " FL").trim());
				aLog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
			} else {
				aLog.addStandardAudioConnectionErrorLog();

				bundle.putString("cn", (aLog.getLastAudioConnectionType() + " FL").trim());
				aLog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
			}
			
			// useFallback is reset on every setupMediaConnection call, so only AUTO with RTP or
			// P2P Direct falls back to relay.
			if (useFallback) {
				// Don't notify failure yet as server relay connection still needs to be tried.
				if (!setupServerRelay()) {
					// Server relay also fails
					handleConnResult(getMediaConnTypeByValue(MEDIA_CONN_TYPE_SERVER_RELAY), false);
				}
			} else {
				// Notifies P2P connection outcome
				handleConnResult(getMediaConnTypeByValue(connType), false);
			}
		}
	}

	/**
	 * Setup media connection
	 * @param device
	 * @param connType
	 */
	public void setupMediaConnection(Device device, MediaConnType connType) {
		// Started before any request is sent, so data arriving right after setup is consumed; it
		// is stopped again only when every attempt fails.
		startParseThread();

		try {
			useFallback = false;
			// setupRtp and setupP2PDirect read capabilities and network details from
			// m_currentDevice rather than this parameter, so both must refer to the same device.
			m_aesKey = device.getSettings().getAesKey();
			
			boolean bRet = false;
			
			// Try intended connection
			switch (connType) {
			case SERVER_RELAY:
				bRet = setupServerRelay();
				break;
				
			case P2P_TCP:
				bRet = setupP2PDirect();
				break;
				
			case RTP:
				bRet = setupRtp();
				break;
				
			case AUTO:
			default:
				// AUTO prefers RTP, then P2P Direct, and enables the relay fallback only for those
				// two; a device supporting neither goes straight to relay with no fallback.
				if (device.getCapabilities().getCamCapabilities().isRtpSupported()) {
					useFallback = true;
					bRet = setupRtp(); // This is the preferred connection option
				} else if (device.getCapabilities().getCamCapabilities().isP2PDirectSupported()) {
					useFallback = true;
					bRet = setupP2PDirect();
				} else {
					bRet = setupServerRelay();
				}
				break;
			}
			
			// This handles a synchronous failure, where the command was not sent or the session
			// did not start; failures that arrive later go through handleP2PConnResult.
			if (!bRet) {
				ActivityLogHelper aLog = ActivityLogHelper.getInstance();
				Bundle bundle = new Bundle();
				if (isVideo) {
					aLog.addStandardVideoConnectionErrorLog();
					
					bundle.putString("cn", (aLog.getLastVideoConnectionType() + " FL").trim());
					aLog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
				} else {
					aLog.addStandardAudioConnectionErrorLog();

					bundle.putString("cn", (aLog.getLastAudioConnectionType() + " FL").trim());
					aLog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
				}
				
				// Try alternative method
				if (useFallback) {
					LogUtils.println((isVideo ? "Video" : "Audio") +
							"MediaConnectionManager::setupMediaConnection failed, connectionType="
							+ pendingConnType + "fall back to Server-Relay");

					bRet = setupServerRelay();
				}

				if (!bRet) {
					LogUtils.println((isVideo ? "Video" : "Audio") + "MediaConnectionManager::setupMediaConnection failed, connectionType="
							+ pendingConnType);
					m_connType = MEDIA_CONN_TYPE_NONE;

					stopParseThread();

					// The reported type comes from pendingConnType, which is the last type
					// attempted, e.g. SERVER_RELAY after a failed fallback.
					handleConnResult(getMediaConnTypeByValue(pendingConnType), false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Setup Server relay media connection
	 * @return True means the request has been sent
	 */
	private boolean setupServerRelay() {
		if (isVideo) {
			Bundle bundle = new Bundle();
			bundle.putString("cn", "VSTN ST");
			ActivityLogHelper.getInstance().setLastVideoConnectionType("VSTN");
			ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);

		} else {
			Bundle bundle = new Bundle();
			bundle.putString("cn", "ASTN ST");
			ActivityLogHelper.getInstance().setLastAudioConnectionType("ASTN");
			ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
		}

		// Set before the request is sent, so the setup timeout and callbacks take the relay path.
		pendingConnType = MEDIA_CONN_TYPE_SERVER_RELAY;

		Bundle avBundle = new Bundle();
		ActivityLogHelper aLog = ActivityLogHelper.getInstance();
		if (isVideo) {
			avBundle.putString("cn", aLog.getLastVideoConnectionType().trim());
			avBundle.putString("rv", "SN");
			aLog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
		} else {
			avBundle.putString("cn", aLog.getLastAudioConnectionType().trim());
			avBundle.putString("ra", "SN");
			aLog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
		}

		boolean isOK = sendRequireSend(m_deviceAlias, pendingConnType);

		if (isOK) {
			avBundle.clear();
			if (isVideo) {
				avBundle.putString("cn", aLog.getLastVideoConnectionType().trim());
				avBundle.putString("rv", "RT");
				aLog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
			} else {
				avBundle.putString("cn", aLog.getLastAudioConnectionType().trim());
				avBundle.putString("ra", "RT");
				aLog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), avBundle);
			}

			armSetupTimeout();
			handleConnType(MEDIA_CONN_TYPE_SERVER_RELAY);
		}
		
		return isOK;
	}
	
	/**
	 * Setup RTP media connection
	 * @return True means the request has been sent
	 */
	private boolean setupRtp() {
		boolean isOK = false;
		// Without RTP support this returns false and leaves pendingConnType unchanged.
		if (m_currentDevice.getCapabilities().getCamCapabilities().isRtpSupported()) {
			ActivityLogHelper alog = ActivityLogHelper.getInstance();
			

			Bundle bundle = new Bundle();

			// A non-empty AES key selects RTP_AES (9), otherwise RTP (8); this value is sent in
			// require-send.
			if (!TextUtils.isEmpty(m_aesKey)) {
				pendingConnType = MEDIA_CONN_TYPE_RTP_AES;

				if (isVideo) {
					bundle.putString("cn", "VPRA ST");
					alog.setLastVideoConnectionType("VPRA");
				} else {
					bundle.putString("cn", "APRA ST");
					alog.setLastAudioConnectionType("APRA");
				}
			} else {
				pendingConnType = MEDIA_CONN_TYPE_RTP;

				if (isVideo) {
					bundle.putString("cn", "VPRN ST");
					alog.setLastVideoConnectionType("VPRN");
				} else {
					bundle.putString("cn", "APRN ST");
					alog.setLastAudioConnectionType("APRN");
				}
			}

			if (isVideo) {
				ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
			} else {
				ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
			}

			bundle.clear();
			if (isVideo) {
				bundle.putString("cn", alog.getLastVideoConnectionType().trim());
				bundle.putString("rv", "SN");
				alog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
			} else {
				bundle.putString("cn", alog.getLastAudioConnectionType().trim());
				bundle.putString("ra", "SN");
				alog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
			}

			isOK = sendRequireSend(m_deviceAlias, pendingConnType);

			if (isOK) {
				bundle.clear();
				if (isVideo) {
					bundle.putString("cn", alog.getLastVideoConnectionType().trim());
					bundle.putString("rv", "RT");
					alog.addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
				} else {
					bundle.putString("cn", alog.getLastAudioConnectionType().trim());
					bundle.putString("ra", "RT");
					alog.addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
				}

				armSetupTimeout();
				handleConnType(pendingConnType);
			}
		}
		
		return isOK;
	}
	
	/**
	 * Setup P2P Direct media connection
	 * @return True means the P2P Direct session has been started
	 */
	private boolean setupP2PDirect() {
		boolean isOK = false;
		
		// Set before the checks, so pendingConnType is P2P_TCP even when this returns false.
		pendingConnType = MEDIA_CONN_TYPE_P2P_TCP;

		DeviceNetworkEth thisDeviceEth = m_currentDevice.getNetwork().getEthernet();
		boolean isP2P = m_currentDevice.getCapabilities().getCamCapabilities().isP2PDirectSupported();
		// P2P Direct requires the capability, Ethernet network info and a non-empty AES key;
		// otherwise this returns false.
		if (isP2P && thisDeviceEth != null && !TextUtils.isEmpty(m_aesKey)) {
			String myip = ConnectionManager.getInstance().getGlobalIP(); // Global IP
			String myLocalip = getLocalIpAddress();
			String deviceip = thisDeviceEth.getGlobalIp(); // Global IP
			String deviceLocalip = thisDeviceEth.getLocalIp();
			String deviceMacAddress = thisDeviceEth.getMacAddress();
			int deviceport = thisDeviceEth.getLocalPort();
			int deviceUpnpPort = thisDeviceEth.getUpnpPort();
			boolean sameNetwork = areSameNetwork(myip, myLocalip, deviceip, deviceLocalip);
			String upnpIp = thisDeviceEth.getUpnpIp();
			
			// Three cases: same LAN uses local addresses; a UPnP mapping on the device's global
			// address, when our global address differs, uses that mapping; anything else fails.
			if (sameNetwork) {
				// Connect over the local network
				isOK = true;
			} else if (upnpIp != null && !upnpIp.equals("0") && deviceUpnpPort != 0
					&& upnpIp.equals(deviceip) && !deviceip.equals(ConnectionManager.getInstance().getGlobalIP())) {
				// Connect to the device's UPnP mapped address from our global address
				myLocalip = myip;
				deviceLocalip = upnpIp;
				deviceport = deviceUpnpPort;
				isOK = true;
			} else {
				// isOK stays false; clearing these values only affects the log line below.
				deviceLocalip = null;
				deviceport = 0;
			}
			
			LogUtils.println((isVideo ? "Video" : "Audio") + "MediaConnectionManager::setupP2PConnection: myip=" + myLocalip + ", m_myGip=" + myip
					+ ", pip=" + deviceLocalip + ", pport=" + deviceport + ", mac="
					+ deviceMacAddress);

			if (isOK) {
				Bundle bundle = new Bundle();

				if (isVideo) {
					bundle.putString("cn", "VDTA ST");
					ActivityLogHelper.getInstance().setLastVideoConnectionType("VDTA");
					ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
				} else {
					bundle.putString("cn", "ADTA ST");
					ActivityLogHelper.getInstance().setLastAudioConnectionType("ADTA");
					ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
				}

				isOK = startP2PDirect(
						pendingConnType, 
						m_deviceAlias, 
						userAlias, 
						myLocalip, 
						deviceLocalip, 
						deviceport, 
						deviceMacAddress, 
						m_aesKey);
				if (!isOK) {
					bundle.clear();

					if (isVideo) {
						bundle.putString("cn", "VDTA FL");
						ActivityLogHelper.getInstance().setLastVideoConnectionType("VDTA");
						ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
					} else {
						bundle.putString("cn", "ADTA FL");
						ActivityLogHelper.getInstance().setLastAudioConnectionType("ADTA");
						ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
					}
				}
			}
		}
		
		// The setup timeout is armed only after the session has started.
		if (isOK) {
			armSetupTimeout();
			handleConnType(MEDIA_CONN_TYPE_P2P_TCP);
		}
		
		return isOK;
	}

	/**
	 * Send audio data to the remote device
	 * @param data
	 * @param len
	 * @return True means the data has been sent
	 */
	public boolean sendTalkbackData(byte[] data, int len) {
		// Talkback only works over P2P TCP or RTP; over relay or with no connection this returns
		// false.
		if (m_connType == MEDIA_CONN_TYPE_P2P_TCP) {
			if (p2pDirectSession != null) {
				return p2pDirectSession.Send(data, 0, len);
			}
		} else if (m_connType == MEDIA_CONN_TYPE_RTP || m_connType == MEDIA_CONN_TYPE_RTP_AES) {
			if (rtpWrapper != null) {
				return rtpWrapper.send(data, len);
			}
		}

		return false;
	}

	private void startParseThread() {
		// Calling again while the thread is running does nothing.
		if (!parsingActive && parseThread == null) {
			parsingActive = true;
			parseThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (parsingActive) {
						// The emptiness check runs inside the lock; after waking up, the stop
						// flag and the queue are checked again before anything is dequeued.
						synchronized (queueLock) {
							if (receivedQueue.size() <= 0 && parsingActive) {
								try {
									queueLock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						// Checked before dequeuing, so items still queued at stop are dropped by
						// the clear below.
						if (!parsingActive) {
							break;
						}

						if (receivedQueue.size() <= 0) {
							continue;
						}

						ReceivedMediaData mediaData = receivedQueue.remove(0);
						if (mediaData.isServerRelay) {
							processServerRelayData(mediaData.data);
						} else {
							processP2PData(mediaData.data, mediaData.sequenceNumber);
						}

						// Stamped after processing, so the data-receive timeout measures processed
						// data, not arrival.
						lastDataReceiveTime = System.currentTimeMillis();
					}

					receivedQueue.clear();
					LogUtils.println((isVideo ? "Video" : "Audio") + "MediaConnectionManager::parseRecvDataThread exit");
				}
			}, isVideo ? "VideoParseRecvDataThread" : "AudioParseRecvDataThread");

			parseThread.start();
		}
	}

	private void stopParseThread() {
		if (parsingActive && parseThread != null) {
			// wake up parsing thread
			parsingActive = false;
			synchronized (queueLock) {
				queueLock.notify();
			}

			try {
				// join(0) waits with no time limit until the parse thread exits.
				parseThread.join(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			parseThread = null;
		}
	}

	/**
	 * Process the received data.
	 * 
	 * @param buf
	 */
	protected abstract void processServerRelayData(byte[] buf);

	/**
	 * Process the received data.
	 * 
	 * @param buf
	 */
	protected abstract void processP2PData(byte[] buf, long seqNumber);
	
	/**
	 * Called when no data has been processed for at least the data receive timeout.
	 * @param gap milliseconds since data was last processed
	 */
	protected abstract void OnCheckDataReceiveTimeout(long gap);
}
