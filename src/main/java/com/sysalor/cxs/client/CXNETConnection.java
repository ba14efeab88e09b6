package com.sysalor.cxs.client;

import com.sysalor.cxs.util.AuthNotSetException;
import com.sysalor.cxs.util.CXSError;
import com.sysalor.cxs.util.ConResetByPeerException;
import com.sysalor.cxs.util.CxnetParser;
import com.sysalor.cxs.util.NoConnectException;
import com.sysalor.cxs.util.NotAllowedException;
import com.renriza.im.ConnectionManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Random;

/**
 *
 * <p>Title: socket connect class</p>
 */
public class CXNETConnection
{
//----- [instance variables] -----//
	protected String _connectType = "NULL";   // type of connection
	protected boolean _isConnected = false;   // state of connection

	protected String _authType = "NULL";      // type of authentication user requested
	protected boolean _isAuthSet = false;     // state of auth setup
	protected boolean _isAuth = false;        // state of auth itself

	private InetAddress address = null;       // internet address of connect destination
	private String host = null;               // hostname of connect destination
	private int port;                         // port of connect destination
	private Socket socket = null;
	private DataInputStream inputStream = null;
	private DataOutputStream outputStream = null;
	/**
	 * Indexed by operation code 0..6, in the same order as operationNames.
	 */
	private int[] attemptCounts = {0, 0, 0, 0, 0, 0, 0}; // counters for every operation type
	private int[] timeoutCounts = {0, 0, 0, 0, 0, 0, 0}; // timeout counters for every operation type
	private final int writeKind = 0, writeBinKind = 1, readKind = 2;
	/**
	 * Maps each operation code to the kind used by exchangeHttp. Only MutiReadInit (5) counts as
	 * writeBinKind and keeps its response stream. Only MultiReadOn (6) counts as readKind and
	 * reads that kept stream without a new request. Every other code, including WriteBin (1), is a
	 * one-shot write.
	 */
	private final int[] operationKinds = {0, 0, 0, 0, 0, 1, 2}; // identify kind for every operations
	private final String[] operationNames = {"Write", "WriteBin", "Read", "WriteVideo", "WriteAudio", "MutiReadInit", "MultiReadOn"};
	private String cookie = null;             // session cookie received from server
	private boolean secureFlag = false;
	private String basicCredentials = null;   // cache basic auth user:password stuff
	private String authHeader = null;         // cache basic auth header, use Base64 encoded credentials string
	private SOCKSv5Connection socksConnection = null;
	private DataInputStream socksInputStream = null;
	private DataOutputStream socksOutputStream = null;
	private String proxyType = "NULL";
	private boolean noProxy = false;
	private String proxyAddress = null;

	private Random random = new Random( System.currentTimeMillis() );
	private boolean closed = false;
	private boolean readyFlag = true;
	private long reconnectInterval;
	private int reconnectTimes;

	private DataOutputStream pendingOutput = null;
	private DataOutputStream pendingOutput2 = null;

	private static Class<?> httpsConnectionClass = null;   // cached reflection handles for the iaik https connection
	private static Class<?> sslContextClass = null;
	private static Method setSslContextMethod = null;
	private static Class<?>[] setSslContextParamTypes = new Class[1];
	private static Object[] setSslContextArgs = new Object[1];

	private URLConnection urlConnection = null;
	private CxnetParser cxnetGetData = null;
	private DataInputStream httpReadStream;               // stream kept open for HTTP multi-read
	private boolean secureUrl = false;
	private Object sslClientContext;
	private String baseUrl = null;
	private boolean timeoutEnabled = false;

	private final static int multiReadTimeout = 15000;
	private final static int defaultTimeout = 5000;
	private final static int httpsConnectTimeout = 15000;
	private final static int httpConnectTimeout = 7000;
	private final static int fallbackTimeout = 5000;

	private final static String readTimeoutMillis = "15000";
	private final static String connectTimeoutMillis = "10000";

	private boolean printable = false;

	private String[] operationUrlStrings;
	private URL[] operationUrls;

	/**
	 * constructor for a direct socket connection
	 *
	 * @param host destination, as "http://dest:port/path"; "https" selects a secure socket
	 */
	public CXNETConnection(String host)
		throws MalformedURLException
	{
		String dest = host;
		URL destUrl;

		if(dest.indexOf("https") != -1) {
			dest = new StringBuffer("http")
				.append(dest.substring(5)).toString();
			secureUrl = true;
		}
		destUrl = new URL(dest);
		this.host = destUrl.getHost();
		this.port = destUrl.getPort();

		_connectType = "DIRECT";
		closed = false;

		// Read from the properties file with defaults of 1000 ms and 5 tries. A non-numeric value
		// throws NumberFormatException from the constructor.
		reconnectInterval = Long.parseLong(
			getStringProperty("direct.reconninterval", "1000")
			);

		reconnectTimes = Integer.parseInt(
			getStringProperty("direct.reconntimes", "5")
			);
	}

	/**
	 * constructor for a SOCKSv5-proxied connection
	 */
	public CXNETConnection(String SOCKSHost, int SOCKSPort, String SOCKSUser, int tos, String authType) throws NotAllowedException
	{
		// Only these three SOCKS auth names are accepted. Anything else throws before any
		// connection object exists.
		if(authType.equals("NO_AUTH") || authType.equals("PLAIN_AUTH") || authType.equals("GSS_AUTH")) {
			socksConnection = new SOCKSv5Connection(SOCKSHost, SOCKSPort, SOCKSUser, tos);
			_authType = authType;
			_connectType = "SOCKS";
		} else 
			throw new NotAllowedException("CXNETConnection: Error - invalid SOCKS proxy authentication mechanism....");
	}
	
	/*
	 * constructor for an HTTP connection
	 * p_https: use CXSJsse for https and leave the system proxy settings untouched
	 * p_noproxy: direct connect, w/o any proxy
	 */
	public CXNETConnection(String proxyHost, String proxyPort, String destUrl, String authType, boolean p_noproxy, boolean p_https)
		throws NotAllowedException, MalformedURLException
	{
		noProxy = p_noproxy;
		if(!noProxy && destUrl.indexOf("https") != -1) {        // destination is https
			if(p_https) {
				new CXSJsse().run();
			} else {
				try {
					System.getProperties().put("java.protocol.handler.pkgs", "iaik.protocol");
					sslClientContext = Class.forName("iaik.security.ssl.SSLClientContext").newInstance();
				} catch(Exception e4) {
					throw new NotAllowedException("Cannot load SSLContext module");
				}
			}
		}

		if(authType.equals("NULL") || authType.equals("BASIC") || authType.equals("DIGEST")) {
			try {
				baseUrl = destUrl;
				operationUrlStrings = new String[7];
				operationUrlStrings[writeKind] = destUrl + "?W_NOCACHE&" + (writeKind + 1);
				operationUrlStrings[writeBinKind] = destUrl + "?WB_NOCACHE&" + (writeBinKind + 1);
				operationUrlStrings[readKind] = destUrl + "?R_NOCACHE&" + (readKind + 1);
				operationUrlStrings[3] = destUrl + "?WB_NOCACHE&4"; // WriteVideo
				operationUrlStrings[4] = destUrl + "?WB_NOCACHE&5"; // WriteAudio
				operationUrlStrings[5] = destUrl + "?R_NOCACHE&6";  // MutiReadInit
				operationUrlStrings[6] = destUrl + "?R_NOCACHE&6";  // MutiReadOn

				operationUrls = new URL[7];
				for(int i = 0; i < 7; i++) operationUrls[i] = new URL(operationUrlStrings[i]);

				if(!noProxy) {
					// These are JVM-wide system properties, so they affect every URL connection in
					// the process. With p_https the proxy settings are left untouched.
					Properties props = System.getProperties();
					if(!p_https) {
						props.remove("proxySet");

						props.remove("http.proxyHost");
						props.remove("http.proxyPort");
						props.remove("https.proxyHost");
						props.remove("https.proxyPort");

						props.remove("proxyHost");
						props.remove("proxyPort");

						props.remove("https.proxyUser");
						props.remove("https.proxyPassword");
						// A proxy is configured only when both host and port are given, under the
						// https or http keys that match destUrl.
						if(proxyHost!=null && proxyPort!=null) { 
							props.put("proxySet", "true");
							if(destUrl.indexOf("https") != -1) {
								props.put("https.proxyHost", proxyHost);
								props.put("https.proxyPort", proxyPort);								
							} else {
								props.put("http.proxyHost", proxyHost);
								props.put("http.proxyPort", proxyPort);								
							}
						} else {
							props.put("proxySet", "false");
						}
					}
					System.setProperties(props);
				}

				_authType = authType;
				_connectType = "HTTP";
			} catch(MalformedURLException e3) {
				throw e3;
			}
		} else {
			throw new NotAllowedException("CXNETConnection: Error - invalid HTTP proxy authentication mechanism....");
		}

	}

	/**
	 * constructor overload, p_https defaults to false
	 */
	public CXNETConnection(String proxyHost, String proxyPort, String destUrl, String authType, boolean p_noproxy)
		throws NotAllowedException, MalformedURLException
	{
		this(proxyHost, proxyPort, destUrl, authType, p_noproxy, false);
	}

	// wraps an already connected socket as a direct connection
	public CXNETConnection(Socket direct)
		throws Exception
	{
		host = null;

		_connectType = "DIRECT";
		closed = false;

		reconnectInterval = Long.parseLong(
			getStringProperty("direct.reconninterval", "1000")
			);

		reconnectTimes = Integer.parseInt(
			getStringProperty("direct.reconntimes", "5")
			);

		socket = direct;
		try {
			inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch(Exception sio) {
			throw sio;
		}

		_isConnected = true;

	}

	/**
	 * check and setup NULL AUTH (HTTP) or NO_AUTH (SOCKS), else
	 * an exception will be thrown indicates param mismatch
	 *
	 */
	public void setNullAuth() throws AuthNotSetException
	{
		// For SOCKS the setup is delegated to the SOCKS connection, and _isAuthSet stays false.
		if(this._authType.equals("NULL")) {		// for HTTP NULL auth
			this._isAuthSet = true;
		} else if(this._authType.equals("NO_AUTH")) {     // for SOCKS NO_AUTH
			this.socksConnection.setAuth();
		} else
			throw new AuthNotSetException("CXNETConnection: Error - NULL or NO_AUTH authentication setting mismatched....");
	}

	/**
	 * check and setup BASIC AUTH if HTTP user access, else
	 * an exception will be thrown indicates param mismatch
	 *
	 */
	public void setBasicAuth(String loginID, String password) throws AuthNotSetException, Exception
	{
		if(this._authType.equals("BASIC")) {    // for HTTP BASIC auth
			// The header carries "Basic " plus the Base64 of "user:password", e.g. "a:b" gives
			// "Basic YTpi". If the encoder class cannot be loaded, the exception propagates and
			// auth stays unset.
			basicCredentials = loginID + ":" + password;
			// for basic auth, need credentials in base64
			try {
				Class base64 = Class.forName("sun.misc.BASE64Encoder");
				Object encoder = base64.newInstance();
				this.authHeader = "Basic " + (String)base64.getMethod("encode", new Class[] {byte[].class}).invoke(encoder, new Object[] {(Object)basicCredentials.getBytes()});
			} catch(Exception e5) {
				throw e5;
			}
			this._isAuthSet = true;

			// https share the same proxy uid/pwd as http does
			if(this.baseUrl.indexOf("https") != -1) {
				// Https proxy credentials are also published as JVM-wide system properties.
				Properties props = System.getProperties();
				props.put("https.proxyUser", loginID);
				props.put("https.proxyPassword", password);
				System.setProperties(props);
			}
		} else
			throw new AuthNotSetException("CXNETConnection: Error - BASIC authentication setting mismatched....");
	}

	/**
	 * check and setup DIGEST AUTH if HTTP user access, else
	 * an exception will be thrown indicates param mismatch
	 *
	 */
	public void setDigestAuth() throws AuthNotSetException
	{
		if(this._authType.equals("DIGEST")) {	    // for HTTP DIGEST auth
			this._isAuthSet = true;
		} else
			throw new AuthNotSetException("CXNETConnection: Error - DIGEST authentication setting mismatched....");
	}

	/**
	 * check and setup PLAIN_AUTH if SOCKS user access, else
	 * an exception will be thrown indicates param mismatch
	 *
	 */
	public void setPlainAuth(String p1, String p2) throws AuthNotSetException
	{
		if(this._authType.equals("PLAIN_AUTH")) {  // for SOCKS USER/PASSWD auth
			this.socksConnection.setAuth(p1, p2);
		} else
			throw new AuthNotSetException("CXNETConnection: Error - PLAIN authentication setting mismatched....");
	}

	/**
	 * check GSS_AUTH if SOCKS user access, else
	 * an exception will be thrown indicates param mismatch
	 *
	 */
	public void setGssAuth() throws AuthNotSetException
	{
		// GSS_AUTH is accepted, but no auth state is set up.
		if(this._authType.equals("GSS_AUTH")) {   // for SOCKS GSS-API auth nothing is set up yet
		} else
			throw new AuthNotSetException("CXNETConnection: Error - GSS-API authentication setting mismatched....");
	}

	/*
	 * Timeout of socket connection & read as well; without own timeout handling
	 * the system default timeouts are set
	 */
	public void setTimeoutHandle(boolean enabled)
	{
		timeoutEnabled = enabled;

		// The JVM-wide sun.net defaults, 10000 ms connect and 15000 ms read, are set only when own
		// timeout handling is off and printable is false.
		if(!timeoutEnabled && !(printable)) {
			Properties props = System.getProperties();
			props.put("sun.net.client.defaultConnectTimeout", connectTimeoutMillis);
			props.put("sun.net.client.defaultReadTimeout", readTimeoutMillis);
			System.setProperties(props);
		}
	}

	/**
	 * connect to the server
	 *
	 */
	public void CXNETConnect() throws AuthNotSetException, Exception
	{
		this.CXNETConnect(false);
	}

	/**
	 * connect to the server
	 *
	 * @param https for HTTP connections, open a timed test connection first
	 */
	public void CXNETConnect(boolean https) throws AuthNotSetException, Exception
	{
		if(this._connectType.equals("DIRECT")) {    // for plain socket direct connection TCP/IP
			// Only the HTTP constructor sets sslClientContext, so direct connections use the 15000
			// ms timeout. There is a single attempt, so the 1000 ms interval is not used.
			if(sslClientContext == null) {
				connect(1, httpsConnectTimeout, 1000);
			} else {
				connect(1, httpConnectTimeout, 1000);
			}
		} else if(this._connectType.equals("HTTP")) {   // for HTTP access
			// Every HTTP connect clears the auth flag, so the matching set...Auth method must be
			// called again afterwards.
			this._isAuthSet = false;

			// The timed test connection is made only when a proxy is in use and https was
			// requested. It takes 15000 ms for an https base URL and 7000 ms otherwise.
			if(!noProxy && https) {
				if(this.baseUrl.indexOf("https") != -1) {
					connect(1, httpsConnectTimeout, 1000);
				} else {
					connect(1, httpConnectTimeout, 1000);
				}
			}
			this.httpReadStream = null; // drop any stream left from an earlier multi-read
		} else if(this._connectType.equals("SOCKS")) {   // for SOCKS access
			try {
				socksConnection.SOCKSv5Connect();
				this.socksInputStream = socksConnection.getDataInputStream();
				this.socksOutputStream = socksConnection.getDataOutputStream();
				this._isConnected = true;
			} catch(Exception pe) {
				throw pe;
			}
		}

	}

	/**
	 * close underlying connection in a background thread
	 * and do cleanup work
	 */
	public void CXNETClose() throws NoConnectException
	{
		// Closing runs on a new thread, so this method returns before the streams are closed.
		// isConnected() may still report true briefly afterwards. closed is set first so that
		// retry loops in reads and writes stop reconnecting.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(_connectType.equals("DIRECT")) {
					try {
						closed = true;

						if(inputStream != null)
							inputStream.close();

						if(outputStream != null)
							outputStream.close();

						if(socket != null)
							socket.close();

						socket = null;
						_isConnected = false;
					} catch(IOException se) {
					}
				} else if(_connectType.equals("HTTP")) {
					_isConnected = false;
					if(httpReadStream != null) {
						try {
							httpReadStream.close(); // release local stream ref
							httpReadStream = null;
						} catch(Exception ez) {
						}
					}
				} else if(_connectType.equals("SOCKS")) {
					try {
						socksConnection.SOCKSv5Close();
						_isConnected = false;
					} catch(Exception ex) {
					}
				}
			}
		}).start();

	}

	/**
	 * lower level routine to read data from server
	 */
	public CxnetParser CXNETRead(CxnetParser getData)
	{
		if(this.timeoutEnabled) return this.executeWithTimeout(getData, new CxnetParser(), readKind);
		else return exchangeHttp(getData, new CxnetParser(), readKind);
	}

	/**
	 * lower level routine to write data to server
	 */
	public boolean CXNETWrite(CxnetParser md)
	{
		return writeRequest(md, writeKind);
	}

	/**
	 * lower level routine to write data to server
	 */
	public boolean CXNETWriteBin(CxnetParser md)
	{
		return writeRequest(md, writeBinKind);
	}

	/**
	 * lower level routine to write data to server
	 */
	public boolean CXNETWriteVideo(CxnetParser md)
	{
		return writeRequest(md, 3);
	}

	/**
	 * lower level routine to write data to server
	 */
	public boolean CXNETWriteAudio(CxnetParser md)
	{
		return writeRequest(md, 4);
	}
	
	/**
	 * raw write method for audio/video stream
	 */
	public boolean CXNETWriteTalkback(byte[] b, int len) {
		int i = 0;
		// Makes up to reconnectTimes attempts, closing the streams and reconnecting after
		// reconnectInterval ms on each IOException. A non-IO exception or exhausting the
		// retries returns false. A close returns true.
		while(i < reconnectTimes) {
			try {
				synchronized(outputStream) {
					outputStream.write(b, 0, len);
					outputStream.flush();
				}
				break;
			} catch(IOException se) {
				if(closed) break;
				
				if( printable ) LogUtils.println("DWrite error - " + se.getMessage() + " try " + (i + 1));
				try {
					inputStream.close();
					outputStream.close();
					socket.close();
					
					Thread.sleep(reconnectInterval);
					CXNETConnect();
				} catch(Exception me) {
				}
			} catch(Exception ex) {
				if( printable ) LogUtils.println("DWrite: Error - " + ex.getMessage() + ", return false");
				return false;
			}
			
			i++;
		}
		return i < reconnectTimes;
	}

	/**
	 * for messages whose server data come in multiple parts
	 */
	public CxnetParser CXNETMultiRead(CxnetParser getData)
	{
		// With no kept stream, the stored request is sent again as MutiReadInit (5). Otherwise the
		// next part is read as MultiReadOn (6). Both need setCxnetGetData to have been called, and
		// each call sends a clone so the stored request is not changed.
		if(this.httpReadStream == null) {
			if(timeoutEnabled) return this.executeWithTimeout((CxnetParser)cxnetGetData.clone(), getData, 5);
			else return exchangeHttp((CxnetParser)cxnetGetData.clone(), getData, 5);	// if stream is null, reissue the initial request
		} else {
			if(timeoutEnabled) return this.executeWithTimeout((CxnetParser)cxnetGetData.clone(), getData, 6);
			return exchangeHttp((CxnetParser)cxnetGetData.clone(), getData, 6);
		}	
	}

	/**
	 * ending operation of HTTP multi-part retrieval,
	 * closes the kept stream in any case
	 */
	public void CXNETMultiReadClose()
	{
		// Closing the multi-read also marks the connection as not connected.
		try {
			if(httpReadStream != null) httpReadStream.close();
		} catch(Exception jjj) {
		}
		httpReadStream = null;
		_isConnected = false;
	}

	/**
	 * just a covering function, passing a new CxnetParser there
	 */
	public CxnetParser CXNETRead()
	{
		return CXNETReadSocket(new CxnetParser());
	}
	
	/**
	 * read data from server over a direct or SOCKS connection
	 *
	 * returns null if an exception is caught or the connection was reset
	 * returns getData on success
	 */
	public CxnetParser CXNETReadSocket(CxnetParser getData)
	{
		if(this._connectType.equals("DIRECT")) {
			int i = 0;
			while(i < reconnectTimes) {
				try {
					int soTimeout = socket.getSoTimeout();
					// The read is bounded to 15 s. The previous timeout is restored only after a
					// successful read.
					socket.setSoTimeout(15000);

					getData.Read(inputStream);
					socket.setSoTimeout(soTimeout);
					return getData;
				} catch(ConResetByPeerException ce) {
					ce.printStackTrace();
					if(closed) return null;
					if( printable ) LogUtils.println("CXNETRead: " + ce + ",try " + (i + 1));
					try {
						inputStream.close();
					} catch(Exception je) {
					}
					try {
						outputStream.close();
					} catch(Exception je) {
					}
					try {
						socket.close();
					} catch(Exception je) {
					}
					try {
						if(ConnectionManager.getInstance() != null)
							ConnectionManager.getInstance().relogin();
					
						AuthenticationManager.ConnectionChangeListener connectionChangeListener = null;
						if(AuthenticationManager.getInstance() != null)
							connectionChangeListener = AuthenticationManager.getInstance().getConnectionChangeListener();
					
						if(connectionChangeListener != null)
							connectionChangeListener.onConnectionLost();
						return null;
					} catch(Exception e) {
						e.printStackTrace();
						LogUtils.println("===3=== mIsClosed=" + closed + ";  mTryTimes=" + reconnectTimes + ";  i=" + i);
						i++;
					}
				} catch(Exception ex) {
					LogUtils.println("===4=== mIsClosed=" + closed + ";  mTryTimes=" + reconnectTimes + ";  i=" + i + ";  exception=" + ex.getMessage());
					
					if( printable ) LogUtils.println("CXNETRead: " + ex + ",return null");
					return null;
				}
			}
			return getData;
		} else if(this._connectType.equals("SOCKS")) {
			try{
				getData.Read(this.socksInputStream);
			} catch(Exception pt) {
				if( printable ) LogUtils.println("CXNETRead: " + pt + ",return null");
				return null;
			}
		}
		// For HTTP or an unknown type, getData is returned unchanged and unread.
		return getData;
	}
	
	/**
	 * tell whether CXNet is connected to the underlying connection
	 */
	public boolean isConnected()
	{
		return _isConnected;
	}

	/**
	 * tell what kind of connection is underlying
	 */
	public String getConnectType()
	{
		return _connectType;
	}

	public void setCxnetGetData(CxnetParser cxnetGetData)
	{
		this.cxnetGetData = cxnetGetData;
	}

	public Socket getDirectSocket() {
		return socket;
	}
	
	/**
	 * set value to create log out etc.
	 */
	public void setPrintable(boolean printable)
	{
		this.printable = printable;
	}
	
	/**
	 * private utilities
	 */
	private String getStringProperty(String key, String def)
	{
		Properties prop = getProperties();
		return prop.getProperty(key, def);
	}
	
	protected Properties getProperties()
	{
		// Loaded lazily, once per instance, from ".creox2" in the user's home directory. A missing
		// or unreadable file leaves the set empty, so callers get their defaults.
		if(properties == null) {
			properties = new Properties();
			try {
				File f = new File(System.getProperty("user.home"), ".creox2");
				FileInputStream iss = new FileInputStream(f);
				try {
					properties.load(iss);
				} finally {
					iss.close();
				}
			} catch(FileNotFoundException fnfe) {
			} catch(IOException ioe) {
				System.err.println(ioe);
			} catch(Exception e) {
			}
		}
		return properties;
	}
	
	private Properties properties;
	
	private boolean writeRequest(CxnetParser getData, int kind)
	{
		boolean result = true, toRetVal = false;

		if(this._connectType.equals("HTTP")) {
			CxnetParser respData;
			if(this.timeoutEnabled) respData = this.executeWithTimeout(getData, getData, kind);
			else synchronized(operationUrlStrings[kind]) {  // make write routines thread safe
				respData = exchangeHttp(getData, getData, kind);    
			}
			if(respData != null) {
				int actionID;
				try {
					actionID = respData.getActionID();
				} catch(Exception e6) {
					if( printable ) LogUtils.println(operationNames[kind] + ": unknown error when extract actionid/errorid, " + e6);
					return true;
				}
				// An actionID of 1 is an error reply and makes the result false. Any other
				// actionID makes it true. If actionID cannot be read at all, the method returns
				// true. getData and respData are the same object here, so the error code comes
				// from the reply.
				if(actionID == 1) {   // error reply from server
					try {
						if( printable ) LogUtils.println(operationNames[kind] + ": get error actionid from server");
						int intOptions = getData.getIntOptions();
						if(intOptions != 0 && printable ) LogUtils.println(operationNames[kind] +
								": " + CXSError.getErrorString(intOptions));
					} catch(Exception e7) {
						if( printable ) LogUtils.println(operationNames[kind] + ": unknown error when extract actionid/errorid, " + e7);
						return false;
					}
				} else {
					toRetVal = true;
				}
			}
			result = toRetVal;
		} else if(this._connectType.equals("DIRECT")) {
			int i = 0;
			// Uses the same retry rule as CXNETWriteTalkback. Running out of retries or a non-IO
			// exception gives false.
			while(i < reconnectTimes) {
				try {
					synchronized(outputStream) {
						getData.Write(this.outputStream);
					}
					break;
				} catch(IOException se) {
					if(closed) {
						break;
					}

					if( printable ) LogUtils.println("DWrite error - " + se.getMessage() + " try " + (i + 1));
					try {
						inputStream.close();
						outputStream.close();
						socket.close();

						Thread.sleep(reconnectInterval);
						CXNETConnect();
					} catch(Exception me) {
					}
				} catch(Exception ex) {
					if( printable ) LogUtils.println("DWrite: Error - " + ex.getMessage() + ", return false");
					return false;
				}

				i++;
			}

			return i < reconnectTimes;
		} else if(this._connectType.equals("SOCKS")) {
			try {
			    getData.Write(this.socksOutputStream);
			} catch(Exception e0) {
				if( printable ) LogUtils.println("DWrite: Error - " + e0.getMessage() + ", return false");
				result = false;
			}
		} else {
			if( printable ) LogUtils.println("CXNETWrite: Error - unknown connection type, return false");
			result = false;
		}
		return result;
	}

	private CxnetParser exchangeHttp(CxnetParser getData, CxnetParser respData, int kind)
	{
		URLConnection p_connection = null;
		DataOutputStream outData = null;
		DataInputStream inData = null;

		try {
			// Read-kind operations send no request and reuse the stream kept by MutiReadInit.
			// p_connection stays null in this case.
			if(this.operationKinds[kind] == readKind) {		// go on reading the kept multi-read stream
				inData = httpReadStream;
			} else {
				p_connection = openUrlConnection(operationUrls[kind]);

				outData = new DataOutputStream(p_connection.getOutputStream());
				getData.Write(outData);
				outData.close();
				outData = null;
				inData = new DataInputStream(p_connection.getInputStream());
			}
			try {
				respData.Read(inData);

				// Keeps the first Set-Cookie value up to the first ';', e.g. "SID=ab12; Path=/"
				// becomes "SID=ab12". A header without ';' is kept whole, and a missing header or a
				// null p_connection leaves the cookie unset.
				if(!this.noProxy && this.cookie == null && p_connection != null) {		// keep the session cookie from the server
					String setCookie = p_connection.getHeaderField("Set-Cookie");
					if(setCookie != null) {
						int semi = setCookie.indexOf(";");
						this.cookie = (semi != -1) ? setCookie.substring(0, semi) : setCookie;
					}
				}

				// Only code 5 reaches this branch. Any previously kept stream is closed before the
				// new one replaces it, so at most one stays open.
				if(this.operationKinds[kind] == writeBinKind) {   // keep the stream for following multi-reads
					if(httpReadStream != null) try {
						httpReadStream.close();
					} catch(Exception ei) {
					}
					httpReadStream = inData;
				}
			} catch(Exception re) {
				if( printable ) LogUtils.println(operationNames[kind] + ": warning" + re + ", ignored");
				if(httpReadStream != null && this.operationKinds[kind] != writeKind) {
					try {
						httpReadStream.close();
					} catch(Exception ei) {
					} finally {
						httpReadStream = null;
					}
				}
				respData = null;
			}
		} catch(Exception pe) {
			if( printable ) LogUtils.println("httpWriteRead()-" + operationNames[kind] + ": " + pe);
			respData = null;
			if(this.operationKinds[kind] != writeKind) {
				if(httpReadStream != null) try {
					httpReadStream.close();
				} catch(Exception ei) {
				}
				httpReadStream = null;
			}
		}

		if(outData != null) try {
			outData.close();
		} catch(Exception ei) {
		}

		// After a failed multi-read step the kept stream is dropped. The next CXNETMultiRead then
		// sees null and reissues the initial request as code 5.
		if(respData == null && (this.operationKinds[kind] == writeBinKind || this.operationKinds[kind] == readKind)) {
			if(httpReadStream != null) {
				try {
					httpReadStream.close();
				} catch(Exception ei) {
				}
				httpReadStream = null;
			}
		}

		try {
			// Write-kind operations close their input stream here, and so does code 5 when its
			// stream was not kept. Otherwise code 5 keeps it as httpReadStream, and code 6 leaves
			// the kept stream open for the next part.
			if(inData != null && (this.operationKinds[kind] == writeKind || (this.operationKinds[kind] == writeBinKind && inData != httpReadStream))) inData.close(); // one-shot operations close their stream
		} catch(Exception ei) {};

		return respData;
	}

	/**
	 * Wraps one exchangeHttp call so that TimeoutHandler.start can bound it. The caller treats an
	 * InterruptedException as the timeout.
	 */
	private class ExchangeTask extends TimeoutHandler {
		private CxnetParser getData;
		private CxnetParser respData;
		private int kind;

		public ExchangeTask(CxnetParser getData, CxnetParser respData, int kind) {
			this.getData = getData;
			this.respData = respData;
			this.kind = kind;
		}

		@Override
		public Object execute() throws Exception {
			return exchangeHttp(getData, respData, kind);
		}
	}

	/*
	 * runs the HTTP exchange with an application timeout
	 */
	private CxnetParser executeWithTimeout(CxnetParser getData, CxnetParser resp, int kind) {
		CxnetParser cp = null;
		int i = 0, sumTimeout = defaultTimeout;
		boolean flag = false;

		synchronized(operationUrlStrings[kind]) {     // thread safe per operation
			(this.attemptCounts[kind])++;

			if(kind == 5 || kind == 6) sumTimeout = multiReadTimeout;       // 15 sec for multiRead
			try {
				// Requests larger than 40000 get triple time. For example, a multi-read whose
				// getDl() is 50000 gets 3 * 15000 = 45000 ms, and a plain write gets 15000 ms.
				sumTimeout = (getData.getDl() > 40000) ? 3*sumTimeout : sumTimeout;
			} catch(Exception va) {
			}
			// With the bound i < 1 there is exactly one attempt. A timeout is counted in
			// timeoutCounts, and null is returned.
			while(!flag && i < 1) {
				i++;
				try {
					cp = (CxnetParser)(new ExchangeTask(getData, resp, kind)).start(sumTimeout);
					flag = true;
				} catch(InterruptedException ie) {
					if(i < 1) {
						try {
							Thread.sleep(1000);
						} catch(Exception zz) {
						}
					} else {
						if( printable ) LogUtils.println(operationNames[kind] + ": " + ie + ", can't be fullfilled in " + sumTimeout + "(ms), timeout!");
						(timeoutCounts[kind])++;
						if( printable ) LogUtils.println(operationNames[kind] + ": Probably there are already " + timeoutCounts[kind] + " socket attempts running for " + operationNames[kind]);
					}
				} catch(Exception e0) {
					if( printable ) LogUtils.println(operationNames[kind] + ": " + e0);
					i = 1;
				}
			}
		}
		return cp;
	}

	private URLConnection openUrlConnection(URL url) throws Exception
	{
		URLConnection p_connection2;
		p_connection2 = url.openConnection();

		// Https uses its own proxy header name. The header holds the value cached by setBasicAuth,
		// which is null until that method has run.
		if(this._authType.equals("BASIC")) {
			if(this.baseUrl.indexOf("https") != -1)
				p_connection2.setRequestProperty("Https-Proxy-Authorization", this.authHeader);
			else
				p_connection2.setRequestProperty("Proxy-Authorization", this.authHeader);
		} else if(this._authType.equals("DIGEST")) {
			// nothing happens here till now
		}
		if(sslClientContext != null) {
			// The reflection handles are static. They are resolved once, by the first instance
			// that needs them, and shared by all instances.
			if(httpsConnectionClass == null || sslContextClass == null) {
				try {
					httpsConnectionClass = Class.forName("iaik.protocol.https.HttpsURLConnection");
					sslContextClass = Class.forName("iaik.security.ssl.SSLContext");
					setSslContextParamTypes[0] = sslContextClass;
					setSslContextArgs[0] = sslClientContext;
					setSslContextMethod = httpsConnectionClass.getMethod("setSSLContext", setSslContextParamTypes);
				} catch(Exception el) {
					throw new Exception("Cannot load HttpsURLConnection/SSLContext module");
				}
			}
			setSslContextMethod.invoke(p_connection2, setSslContextArgs);

			((HttpURLConnection)p_connection2).setRequestMethod("POST");
		}
		p_connection2.setRequestProperty("Content-Type", "application/octet-stream");
		p_connection2.setRequestProperty("Pragma", "no-cache");
		p_connection2.setRequestProperty("Cache-Control", "no-cache");
		p_connection2.setRequestProperty("Connection", "Keep-Alive");

		if(this.cookie != null) {
			p_connection2.setRequestProperty("Cookie", this.cookie);
		}
		// setDoOutput(true) is what lets a request body be written through getOutputStream.
		p_connection2.setDoOutput(true);
		p_connection2.setDoInput(true);
		p_connection2.setUseCaches(false);
		p_connection2.setDefaultUseCaches(false);
		p_connection2.setAllowUserInteraction(false);

		return p_connection2;
	}

	/**
	 * Tries up to times attempts. A timeout (InterruptedException) is retried after interval ms
	 * and rethrown on the last attempt. Any other exception is rethrown at once.
	 */
	private void connect(int times, int timeout, int interval) throws Exception {
		int i = 0;
		boolean flag = false;

		while(!flag && i < times) {
			TimedURLConnection con = null;

			i++;
			try {
				if(_connectType.equals("DIRECT")) {
					socket = (Socket)(new TimedSocket(host, port, secureUrl)).start(timeout);   // using Two Threads to make timeout operational
					inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					_isConnected = true;
				} else if(_connectType.equals("HTTP")) {
					String pair = String.valueOf(random.nextInt());

					URL url = new URL(baseUrl);

					con = new TimedURLConnection(url, _authType, authHeader, sslClientContext);
					// The HTTP branch only checks that the URL can be reached within timeout. The
					// connection it returns is not kept.
					URLConnection connection = (URLConnection)con.start(timeout);
					con.setIsReturned(true);
				} else if(_connectType.equals("SOCKS")) {
					;
				}

				flag = true;
			} catch(InterruptedException ex) {
				if(con != null) con.setIsReturned(true);
				if(i < times) {
					try {
						Thread.sleep(interval);
					} catch(Exception zz) {
					}
				} else {
					if( printable ) LogUtils.println("CXNETConnection: " + ex + " application timeout interrupts underlying blocking URLConnection establishment");
					throw ex;
				}
			} catch(Exception ex) {
				if(con != null) con.setIsReturned(true);
				if( printable ) LogUtils.println("CXNETConnection: " + ex + " as establishing socket/URLConnection connection");
				throw ex;
			}
		}
	}

}
