/*
 * Runs the client side of a conferencing session with a server over one of three transports: HTTP,
 * a direct socket ("DIRECT") or a SOCKS proxy. setComm opens the main connection. The sign-in
 * methods send request packets built by newRequestParser and fill the shared session fields
 * (server id, conference id, meeting id, user id, session id string). setCommAudio and
 * setCommVideo open separate media connections. sendCmd, the send methods and logout then use
 * these connections, and parserToCommands turns every reply into a vector of CXC_CommandItem whose
 * first item is an ACK or NAK marker. The closed and serverDown flags stop most sends, and the
 * expected order of calls is: construct, set security and proxy, setComm, preSignIn, a sign-in
 * method, traffic, then logout.
 */
package com.sysalor.cxs.net;

import com.sysalor.cxs.client.CXNETConnection;
import com.sysalor.cxs.client.CantReachServerException;
import com.sysalor.cxs.client.ProxyAuthFailedException;
import com.sysalor.cxs.util.CXSError;
import com.sysalor.cxs.util.CXSUtil;
import com.sysalor.cxs.util.CxnetParser;
import com.sysalor.cxs.util.InvalidContentException;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class has APIs to provide connection to CXServer
 */

public class CXSConnection implements ICXC_Connection
{
   public static final String CXC_SECURITY_ID_NONE = "CX_SECURITY_NONE";
   public static final String CXC_SECURITY_ID_IDEA = "CX_SECURITY_IDEA";
   public static final String CXC_SECURITY_ID_SSL  = "CX_SECURITY_SSL";

   /**
    * Values stored in recording by setRecording; the constructor starts at NO.
    */
   public static final String CXC_RECORD_YES = "YES";
   public static final String CXC_RECORD_NO  = "NO";

   /**
    * Default for both access lists; signInMeeting and scheduleSignIn send them as CX_USER_ACL and
    * CX_GROUP_ACL.
    */
   public static final String CXC_ACL_NONE = "NONE";

   /**
    * Read once when the class loads and shared by every instance; they are sent as client
    * environment in the sign-in, update and IM login requests, and osName and osArch also choose
    * osTag in the constructor.
    */
   private static final String osName = System.getProperty("os.name");
   private static final String osArch = System.getProperty("os.arch");
   private static final String osVersion = System.getProperty("os.version");
   private static final String javaVersion = System.getProperty("java.version");

   /**
    * Shared by all instances; each non-local construction replaces it, and it is set back to null
    * when the new instance reports itself invalid, so getIdea can return null.
    */
   private static Idea idea = null;

   /**
    * The main connection to server, any operation goes through this connection except audio, video and talkback
    */
   private CXNETConnection mainConnection;

   /**
    * Set by the setters and by every sign-in method, sent as CX_UNAME and CX_PASSWD in request
    * packets, and wiped by clearSession at logout or initClient.
    */
   private String userName;
   private String password;
   /**
    * Requested meeting subject; signInMeeting and scheduleSignIn store it and use it as the
    * fallback when the reply has no CX_MSUBJECT.
    */
   private String subject;

   /**
    * Filled only by setProxyAuthentication when both values are non-null; openConnection passes
    * them for BASIC (HTTP) or PLAIN_AUTH (SOCKS) proxy login.
    */
   private String proxyUser;
   private String proxyPassword;

   private String logoutMarker;

   /**
    * Targets for setCommAudio and setCommVideo. setComm builds them from the main URL, and
    * setAudioIP/setVideoIP, preSignIn, initClient and setMediaHost can replace them with another
    * host.
    */
   private String audioUrl;
   private String videoUrl;

   /**
    * Saved by setComm so the audio and video connections can be opened later with the same
    * credentials; for SOCKS the password is parsed as an integer by openConnection.
    */
   private String connUser;
   private String connPassword;
   private String host;
   private String filePath;
   private int port;

   /**
    * video connection
    */
   private CXNETConnection videoConnection;

   /**
    * audio connection
    */
   private CXNETConnection audioConnection;
   /**
    * Filled only by setMediaHost from an optional fifth field, and only when the matching flag
    * below is true and the transport is not HTTP; otherwise -1 is stored when that field is
    * present.
    */
   private int audioAesPort;
   private int videoAesPort;
   private boolean audioAes;
   private boolean videoAes;

   /**
    * Session state filled by the sign-in methods or initClient and cleared by clearSession.
    * newRequestParser reads conferenceId and meetingId into the from/to fields of every later
    * packet.
    */
   private String uname;
   private String meetingSubject;
   private String meetingId;
   private String sessionToken;
   private String conferenceId;
   private String cxUrl;
   private String userId;
   private String codeBase;
   private String imagePath;

   private final String defaultPort = "8080";

   /**
    * Text of the USERLIST property from the sign-in reply, or CX_USERLIST in initClient; returned
    * by getUserList.
    */
   private String userList = null;

   /**
    * Starts at "2.0". Sign-in replies set it to "2.1" and then to CX_SERVER_VERSION, or "2.3" when
    * that key is absent; initClient forces "5.3.6". sendCmd uses it to choose the action for
    * network-test commands.
    */
   private String serverVersion = "2.0";

   /**
    * Built at sign-in as "pluto|mid|uname|uid|", or with ":screenName" after uname, and returned
    * by getId.
    */
   private String sessionId = null;
   private String hostMasterId = null;
   /**
    * Tag chosen by the constructor from the OS name and sent as os_name.
    */
   private String osTag = null;
   /**
    * Sent as current_version in sign-in, update and IM login requests; setClientVersion replaces
    * it.
    */
   private String clientVersion = "3.1";
   private String screenName = null;

   /**
    * One of "HTTP", "DIRECT" or "SOCKS". With HTTP a request and its reply travel in one
    * CXNETRead(req) call; with the socket transports the code writes with CXNETWrite and then
    * reads the next packet with CXNETRead().
    */
   private String protocol = "HTTP";

   /**
    * Counter behind nextSequence, which getImage uses as the options of each image request.
    */
   private int sequence = 0;
   /**
    * Local mode skips the IDEA setup, keeps the given URL as is in setComm, sends logout action
    * 407 instead of 408, and fixes the service id at 121.
    */
   private boolean local = false;
   /**
    * While true, setComm returns 0 without reconnecting. It is set after a successful connect and
    * cleared by logout and by some failed sign-in reads, which lets setComm reconnect.
    */
   private boolean loggedIn = false;

   /**
    * Service id put into every packet by newRequestParser; setClientAppName picks it, and
    * setCommAudio/setCommVideo override it with 122 on their own requests.
    */
   private int appServiceId = 121;
   private Properties appMeetings = null;

   private CXC_CommandItem binary = null;

   /**
    * Items left over from the signInPilot join reply. The next sendCmd("refresh_wait") returns
    * them once and sets the field back to null.
    */
   private Vector<CXC_CommandItem> pendingCommands = null;
   private volatile boolean ready = false;
   private long lastSendTime = 0;
   private long lastReceiveTime = 0;
   private boolean adhoc = false;

   /**
    * Comes from CX_PILOTOPTION in sign-in replies and is sent back by signInPilot. If no pending
    * items exist, the next refresh_wait turns it into a one-time pilot-option command and clears
    * it.
    */
   private String pilotOption = null;

   /**
    * Set when a reply with action 310 reaches parserToCommands. After that the send methods return
    * false or NAK, and logout returns true without contacting the server; setComm clears it.
    */
   private boolean serverDown=false;
   /**
    * Set by setComm when opening a socket transport fails with an unexpected exception. The next
    * socket sign-in call reports "Socket timed out" instead of sending.
    */
   private boolean timedOut=false;
   /**
    * Holds the action-299 template that initDataParser registers on the main connection; setComm
    * resets it to null until a sign-in registers a new one.
    */
   private CxnetParser dataParser = null;
   /**
    * Set when the preSignIn reply carries unsupport_version with any value; updateSignIn then
    * refuses to sign in.
    */
   private boolean unsupportedVersion = false;
   private String cachedServerId = null;
   /**
    * When true, the server id from replies does not overwrite serverId, and newRequestParser
    * writes packet version 1 instead of 3.
    */
   private boolean serverIdLocked = false;
   /**
    * Written as "**" into packets while still null, that is before the first sign-in reply names
    * the server.
    */
   private String serverId;
   /**
    * CX_PASSWD value returned in a meeting reply, exposed by getPowerWord.
    */
   private String powerWord;
   /**
    * Passed to each HTTP connection right after it connects in openConnection; logout sets true on
    * the live connections before its final writes.
    */
   private boolean timeoutHandle = false;

   private boolean webStart = false;
   private boolean virtual = false;
   private boolean vpStarter = false;

   /**
    * Cleared by setComm on every call.
    */
   private String cachedAudioResult = null;
   private String cachedVideoResult = null;
   private Properties cachedProps = null;
   private CXNETConnection cachedConnection = null;

   // reply to a user search, handed over by the refresh_wait reader
   private CxnetParser pendingParser = null;

   /**
    * Serializes main-connection writes made by sendCmd for acl-append and ordinary commands, and
    * by the keep-alive for socket type 1.
    */
   private Object sendLock = new Object();

   /**
    * Set by logout so the send methods stop; setComm resets it so the object can be reused for a
    * new connection.
    */
   private volatile boolean closed = false;

   /**
    * "NULL" or "BASIC" for HTTP, null for DIRECT, and "PLAIN_AUTH" or "NO_AUTH" for SOCKS, as set
    * by setProxyAuthentication. openConnection picks the proxy login from it, so it must be set
    * before setComm.
    */
   private String proxyAuthMode = "NULL";
   private String security = CXC_SECURITY_ID_NONE;
   private String userAccessList;
   private String groupAccessList;
   private String recording;


   /**
    * Constructor of CXSConnection
    *
    * @param loc - true if the connection is local, otherwise false
    * @param cliProtocol - 100 for HTTP, 200 for DIRECT, 300 for SOCKS
    */

   public CXSConnection(boolean loc, int cliProtocol)
   {
      local = loc;
      closed = false;
      proxyAuthMode = "NULL";

      security = CXC_SECURITY_ID_NONE;

      // Only remote connections load the IDEA library; the shared static instance is replaced, and
      // it is dropped to null when the new one is not valid.
      if (!local)
      {
         Idea.initLib();
         idea = new Idea();

         if (!idea.isValid())
         {
            idea = null;
         }
      }

      userAccessList = CXC_ACL_NONE;
      groupAccessList = CXC_ACL_NONE;
      recording = CXC_RECORD_NO;

      // Maps the numeric code to a transport name; any other value, for example 250, leaves the
      // "HTTP" default in place.
      if (cliProtocol == 100)
      {
         protocol = "HTTP";
      }
      else if (cliProtocol == 200)
      {
         protocol = "DIRECT";
      }
      else if (cliProtocol == 300)
      {
         protocol = "SOCKS";
      }

      // Picks osTag from os.name, and from os.arch for Solaris. For example "Windows 10" gives
      // "mswin", "Linux" gives "rh62", and any name not matched gets a single space.
      if("SunOS".equalsIgnoreCase(osName) || "Solaris".equalsIgnoreCase(osName))
      {
         if ("x86".equalsIgnoreCase(osArch))
         {
            osTag = "is27";
         }
         else
         {
            osTag = "ss25";
         }
      }
      else if("HP-UX".equalsIgnoreCase(osName) || "HP_UX".equalsIgnoreCase(osName))
      {
         osTag = "hp10";
      }
      else if(osName.startsWith("Windows"))
      {
         osTag = "mswin";
      }
      else if(osName.startsWith("Linux"))
      {
         osTag = "rh62";
      }
      else
      {
         osTag = " ";
      }
   }


   /**
    * Remote (non-local) connection with the given transport code.
    */
   public CXSConnection(int  cliProtocol)
   {
      this(false, cliProtocol);
   }

   /**
    * This method is used to create connection to the server
    *
    * @param url
    *           contains the url of the server along with the remote file name e.g. http://server.example:8080/Cruiser
    * @param connUser
    *           user value of CX-Path
    * @param connPassword
    *           password of this user
    * @return 0 if connection to server is successful and not 0 otherwise
    */

   @Override
   public int setComm(String url, String connUser, String connPassword)
   {
      // Returns 0 on success, or when already logged in. Otherwise it returns 200 for an
      // unreachable server or an interruption, 100 for a failed proxy login, 400 for a bad URL,
      // and 900 for anything else.
      int errorCode = 0;
      // Clears the state left by an earlier logout, timeout or server-down reply, so the same
      // object can connect again.
      timedOut = false;
      serverDown = false;
      closed = false;

      ready = false;

      cachedAudioResult = null;
      cachedVideoResult = null;
      cachedProps = null;
      cachedConnection = null;

      // Nothing is reopened while loggedIn is true; logout or a failed sign-in read must clear it
      // first.
      if (!loggedIn)
      {
         this.connUser = connUser;
         this.connPassword = connPassword;

         try
         {
            if (!local)
            {
               URL urlObj = new URL(url);
               host = urlObj.getHost();
               port = urlObj.getPort();
               filePath = urlObj.getFile();

               url = buildUrl(host, port, 0, filePath, "");
               audioUrl = buildUrl(host, port, 1, filePath, "Audio");
               videoUrl = buildUrl(host, port, 2, filePath, "Video");
            }

            // Any earlier main connection is closed first, and close errors are ignored so a
            // broken socket does not stop the reconnect.
            if (mainConnection != null)
            {
               try
               {
                  mainConnection.CXNETClose();
               }
               catch (Exception ce)
               {
               }
            }

            // The last argument goes to CXNETConnect as allocPort; it is false for web start or
            // virtual sessions.
            if (webStart || virtual)
            {
               mainConnection = openConnection(url, connUser, connPassword, false);
            }
            else
            {
               mainConnection = openConnection(url, connUser, connPassword, true);
            }

            // Sign-in methods register a fresh data parser once the session is known.
            dataParser = null;

            // Reached only when openConnection returned without throwing.
            loggedIn = true;
         }
         catch (InterruptedException e)
         {
            errorCode = 200;
         }
         catch (CantReachServerException e)
         {
            errorCode = 200;
         }
         catch (ProxyAuthFailedException e)
         {
            errorCode = 100;
         }
         catch (MalformedURLException e)
         {
            errorCode = 400;
         }
         catch (Exception e)
         {
            // For socket transports the failure is remembered, so the next sign-in returns a
            // timeout NAK instead of using the dead connection.
            if (protocol != "HTTP")
            {
               timedOut = true;
            }
            errorCode = 900;
         }
      }
      return errorCode;
   }

   public int setCommAudio(boolean udp, String uname, String port)
   {
      // Starts at 200 so an interruption or unreachable server keeps that code, and 0 is returned
      // only on success. Every failure path ends in the cleanup below the catches, which closes
      // and drops the audio connection.
      int errorCode = 200;
      try
      {
         // In TCP mode (udp false) a fresh connection is always opened; in UDP mode an existing
         // connection is reused.
         if (!udp)
         {
            if (audioConnection != null)
            {
               try
               {
                  audioConnection.CXNETClose();
               }
               catch (Exception ce)
               {
               }
            }
            audioConnection = null;
         }
         if (audioConnection == null)
         {
            audioConnection = openConnection(audioUrl, connUser, connPassword, false);
         }

         // Media setup request with action 509. Service 122 replaces the application service id,
         // the target user goes in To, and the port string goes in the options.
         CxnetParser req = newRequestParser();
         req.setActionID(509);
         req.setServiceID(122);

         if (uname != null && uname.length() > 0)
         {
            req.setTo(uname);
         }
         if (port != null && port.length() > 0)
         {
            req.setOptions(port);
         }

         // If a socket write fails, the request itself is turned into an error packet (action 1,
         // option 704) so the check below rejects it. In UDP mode a successful write reads no
         // reply: back stays the 509 request and counts as success.
         CxnetParser back = req;

         if (protocol.equals("HTTP"))
         {
            back = audioConnection.CXNETRead(req);
         }
         else
         {
            if (!audioConnection.CXNETWrite(req))
            {
               try
               {
                  req.setActionID(1);
                  req.setOptions(704);
               }
               catch (Exception e)
               {
               }
            }
            else
            {
               if (!udp)
               {
                  back = audioConnection.CXNETRead();
               }
            }
         }

         // A reply with action 1 means the server refused. Throwing sends control to the generic
         // catch (error 900) and the shared cleanup.
         if (back.getActionID()==1)
         {
            audioConnection.CXNETClose();
            audioConnection = null;
            LogUtils.println("xxx audio init failed ");
            throw new Exception();
         }

         LogUtils.println("--- audio init success ");
         // Registers an action-299 template on the audio connection before success is reported.
         initAudioParser();
         return 0;
      }
      catch (InterruptedException e)
      {
      }
      catch (CantReachServerException e)
      {
      }
      catch (ProxyAuthFailedException pe)
      {
         errorCode = 100;
      }
      catch (MalformedURLException me)
      {
         errorCode = 400;
      }
      catch (Exception e)
      {
         errorCode = 900;
      }

      // Shared failure cleanup; close errors are ignored and the field is always cleared.
      if (audioConnection != null)
      {
         try
         {
            audioConnection.CXNETClose();
         }
         catch (Exception ce)
         {
         }
      }

      audioConnection = null;

      return errorCode;
   }

   public int setCommVideo(boolean udp, String uname, String port)
   {
      // Same flow as setCommAudio, on the video connection with action 508.
      int errorCode = 200;
      try
      {
         if (!udp)
         {
            if (videoConnection != null)
            {
               try
               {
                  videoConnection.CXNETClose();
               }
               catch (Exception ce)
               {
               }
            }
            videoConnection= null;
         }
         if (videoConnection == null)
         {
            videoConnection = openConnection(videoUrl, connUser, connPassword, false);
         }

         CxnetParser req = newRequestParser();
         req.setActionID(508);
         req.setServiceID(122);

         if (uname != null && uname.length() > 0)
         {
            req.setTo(uname);
         }
         if (port != null && port.length() > 0)
         {
            req.setOptions(port);
         }

         CxnetParser back = req;

         if (protocol.equals("HTTP"))
         {
            back = videoConnection.CXNETRead(req);
         }
         else
         {
            if (!videoConnection.CXNETWrite(req))
            {
               try
               {
                  req.setActionID(1);
                  req.setOptions(704);
               }
               catch (Exception e)
               {
               }
            }
            else
            {
               if (!udp)
               {
                  back = videoConnection.CXNETRead();
               }
            }
         }

         // A refused setup falls into the generic catch; unlike the audio path the connection is
         // not closed here, but the cleanup after the catches closes it.
         if (back.getActionID() == 1)
         {
            LogUtils.println("xxx video init failed ");
            throw new Exception();
         }

         LogUtils.println("--- video init success ");
         initVideoParser();
         return 0;
      }
      catch (InterruptedException e)
      {
      }
      catch (CantReachServerException e)
      {
      }
      catch (ProxyAuthFailedException pe)
      {
         errorCode = 100;
      }
      catch (MalformedURLException me)
      {
         errorCode = 400;
      }
      catch (Exception e)
      {
         errorCode = 900;
      }

      if (videoConnection != null)
      {
         try
         {
            videoConnection.CXNETClose();
         }
         catch (Exception ce)
         {
         }
      }

      videoConnection = null;

      return errorCode;
   }

   String buildUrl(String host, int port, int vapVri, String fpath, String urlSfx)
   {
      String b = "nothing";
      if (security.equals(CXC_SECURITY_ID_SSL))
      {
         if (protocol == "HTTP") {
            b = "https://" + host + fpath + urlSfx;
         }
         else {
            b = "https://" + host + ":" + Integer.toString(port + vapVri) + fpath + urlSfx;
         }
      }
      else if (protocol == "HTTP") {
         if (port > 0) {
            b = "http://" + host + ":" + Integer.toString(port) + fpath + urlSfx;
         }
         else {
            b = "http://" + host + fpath + urlSfx;
         }
      }
      else {
         b = "http://" + host + ":" + Integer.toString(port + vapVri) + fpath + urlSfx;
      }

      return b;

   }

   /**
    * Creates and connects a CXNETConnection for the current transport; connect failures are thrown
    * to the caller, which maps them to error codes. An unknown protocol returns null.
    */
   CXNETConnection openConnection(String url, String connUser, String connPassword, boolean allocPort) throws Exception
   {
      CXNETConnection connection;
      if (protocol == "HTTP")
      {
         // "NULL" means no proxy login; every other HTTP mode uses BASIC with the stored proxy
         // credentials.
         if (proxyAuthMode.equals("NULL"))
         {
            connection = new CXNETConnection(connUser, connPassword, url, "NULL", local, webStart);
            connection.setNullAuth();
         }
         else
         {
            connection = new CXNETConnection(connUser, connPassword, url, "BASIC", local, webStart);
            connection.setBasicAuth(proxyUser, proxyPassword);
         }
         connection.CXNETConnect(allocPort);
         // The timeout setting is applied only after the connect call has returned.
         connection.setTimeoutHandle(timeoutHandle);
      }
      else if (protocol == "DIRECT")
      {
         connection = new CXNETConnection(url);
         connection.setNullAuth();
         connection.CXNETConnect(allocPort);
      }
      else if (protocol == "SOCKS")
      {
         // SOCKS takes host and port apart from the URL, and the connection password is parsed as
         // an integer. A null or non-numeric value throws NumberFormatException, which setComm's
         // generic catch reports as 900.
         URL urlObj = new URL(url);
         String socksHost = urlObj.getHost();
         int socksPort = urlObj.getPort();
         connection = new CXNETConnection(connUser, Integer.parseInt(connPassword), socksHost, socksPort, proxyAuthMode);
         // A null mode, a plain login or GSS login is chosen from proxyAuthMode; "NO_AUTH" matches
         // none of these checks, so no login method is set before connecting.
         if(proxyAuthMode == null)
         {
            connection.setNullAuth();
         }
         else if(proxyAuthMode.equals("PLAIN_AUTH"))
         {
            connection.setPlainAuth(proxyUser, proxyPassword);
         }
         else if(proxyAuthMode.equals("GSS_AUTH"))
         {
            connection.setGssAuth();
         }
         connection.CXNETConnect(allocPort);
      }
      else
      {
         connection = null;
      }
      return connection;
   }

   /**
    * Call this before doing login
    *
    * @param on
    *           boolean telling whether recording is on or not
    */
   @Override
   public void setRecording(boolean on)
   {
      // Stores YES or NO in the recording field.
      if (on)
      {
         recording = CXC_RECORD_YES;
      }
      else
      {
         recording = CXC_RECORD_NO;
      }
   }

   /**
    *
    * @param str
    *           One of CXC_SECURITY_ID_NONE, CXC_SECURITY_ID_SSL or CXC_SECURITY_ID_IDEA
    * @return true if success
    */
   @Override
   public boolean setSecurity(String str)
   {
      // Any string other than the SSL or IDEA ids, including unknown ones, selects NONE, and the
      // method always returns true. buildUrl reads this field, so it has to be set before setComm
      // to get https URLs.
      if (str.equals(CXC_SECURITY_ID_SSL))
      {
         security = CXC_SECURITY_ID_SSL;
      }
      else if (str.equals(CXC_SECURITY_ID_IDEA))
      {
         security = CXC_SECURITY_ID_IDEA;
      }
      else
      {
         security = CXC_SECURITY_ID_NONE;
      }
      return true;
   }

   @Override
   public boolean setProxyAuthentication(String user, String pass)
   {
      // Both values must be non-null to enable proxy login: HTTP then uses BASIC, SOCKS
      // PLAIN_AUTH, and DIRECT none. Otherwise the mode is reset to the no-login value for the
      // transport and false is returned.
      if (user != null && pass != null)
      {
         proxyUser = user;
         proxyPassword = pass;
         if( protocol == "HTTP" )
         {
            proxyAuthMode = "BASIC";
         }
         else if( protocol == "DIRECT" )
         {
            proxyAuthMode = null;
         }
         else if( protocol == "SOCKS" )
         {
            proxyAuthMode = "PLAIN_AUTH";
         }
         return true;
      }
      else
      {
         if( protocol == "HTTP" )
         {
            proxyAuthMode = "NULL";
         }
         else if( protocol == "DIRECT" )
         {
            proxyAuthMode = null;
         }
         else if( protocol == "SOCKS" )
         {
            proxyAuthMode = "NO_AUTH";
         }
         return false;
      }
   }

   @Override
   public void setUserAccessList(String str)
   {
      // A null list is ignored, so the previous list (NONE by default) stays.
      if (str != null)
      {
         userAccessList = str;
      }
   }

   @Override
   public void setScreenName(String name)
   {
      // Null or empty names are ignored; preSignIn is the only place that resets the screen name
      // to null.
      if (name != null && name.length() > 0)
      {
         screenName = name;
      }
   }

   @Override
   public void setTimeoutHandle(boolean timeout)
   {
      // Stored here and applied to the next HTTP connection that openConnection opens.
      timeoutHandle = timeout;
   }


   @Override
   public void setGroupAccessList(String str)
   {
      if (str != null)
      {
         groupAccessList = str;
      }
   }

   @Override
   public void setWebStart(boolean ws)
   {
      webStart = ws;
   }

   @Override
   public void setVideoIP(String vip)
   {
      // Null or the literal text "null" is ignored. The URL reuses port and filePath, so it must
      // follow setComm, and over a socket the port gets offset 2.
      if (vip != null && !vip.equalsIgnoreCase("null"))
      {
         videoUrl = buildUrl(vip, port, 2, filePath, "Video");
      }
   }

   @Override
   public void setAudioIP(String aip)
   {
      // Same as setVideoIP, for the audio URL with port offset 1.
      if (aip != null && !aip.equalsIgnoreCase("null"))
      {
         audioUrl = buildUrl(aip, port, 1, filePath, "Audio");
      }
   }

   @Override
   public void setUserName(String un)
   {
      userName = un;
   }

   @Override
   public void setPassword(String pwd)
   {
      password = pwd;
   }

   @Override
   public void setServerId(String si)
   {
      serverId = si;
   }

   @Override
   public void setClientId(String ci)
   {
      // The value becomes the from field of later packets built by newRequestParser.
      conferenceId = ci;
   }

   @Override
   public void setPilotOpt(String po)
   {
      pilotOption = po;
   }

   @Override
   public void setMeetingId(String mi)
   {
      meetingId = mi;
   }

   @Override
   public void setVirtual(boolean v)
   {
      virtual = v;
   }

   @Override
   public Properties preSignIn(String un, String pass, boolean adhoc)
   {
      // checking for the null arguments
      if (un == null || pass == null)
      {
         Properties p = new Properties();
         p.put("NAK", "CXC_ERROR_PROPERTY");
         return p;
      }
      userName = un;
      password = pass;
      this.adhoc = adhoc;

      // Clearing conferenceId makes newRequestParser send an empty from field. meetingId is kept
      // for virtual sessions so the request still targets that meeting.
      conferenceId = null;
      if (!virtual)
      {
         meetingId = null;
      }
      screenName = null;

      try
      {
         // requestSignIn returns null when the HTTP read fails or a socket read returns nothing;
         // that becomes a NAK carrying the text for error 705.
         Properties result = requestSignIn();

         if (result == null)
         {
            result = new Properties();
            result.put("NAK", CXSError.getErrorString(705));
         }

         // Failure replies already carry a NAK key and are passed straight back to the caller.
         if (result.get("NAK") != null)
         {
            return result;
         }

         serverVersion = "2.1";

         try
         {
            // "serverid" and "cx_sid" were copied from the packet header by requestSignIn. Keeping
            // them in serverId and conferenceId lets later sign-in requests carry the server and
            // session.
            serverId = result.getProperty("serverid");
            conferenceId = result.getProperty("cx_sid");

            String unsupport = result.getProperty("unsupport_version");
            // Only the presence of the key counts, not its value.
            unsupportedVersion = (unsupport != null);

            // An advertised audio host replaces the one from setComm only when it is non-empty and
            // not the literal "null"; the same rule applies to the video host below.
            if (result.getProperty("audio-ip") != null && !result.getProperty("audio-ip").equalsIgnoreCase("null") && result.getProperty("audio-ip").length() > 0)
            {
               audioUrl = buildUrl(result.getProperty("audio-ip"), port, 1, filePath, "Audio");
            }

            if (result.getProperty("video-ip") != null && !result.getProperty("video-ip").equalsIgnoreCase("null") && result.getProperty("video-ip").length() > 0)
            {
               videoUrl = buildUrl(result.getProperty("video-ip"), port, 2, filePath, "Video");
            }

            serverVersion = result.getProperty("CX_SERVER_VERSION", "2.3");
         }
         catch (Exception e)
         {
            // A parse failure replaces the whole result with a NAK, but the session fields below
            // are still cleared.
            result = new Properties();
            result.put("NAK", "CXC_ERROR_RETURN");
         }

         // Leaves only serverId and conferenceId from this step, so the following signIn call
         // starts without an old meeting or user.
         if (!virtual)
         {
            meetingId = null;
         }
         uname = null;
         userId = null;
         meetingSubject = null;
         hostMasterId = null;
         imagePath = null;
         userList = null;

         return result;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         Properties result = new Properties();
         result.put("NAK", "CXC_ERROR_RETURN");
         return result;
      }

   }

   /**
    * Builds and sends the pre-sign-in request and turns the reply into Properties. It returns null
    * when the HTTP read or the socket read yields no packet. Otherwise the result holds either a
    * NAK key or the reply options plus serverid and cx_sid.
    */
   private Properties requestSignIn()
   {
      CxnetParser req = null;

      try
      {
         // create blank package
         req = newRequestParser();
      }
      catch (Exception e)
      {
         LogUtils.println("Failed to build blank package ...");

         Properties p = new Properties();
         if (e.getMessage() == null)
         {
            p.put("NAK", "Unexpected error happened");
         }
         else
         {
            p.put("NAK", e.getMessage());
         }
         return p;
      }

      try
      {
         // Without security the sign-in packet is marked with crypto id 1, replacing the 0 that
         // newRequestParser wrote.
         if (security.equals(CXC_SECURITY_ID_NONE))
         {
            req.setCryptoID(0x01);
         }

         // Action 504 for ad-hoc, 512 for ad-hoc virtual, and 505 otherwise. Only 505 carries a
         // data block with the user name and a CX_STATUS of "4".
         if (adhoc)
         {
            if (virtual)
            {
               req.setActionID(512);
            }
            else
            {
               req.setActionID(504);
            }
         }
         else
         {
            req.setActionID(505);

            Properties stg1 = new Properties();
            stg1.put("CX_UNAME", this.userName);
            stg1.put("CX_STATUS", Integer.toString(4));
            req.setData(stg1);
         }

         // The options carry the credentials and the client environment read at class load.
         Properties stg2 = new Properties();
         stg2.put("CX_UNAME", this.userName);
         stg2.put("CX_PASSWD", this.password);
         stg2.put("os_name", osTag);
         stg2.put("os_name2", osName);
         stg2.put("os_arch", osArch);
         stg2.put("os_version", osVersion);
         stg2.put("jre_version", javaVersion);
         stg2.put("current_version", clientVersion);

         req.setOptions(stg2);
      }
      catch (Exception e)
      {
         Properties p = new Properties();
         p.put("NAK", "Unexpected error happened");
         return p;
      }

      CxnetParser back = req;

      // HTTP does request and reply in one round trip. A missing reply clears loggedIn so setComm
      // can reconnect.
      if (protocol.equals("HTTP"))
      {
         back = mainConnection.CXNETRead(req);
         if(back == null)
         {
            loggedIn = false;
            return null;
         }
      }
      else if (protocol.equals("DIRECT") || protocol.equals("SOCKS"))
      {

         // A timeout noted by setComm is reported once; both flags are cleared so the next attempt
         // starts fresh.
         if (timedOut)
         {
            timedOut = false;
            loggedIn = false;
            Properties p = new Properties();
            p.put("NAK", "Socket timed out, please try again...");
            return p;
         }

         // On a failed write the request becomes an error packet with option 704, which the
         // parsing below turns into a NAK with that error's text.
         if (!mainConnection.CXNETWrite(req))
         {
            try
            {
               req.setActionID(1);
               req.setOptions(704);

            }
            catch (Exception e)
            {
            }
         }
         else
         {
            back = mainConnection.CXNETRead();
         }

         // With no reply, one reconnect of the main connection is tried and its errors are
         // ignored; returning null makes preSignIn report error 705.
         if (back == null)
         {
            try
            {
               mainConnection.CXNETClose();
               mainConnection.CXNETConnect();
            }
            catch (Exception e)
            {
            }

            return null;
         }
      }
      serverVersion = "2.1";

      try
      {
         Properties result = null;

         // Action 1 marks a refusal; a positive option code is turned into readable text by
         // CXSError, and otherwise the generic CXC_ERROR_RETURN is used.
         if (back.getActionID() == 1)
         {
            LogUtils.println(" actionID is set to ERROR");

            result = new Properties();
            if (back.getIntOptions() > 0)
            {
               result.put("NAK", CXSError.getErrorString(back.getIntOptions()));
            }
            else
            {
               result.put("NAK", "CXC_ERROR_RETURN");
            }
         }
         else
         {
            try
            {
               // Properties extends Hashtable, so a null server id or from field makes put throw,
               // and the catch returns a NAK.
               result = back.getPropOptions();
               result.put("serverid",back.getServerID());
               result.put("cx_sid",back.getStgFrom());
            }
            catch (Exception e)
            {
               result = new Properties();
               result.put("NAK", "CXC_ERROR_RETURN");
            }
         }
         return result;
      }
      catch (Exception e)
      {
         Properties result = new Properties();
         result.put("NAK", "CXC_ERROR_RETURN");
         return result;
      }
   }

   /**
    * This method is used to login users
    *
    * @param un
    *           user name of the user to be logged in
    * @param pass
    *           password of this user
    * @param sub
    *           subject of this meeting, <br>
    *           if adhoc, create a meeting with this subject <br>
    *           otherwise, if sub=null, get meetingList<br>
    *           otherwise, join the meeting given by sub
    * @param adhoc
    *           true if this is adhoc meeting otherwise false
    * @return meeting id of this meeting is meeting is created
    */
   @Override
   public String signIn(String un, String pass, String sub, boolean adhoc)
   {
      // Dispatch: ad-hoc creates a meeting, a null subject fetches the meeting list, and any other
      // subject joins that meeting. Every branch returns a meeting id, a list, or an error string
      // starting with "NAK" or "CXC_ERROR_".
      this.adhoc = adhoc;
      userName = un;
      password = pass;

      return (adhoc) ? signInMeeting(un, pass, sub) : (sub == null) ? fetchMeetingList(un, pass) : signInPilot(sub);
   }

   @Override
   public String updateSignIn(String un, String pass, String sub, boolean adhoc)
   {

      // Refuses when preSignIn flagged the client version as unsupported; otherwise it behaves
      // like signIn.
      if (unsupportedVersion)
      {
         return "NAK" + "You have to download to upgrade. \nThis version won't be supported any more.";
      }
      userName = un;
      password = pass;
      this.adhoc = adhoc;

      return (adhoc) ? signInMeeting(un, pass, sub) : (sub == null) ? fetchMeetingList(un, pass) : signInPilot(sub);
   }

   private String signInMeeting(String un, String pass, String sub)
   {
      // checking for the NULL arguments handle that
      if (!virtual)
      {
         // Virtual sessions may sign in without a password; the other fields are required in both
         // modes.
         if (un == null || pass == null || sub == null)
         {
            return "CXC_ERROR_PROPERTY";
         }
      }
      else
      {
         if (un == null || sub == null)
         {
            return "CXC_ERROR_PROPERTY";
         }
      }

      userName = un;
      password = pass;
      subject = sub;
      // An empty subject is sent as "No Subject".
      if (subject != null && subject.length() == 0)
      {
         subject = "No Subject";
      }

      // meetingId is cleared before building the packet so its To field stays empty; virtual
      // sessions keep their meeting id.
      if (!virtual)
      {
         meetingId = null;
      }

      CxnetParser req = null;
      try
      {
         // create blank package
         req = newRequestParser();
      }
      catch (Exception e)
      {
         LogUtils.println("Failed to build blank package ...");
         if (e.getMessage() == null)
         {
            return "NAKUnexpected error happened";
         }
         else
         {
            return "NAK" + e.getMessage();

         }
      }

      try
      {
         if (security.equals(CXC_SECURITY_ID_NONE))
         {
            req.setCryptoID(0x01);
         }

         // Action 401 creates the meeting, 510 for virtual sessions; the options hold the
         // credentials and the data holds the meeting parameters.
         if (!virtual)
         {
            req.setActionID(401);
         }
         else
         {
            req.setActionID(510);
         }

         Properties props0 = new Properties();
         props0.put("CX_UNAME", this.userName);
         props0.put("CX_PASSWD", this.password);
         req.setOptions(props0);

         // Sent as CX_HOSTINNUM; scheduleSignIn sends "2" instead.
         String host = "1";

         Properties props1 = new Properties();
         props1.put("CX_UNAME", this.userName);
         props1.put("CX_MSUBJECT", this.subject);
         props1.put("CX_USER_ACL", this.userAccessList);
         props1.put("CX_GROUP_ACL", this.groupAccessList);
         props1.put("CX_HOSTINNUM", host);
         props1.put("CX_WEBACC", (webStart? "true" : "false"));
         req.setData(props1);
      }
      catch (Exception e)
      {
         return "NAKUnexpected error happened";
      }

      CxnetParser back = req;

      if (protocol.equals("HTTP"))
      {
         back = mainConnection.CXNETRead(req);
      }
      else if (protocol.equals("DIRECT") || protocol.equals("SOCKS"))
      {
         // After a socket timeout nothing is sent, and the null reply is reported below.
         if (timedOut)
         {
            back = null;
         }
         else
         {
            if (!mainConnection.CXNETWrite(req))
            {
               try
               {
                  req.setActionID(1);
                  req.setOptions(704);
               }
               catch (Exception e)
               {
               }
            }
            else
            {
               back = mainConnection.CXNETRead();
            }
         }
      }

      try
      {
         // A missing reply clears loggedIn for HTTP. DIRECT with a pending timeout returns the
         // timeout NAK and clears both flags; SOCKS reports CXC_ERROR_NULLMSG and keeps timedOut.
         if (back == null)
         {
            LogUtils.println(" return parser is null");
            if (protocol.equals("HTTP"))
            {
               loggedIn = false;
            }

            if (protocol.equals("DIRECT") && timedOut)
            {
               loggedIn = false;
               timedOut = false;
               return "NAKSocket timed out, please try again...";
            }
            return "CXC_ERROR_NULLMSG";
         }

         if (back.getActionID() == 1)
         {
            if (back.getIntOptions() > 0)
            {
               return "NAK" + CXSError.getErrorString(back.getIntOptions());
            }
            else
            {
               return "CXC_ERROR_RETURN";
            }
         }

         else if (back.getActionID() == 409)
         {
            conferenceId = back.getStgFrom();

            if (back.getDl() == 0)
            {
               return "CXC_ERROR_RETURN";
            }

            return back.getStgData();
         }
         else if (back.getActionID() != 401
                 && back.getActionID() != 504
                 && back.getActionID() != 510 && back.getActionID() != 512)
         {
            return "CXC_ERROR_RETURN";
         }
         else
         {
            if (!serverIdLocked)
            {
               serverId = back.getServerID();
            }

            // Clears every field before filling it, so a half-parsed reply cannot leave values
            // from an earlier meeting mixed in.
            conferenceId = null;
            meetingId = null;
            uname = null;
            userId = null;
            meetingSubject = null;
            hostMasterId = null;
            imagePath = null;
            userList = null;

            try
            {
               conferenceId = back.getStgFrom();
               meetingId = back.getStgTo();
               uname = userName;

               // Reply data is a properties block; the subject defaults to the one requested.
               Properties res = back.getPropData();
               userId = res.getProperty("CX_UID");
               meetingSubject = res.getProperty("CX_MSUBJECT", subject);
               imagePath = res.getProperty("CX_IMAGEPATH");

               // Example: meetingId "m1", uname "u1", userId "7" gives "pluto|m1|u1|7|"; with
               // screen name "s" it gives "pluto|m1|u1:s|7|".
               if (screenName == null)
               {
                  hostMasterId = new StringBuffer("pluto|").append(
                        meetingId).append("|").append(uname).append("|").append(userId).append(
                        "|").toString();
               }
               else
               {
                  hostMasterId = new StringBuffer("pluto|").append(
                        meetingId).append("|").append(uname).append(":")
                        .append(screenName).append("|").append(userId)
                        .append("|").toString();
               }

               // USERLIST is not among the fields checked below, so it may stay null here;
               // signInPilot does require it.
               userList = res.getProperty("USERLIST");

               pilotOption = res.getProperty("CX_PILOTOPTION");
               powerWord = res.getProperty("CX_PASSWD");
            }
            catch (Exception e)
            {
               return "CXC_ERROR_RETURN";
            }

            // All these fields must be present before the session counts as open; otherwise the
            // generic error is returned.
            if (conferenceId == null || meetingId == null || uname == null || userId == null || meetingSubject == null || hostMasterId == null || imagePath == null)
            {
               return "CXC_ERROR_RETURN";
            }

            if (screenName == null)
            {
               sessionId = new StringBuffer("pluto|").append(meetingId)
                       .append("|").append(uname).append("|").append(userId)
                       .append("|").toString();
            }
            else
            {
               sessionId = new StringBuffer("pluto|").append(meetingId)
                       .append("|").append(uname).append(":").append(
                               screenName).append("|").append(userId).append(
                               "|").toString();
            }
            // The returned template is kept in dataParser and has also been registered on the main
            // connection.
            dataParser = initDataParser();

            return meetingId;
         }
      }
      catch (Exception e)
      {
         return "CXC_ERROR_RETURN";
      }
   }

   /**
    * Asks for the meeting list with action 402 and returns the CX_MEETINGLIST text, which is null
    * when the key is absent. It also records the server id, the conference id and the pilot option
    * for the join that follows.
    */
   private String fetchMeetingList(String un, String pass)
   {
      CxnetParser req = null;
      CxnetParser back = null;

      // checking for the null arguments and expects corresponding data
      if (un == null || pass == null)
      {
         return "CXC_ERROR_PROPERTY";
      }
      userName = un;
      password = pass;
      // Clearing meetingId keeps the request's To field empty.
      meetingId = null;

      try
      {
         // create blank package
         req = newRequestParser();
      }
      catch (Exception e)
      {
         LogUtils.println("Failed to build blank package ...");

         if (e.getMessage() == null) {return "NAKUnexpected error happened";}
         else {return "NAK" + e.getMessage();}
      }

      try
      {
         if (security.equals(CXC_SECURITY_ID_NONE))
         {
            req.setCryptoID(0x01);
         }

         req.setActionID(402);

         Properties props0 = new Properties();
         props0.put("CX_UNAME", this.userName);
         props0.put("CX_PASSWD", this.password);
         req.setOptions(props0);

         Properties props1 = new Properties();
         props1.put("CX_UNAME", this.userName);
         props1.put("CX_STATUS", Integer.toString(4));
         req.setData(props1);
      }
      catch (Exception e)
      {
         return "NAKUnexpected error happened";
      }

      // Same transport handling as signInMeeting; on a failed socket write, back is the request
      // turned into an error packet.
      if (protocol.equals("HTTP"))
      {
         back = mainConnection.CXNETRead(req);
      }
      else if (protocol.equals("DIRECT") || protocol.equals("SOCKS"))
      {
         if (timedOut)
         {
            back = null;
         }
         else
         {
            if (!mainConnection.CXNETWrite(req))
            {

               try
               {
                  req.setActionID(1);

                  req.setOptions(704);
               }
               catch (Exception e)
               {
               }
               back = req;
            }
            else
            {
               back = mainConnection.CXNETRead();
            }
         }
      }
      else
      {
         back = req;
      }

      try
      {
         if (back == null)
         {
            LogUtils.println(" return parser is null");
            if (protocol.equals("HTTP"))
            {
               loggedIn = false;
            }
            if (protocol.equals("DIRECT") && timedOut)
            {
               timedOut = false;
               loggedIn = false;
               return "NAKSocket timed out, please try again...";
            }
            return "CXC_ERROR_NULLMSG";
         }

         // Unlike the other sign-in paths, a refusal without a positive code returns the bare text
         // "NAK".
         if (back.getActionID() == 1)
         {
            if (back.getIntOptions() > 0)
            {
               return "NAK" + CXSError.getErrorString(back.getIntOptions());
            }
            return "NAK";
         }

         if (!serverIdLocked)
         {
            serverId = back.getServerID();
         }

         conferenceId = back.getStgFrom();
         // A reply with no data block carries no list and is treated as an error.
         if (back.getDl() == 0)
         {
            return "CXC_ERROR_RETURN";
         }

         Properties res = back.getPropData();
         // Kept for signInPilot, which sends it back as CX_PILOTOPTION.
         pilotOption = res.getProperty("CX_PILOTOPTION");
         return res.getProperty("CX_MEETINGLIST");

      }
      catch (Exception e)
      {
         return "CXC_ERROR_RETURN";
      }
   }

   /**
    * Joins the meeting named by sub with action 406. The reply's first data item holds the session
    * properties, and the remaining items are queued for the next refresh_wait. Returns the meeting
    * id, or an error string.
    */
   private String signInPilot(String sub)
   {
      // checking for the null arguments
      if (sub == null) {return "CXC_ERROR_PROPERTY";}

      CxnetParser req = null;
      CxnetParser back = null;

      try
      {
         // The To field is changed from the current meetingId to the meeting being joined.
         req = newRequestParser();
         req.setTo(sub);
      }
      catch (Exception e)
      {
         LogUtils.println("Failed to build blank package ...");

         if (e.getMessage() == null) {return "NAKUnexpected error happened";}
         else {return "NAK" + e.getMessage();}
      }

      try
      {
         // pilotOption must be non-null, as fetchMeetingList normally leaves it; a Properties
         // object rejects null values, which ends in the generic NAK.
         req.setActionID(406);
         Properties p0 = new Properties();
         p0.put("CX_UNAME", this.userName);

         if (this.screenName != null)
         {
            p0.put("CX_SCREEN_NAME", this.screenName);
         }

         p0.put("CX_STATUS", Integer.toString(4));
         p0.put("CX_PILOTOPTION", this.pilotOption);
         p0.put("CX_WEBACC", (webStart ? "true" : "false"));
         req.setData(p0);
      }
      catch (Exception e)
      {
         return "NAKUnexpected error happened";
      }

      if (protocol.equals("HTTP"))
      {
         back = mainConnection.CXNETRead(req);
      }
      else if (protocol.equals("DIRECT") || protocol.equals("SOCKS"))
      {
         // Unlike signInMeeting, no timedOut check happens here.
         if (!mainConnection.CXNETWrite(req))
         {
            try
            {
               req.setActionID(1);
               req.setOptions(704);
            }
            catch (Exception e)
            {
            }
            back = req;
         }
         else
         {
            back = mainConnection.CXNETRead();
         }
      }
      else
      {
         back = req;
      }

      try
      {
         // A missing reply leaves loggedIn unchanged.
         if (back == null)
         {
            return "CXC_ERROR_NULLMSG";
         }

         if (back.getActionID() == 1)
         {
            if (back.getIntOptions() > 0)
            {
               return "NAK" + CXSError.getErrorString(back.getIntOptions());
            }
            return "CXC_ERROR_RETURN";
         }
      }
      catch (Exception e)
      {
         return "CXC_ERROR_RETURN";
      }

      // Clears the session fields so a failure below leaves nulls instead of values from an
      // earlier meeting.
      meetingId = null;
      uname = null;
      userId = null;
      meetingSubject = null;
      hostMasterId = null;
      imagePath = null;
      userList = null;

      try
      {
         meetingId = back.getStgTo();
         uname = userName;

         // The reply is split into items: index 0 is the ACK marker and index 1 must be the
         // properties block. That block is removed, so only the remaining items wait in
         // pendingCommands; a vector with fewer than two items throws and gives CXC_ERROR_RETURN.
         pendingCommands = parserToCommands(back);
         CXC_CommandItem item = pendingCommands
                 .elementAt(1);

         Properties res;
         if (item.getLength() > 0)
         {
            try
            {
               // Properties.load reads key=value lines from just the item's slice of the shared
               // buffer.
               ByteArrayInputStream stream = new ByteArrayInputStream(item.getDataBuf(), item
                       .getOffset(), item.getLength());

               res = new Properties();
               res.load(stream);
               pendingCommands.removeElementAt(1);
            }
            catch (Exception e)
            {
               throw new Exception("Error in getting Properties ....");
            }
         }
         else
         {
            throw new Exception("get null data ....");
         }

         userId = res.getProperty("CX_UID");
         meetingSubject = res.getProperty("CX_MSUBJECT",
               subject);
         imagePath = res.getProperty("CX_IMAGEPATH");
         // Here the host master id comes from the server, whereas signInMeeting builds it locally.
         hostMasterId = res.getProperty("HOSTMASTERID");
         userList = res.getProperty("USERLIST");
      }
      catch (Exception e)
      {
         return "CXC_ERROR_RETURN";
      }

      // userList is required here, unlike in signInMeeting.
      if (meetingId == null || uname == null || userId == null
              || meetingSubject == null || hostMasterId == null
              || userList == null || imagePath == null)
      {
         return "CXC_ERROR_RETURN";
      }
      if (screenName == null)
      {
         sessionId = new StringBuffer("pluto|").append(meetingId).append(
                 "|").append(uname).append("|").append(userId).append("|")
                 .toString();
      }
      else
      {
         sessionId = new StringBuffer("pluto|").append(meetingId).append("|")
                 .append(uname).append(":").append(screenName).append("|")
                 .append(userId).append("|").toString();
      }
      dataParser = initDataParser();

      return meetingId;
   }

   /**
    * This method is used to create meeting to be hosted by server on some other machine reffered by parameter tobox
    *
    * @param tobox
    *           machine to which this call is to be made It is a valid CX Path
    * @param sub
    *           subject of this meeting
    * @return meeting id of this meeting if success and an error string otherwise
    */
   @Override
   public String scheduleSignIn(String tobox, String sub)
   {
      // sub must be non-null, and userName and password must already be set, because a Properties
      // object rejects null values; a null leads to the generic NAK. An empty subject becomes "No
      // Subject".
      subject = sub;

      if (subject != null && subject.length() == 0)
      {
         subject = "No Subject";
      }

      CxnetParser req = null;

      try
      {
         // create blank package
         req = newRequestParser();
         // tobox replaces the current meeting id as the packet's To field, so the creation request
         // goes to that node.
         if (tobox != null)
         {
            req.setTo(tobox);
         }
      }
      catch (Exception e)
      {
         if (e.getMessage() == null)
         {
            return "NAKUnexpected error happened";
         }

         else
         {
            return "NAK" + e.getMessage();
         }
      }

      if (req == null)
      {
         return "NAKUnexpected error happened";
      }

      try
      {
         // Same creation action as signInMeeting, but with CX_HOSTINNUM "2", no CX_WEBACC, and no
         // crypto override.
         req.setActionID(401);

         Properties props0 = new Properties();
         props0.put("CX_UNAME", this.userName);
         props0.put("CX_PASSWD", this.password);
         req.setOptions(props0);

         String host = "2";
         Properties props1 = new Properties();
         props1.put("CX_UNAME", this.userName);
         props1.put("CX_MSUBJECT", this.subject);
         props1.put("CX_USER_ACL", this.userAccessList);
         props1.put("CX_GROUP_ACL", this.groupAccessList);
         props1.put("CX_HOSTINNUM", host);

         req.setData(props1);
      }
      catch (Exception e)
      {
         return "NAKUnexpected error happened";
      }

      CxnetParser back = req;

      // No timeout check and no loggedIn reset on this path; a missing reply gives
      // CXC_ERROR_NULLMSG.
      if (protocol.equals("HTTP"))
      {
         back = mainConnection.CXNETRead(req);
      }
      else if (protocol.equals("DIRECT") || protocol.equals("SOCKS"))
      {
         if (!mainConnection.CXNETWrite(req))
         {
            try
            {
               req.setActionID(1);
               req.setOptions(704);
            }
            catch (Exception e)
            {
            }
         }
         else
         {
            back = mainConnection.CXNETRead();
         }
      }

      try
      {
         if (back == null)
         {
            return "CXC_ERROR_NULLMSG";
         }

         if (back.getActionID() == 1)
         {
            if (back.getIntOptions() > 0)
            {
               return "NAK" + CXSError.getErrorString(back.getIntOptions());
            }
            return "CXC_ERROR_RETURN";
         }
      }
      catch (Exception e)
      {
         return "CXC_ERROR_RETURN";
      }

      // Clears the session fields before filling them from the reply.
      conferenceId = null;
      meetingId = null;
      uname = null;
      userId = null;
      meetingSubject = null;
      hostMasterId = null;
      imagePath = null;
      userList = null;

      try
      {
         conferenceId = back.getStgFrom();
         meetingId = back.getStgTo();
         uname = userName;

         Properties res = back.getPropData();
         userId = res.getProperty("CX_UID");
         meetingSubject = res.getProperty("CX_MSUBJECT", subject);
         imagePath = res.getProperty("CX_IMAGEPATH");
         pilotOption = res.getProperty("CX_PILOTOPTION");
         powerWord = res.getProperty("CX_PASSWD");

         // The server id is taken from the reply header unless it is locked.
         if (!serverIdLocked)
         {
            serverId = back.getServerID();
         }

         if (screenName == null)
         {
            hostMasterId = "pluto|" + meetingId + "|" + uname + "|" + userId + "|";
         }
         else
         {
            hostMasterId = "pluto|" + meetingId + "|" + uname + ":" + screenName + "|" + userId + "|";
         }

         // These fields must all be present, the same rule as in signInMeeting.
         if (conferenceId == null || meetingId == null || uname == null || userId == null || meetingSubject == null || hostMasterId == null || imagePath == null)
         {
            return "CXC_ERROR_RETURN";
         }


         if (screenName == null)
         {
            sessionId = "pluto|" + meetingId + "|" + uname + "|" + userId + "|";
         }
         else
         {
            sessionId = "pluto|" + meetingId + "|" + uname + ":" +  screenName + "|" + userId + "|";
         }

         dataParser = initDataParser();

         return meetingId;
      }

      catch (Exception e)
      {
         return "CXC_ERROR_RETURN";
      }

   }

   /**
    * This method is used to send video data to audience
    *
    * @param data
    *           is video data to be sent
    * @param offset
    *           from where is to considered
    * @param length
    *           of this data
    * @param to
    *           destination to which this video data is to be sent if this is null it is broadcasted
    * @param mid
    *           use the mid if to is null
    * @return true if success otherwise false
    */
   @Override
   public boolean sendVideoData(byte[] data, int offset, int length, String to, String mid)
   {
      CxnetParser req = null;

      // Returns false after logout or a server-down reply, without touching the connection.
      if (closed || serverDown)
      {
         return false;
      }

      boolean success;

      try
      {
         req = newRequestParser();
         // Video frame with action 413. Options are attached only when a target user or a meeting
         // id is given, and both can be sent together.
         req.setActionID(413);
         req.setData(data, offset, length);

         if (to != null || mid != null)
         {
            Properties props = new Properties();
            if (to != null)
            {
               props.put("CX_DSTID", to);
            }

            if (mid != null)
            {
               props.put("CX_MID", mid);
            }
            req.setOptions(props);
         }

         // HTTP uses the connection's dedicated video writer. setCommVideo must have succeeded,
         // because a null connection throws here and the method returns false.
         if (protocol == "HTTP")
         {
            success = videoConnection.CXNETWriteVideo(req);
         }
         else
         {
            success = videoConnection.CXNETWrite(req);
         }
      }
      catch (Exception e)
      {
         return false;
      }

      if (!success)
      {
         return false;
      }

      return true;
   }

   /**
    * This method is used to send talkback data to the audience
    *
    * @param data
    *           is video data to be sent
    * @param offset
    *           from where is to considered
    * @param length
    *           of this data
    * @return true if success otherwise false
    */
   public boolean sendTalkbackData(byte[] data, int offset, int length)
   {
      // Writes straight to the audio connection without a packet. A nonzero offset copies the
      // slice first: offset 4 and length 10 copy indices 4 to 13. With offset 0 the whole array is
      // passed along with length.
      if (closed || serverDown) {return false;}

      if (audioConnection != null) {return audioConnection.CXNETWriteTalkback((offset == 0) ? data : Arrays.copyOfRange(data, offset, offset + length), length);}

      else {return false;}
   }

   /**
    * This method is used to send audio data to audience
    *
    * @param audioBuf
    *           is audio data to be sent
    * @param offset
    *           offset of the data in audioBuf
    * @param length
    *           length of this data
    * @param uname
    *           destination to which this audio data is to be sent
    * @return true if success otherwise false
    */
   @Override
   public boolean sendAudioData(byte[] audioBuf, int offset, int length,
           String uname)
   {
      // Same pattern as sendVideoData with action 414 and an optional CX_DSTID on the audio
      // connection.
      CxnetParser req = null;

      if (closed || serverDown)
      {
         return false;
      }

      boolean success;

      try
      {
         req = newRequestParser();
         req.setActionID(414);
         req.setData(audioBuf, offset, length);

         if (uname != null)
         {
            Properties props = new Properties();
            props.put("CX_DSTID", uname);
            req.setOptions(props);
         }

         if (protocol == "HTTP")
         {
            success = audioConnection.CXNETWriteAudio(req);
         }
         else
         {
            success = audioConnection.CXNETWrite(req);
         }
      }
      catch (Exception e)
      {
         return false;
      }

      if (!success)
      {
         return false;
      }

      return true;
   }

   /**
    * <p>
    * This method is used to send binary data
    * </p>
    *
    * @param data
    *           is the binary data to be transferred
    * @param offset
    *           from where the data starts
    * @param length
    *           of this data
    * @param ruid
    *           id of the receiver if it is null it is a broadcast
    * @return true if success otherwise false
    */
   @Override
   public boolean sendBinData(byte[] data, int offset, int length, String ruid)
   {
      // Binary payload with action 410 on the main connection. HTTP uses CXNETWriteBin and the
      // socket transports use CXNETWrite; ruid adds CX_DSTID.
      CxnetParser req = null;

      if (closed || serverDown) {return false;}

      boolean success;

      try
      {
         req = newRequestParser();

         req.setActionID(410);
         req.setData(data, offset, length);

         if (ruid != null)
         {
            Properties props = new Properties();
            props.put("CX_DSTID", ruid);
            req.setOptions(props);
         }

         if (protocol == "HTTP")
         {
            success = mainConnection.CXNETWriteBin(req);
         }
         else
         {
            success = mainConnection.CXNETWrite(req);
         }
      }
      catch (Exception e)
      {
         LogUtils.println("send binary failed");
         return false;
      }

      if (!success)
      {
         return false;
      }

      return true;
   }

   /**
    * This method is used to send commands and also to get commands from BMO
    *
    * @param cmd
    *           is the command to be sent
    * @param uid
    *           id of the destination user, or null
    * @return Vector of command and data values It contains both commands from BMO and replies from CMSO
    */
   @Override
   public Vector<CXC_CommandItem> sendCmd(String cmd, String uid)
   {
      // The result always starts with an ACK or NAK item. Ordinary commands are only written here,
      // and their replies and server commands are collected by later "refresh_wait" calls.
      Vector<CXC_CommandItem> commands = null;

      // The frequent media polls are left out of the log.
      if (cmd != null && !cmd.equals("refresh_video") && !cmd.equals("refresh_audio"))
      {
        LogUtils.println("CMD -> " +cmd+", "+uid);
      }

      // After logout, after a server-down reply, or for a null command, a single NAK is returned
      // without any I/O.
      if (closed){return ackCommands("NAK");}

      if (serverDown) {return ackCommands("NAK");}

      if (cmd == null) {return ackCommands("NAK");}

      CxnetParser req = null;
      CxnetParser reply = null;

      try
      {
         // The wait command first hands over the items queued by signInPilot, then the one-time
         // pilot-option command, for example "pilot-option|pluto|m1|system|-1|1|", and only then
         // reads from the server.
         if (cmd.startsWith("refresh_wait"))
         {
            if (pendingCommands != null)
            {
               commands = pendingCommands;
               pendingCommands = null;
            }
            else if (pilotOption != null)
            {
               commands = ackCommands("pilot-option|pluto|" + meetingId + "|system|-1|1|");
               pilotOption = null;
            }
            else if (protocol.equals("HTTP"))
            {
               // HTTP waits on a multi-read with a blank request. Action 400 ends the multi-read
               // and gives a plain ACK, 257 gives a plain ACK, and anything else is converted; a
               // null reply closes the multi-read and returns NAK.
               req = newRequestParser();

               reply = mainConnection.CXNETMultiRead(req);
               if (reply != null)
               {
                  if (reply.getActionID() == 400)
                  {
                     mainConnection.CXNETMultiReadClose();
                     commands = ackCommands("ACK");
                  }
                  else if(reply.getActionID() == 257)
                  {
                     commands = ackCommands("ACK");
                  }
                  else
                  {
                     commands = parserToCommands(reply);
                  }
               }
               else
               {
                  mainConnection.CXNETMultiReadClose();
                  commands = ackCommands("NAK");
               }
            }
            else
            {
               // Socket transports block for the next packet. Replies with action 515 are parked
               // in pendingParser for searchUser's polling loop, and this caller only sees an ACK.
               reply = mainConnection.CXNETRead();
               if(reply != null)
               {
                  if(reply.getActionID() == 257)
                  {
                     commands = ackCommands("ACK");
                     LogUtils.println("=====1=====");
                  }
                  else if(reply.getActionID() == 515)
                  {
                     LogUtils.println("=====2=====");
                     pendingParser = reply;
                     commands = ackCommands("ACK");
                  }
                  else
                  {
                     commands = parserToCommands(reply);
                     LogUtils.println("=====3=====");
                  }
               }
               else
               {
                  LogUtils.println("=====4=====");
                  commands = ackCommands("NAK");
               }
            }
         }
         else if (cmd.startsWith("refresh_video"))
         {
            // Same polling pattern on the video connection, except that a null HTTP reply gives a
            // NAK with an error message.
            if (protocol.equals("HTTP"))
            {
               req = newRequestParser();

               reply = videoConnection.CXNETMultiRead(req);
               if (reply != null)
               {
                  if (reply.getActionID() == 400)
                  {
                     videoConnection.CXNETMultiReadClose();
                     commands = ackCommands("ACK");
                  }
                  else if(reply.getActionID() == 257)
                  {
                     commands = ackCommands("ACK");
                  }
                  else
                  {
                     commands = parserToCommands(reply);
                  }
               }
               else
               {
                  videoConnection.CXNETMultiReadClose();
                  commands = errorCommands("Error when closing connection");
               }
            }
            else
            {
               reply = videoConnection.CXNETRead();
               if(reply != null)
               {
                  if (reply.getActionID() == 257)
                  {
                     commands = ackCommands("ACK");
                  }
                  else
                  {
                     commands = parserToCommands(reply);
                  }
               }
               else {commands = ackCommands("NAK");}
            }
         }
         else if (cmd.startsWith("refresh_audio"))
         {
            // Same polling pattern on the audio connection.
            if (protocol.equals("HTTP"))
            {
               req = newRequestParser();

               reply = audioConnection.CXNETMultiRead(req);
               if (reply != null)
               {
                  if (reply.getActionID() == 400)
                  {
                     audioConnection.CXNETMultiReadClose();
                     commands = ackCommands("ACK");
                  }
                  else if(reply.getActionID() == 257)
                  {
                     commands = ackCommands("ACK");
                  }
                  else
                  {
                     commands = parserToCommands(reply);
                  }
               }
               else
               {
                  audioConnection.CXNETMultiReadClose();
                  commands = errorCommands("Error when closing connection");
               }
            }
            else
            {
               reply = audioConnection.CXNETRead();
               if(reply != null)
               {
                  if (reply.getActionID() == 257)
                  {
                     commands = ackCommands("ACK");
                  }
                  else
                  {
                     commands = parserToCommands(reply);
                  }
               }
               else {commands = ackCommands("NAK");}
            }
         }
         else if (cmd.startsWith("reload-meetinglist"))
         {
            // Action 409 with the user name as data; option 1 is added for ad-hoc sessions.
            req = newRequestParser();
            req.setActionID(409);
            req.setData(this.userName);
            if (adhoc)
            {
               req.setOptions(1);
            }

            if (protocol.equals("HTTP"))
            {
               // A null HTTP reply goes to parserToCommands, which returns NAK plus the text for
               // error 703.
               reply = mainConnection.CXNETRead(req);
               if (reply != null && reply.getActionID() == 257)
               {
                  commands = ackCommands("ACK");
               }
               else
               {
                  commands = parserToCommands(reply);
               }
            }
            else if (protocol.equals("DIRECT")
                    || protocol.equals("SOCKS"))
            {
               if (!mainConnection.CXNETWrite(req))
               {
                  commands = errorCommands(CXSError.getErrorString(704));
               }
               else
               {
                  reply = mainConnection.CXNETRead();
                  commands = parserToCommands(reply);
               }
            }
         }
         else if (cmd.startsWith("acl-append"))
         {
            // The command is split on '|': the second-to-last token becomes CX_USER_ACL and the
            // last becomes CX_NUM_OF_TEMP. For example, "acl-append|x|u1,u2|3" has 4 tokens,
            // giving "u1,u2" and "3".
            req = newRequestParser();
            req.setActionID(507);
            int count = 0;
            StringTokenizer st = new StringTokenizer(cmd, "|");
            String data = "";
            String temp = "0";
            int num = st.countTokens();

            // the last two fields are the access list and the number of temporary users
            while (st.hasMoreTokens())
            {
               String token = st.nextToken();
               if (count == num - 2)
               {
                  data = token;
               }
               if (count == num - 1)
               {
                  temp = token;
               }
               count++;
            }

            Properties props = new Properties();

            props.put("CX_USER_ACL", data);
            props.put("CX_NUM_OF_TEMP", temp);
            props.put("CX_UNAME", this.userName);
            req.setOptions(props);

            // Only the write happens here; the server's action-507 answer arrives through
            // refresh_wait, where parserToCommands turns it into an acl-append-ret command.
            synchronized (sendLock)
            {
               if (!mainConnection.CXNETWrite(req))
               {
                  commands = errorCommands(CXSError.getErrorString(704));
               }
               else
               {
                  commands = ackCommands("ACK");
               }
            }
         }
         else
         {
            // Any other command text is sent as data with action 411. network-test switches to
            // action 513 unless the server version starts with "2" or equals "3.0": "5.3.6" gives
            // 513, "2.3" gives 411.
            synchronized (sendLock)
            {
               req = newRequestParser();
               req.setActionID(411);
               if (cmd.startsWith("network-test") && !(serverVersion.startsWith("2") || serverVersion.equals("3.0")))
               {
                  req.setActionID(513);
               }
               if (uid != null) // send to a specific user
               {
                  Properties props = new Properties();
                  props.put("CX_DSTID", uid);
                  req.setOptions(props);
               }
               req.setData(cmd);

               // A failed write gives NAK plus the text for error 704; ACK only means the write
               // succeeded.
               if (!mainConnection.CXNETWrite(req))
               {
                  commands = errorCommands(CXSError.getErrorString(704));
               }
               else
               {
                  commands = ackCommands("ACK");
               }
            }
         }
      }
      catch (Exception e)
      {
         // Any exception becomes NAK plus its message; a null message leaves only the NAK item.
         commands = errorCommands(e.getMessage());

         LogUtils.println("sendcmd() error: " + e.getMessage());
      }

      return commands;
   }

   /**
    * This method is used to download software update to the client
    *
    * @return Vector of items each of which contains one byte for return type and the downloaded data
    */
   @Override
   public Vector<CXC_CommandItem> updateDownload()
   {
      CxnetParser req = null;

      try
      {
         // create blank package
         req = newRequestParser();
      }
      catch (Exception e)
      {
         if (e.getMessage() == null)
         {
            return errorCommands("Unexpected error happened");
         }
         else
         {
            return errorCommands(e.getMessage());
         }
      }

      if (req == null)
      {
         return errorCommands("Unexpected error happened");
      }

      try
      {
         req.setActionID(503);
         req.setData();

         Properties props = new Properties();
         props.put("os_name", osTag);
         props.put("os_name2", osName);
         props.put("os_arch", osArch);
         props.put("os_version", osVersion);
         props.put("jre_version", javaVersion);
         props.put("current_version", clientVersion);

         req.setOptions(props);
      }
      catch (Exception e)
      {
         return errorCommands("Unexpected error happened");
      }

      CxnetParser back = req;

      // Same send/receive pattern as the sign-in requests, including the error packet with option
      // 704 on a failed socket write.
      if (protocol.equals("HTTP"))
      {
         back = mainConnection.CXNETRead(req);
      }
      else if (protocol.equals("DIRECT")
              || protocol.equals("SOCKS"))
      {
         if (!mainConnection.CXNETWrite(req))
         {
            try
            {
               req.setActionID(1);
               req.setOptions(704);
            }
            catch (Exception e)
            {
            }
         }
         else
         {
            back = mainConnection.CXNETRead();
         }
      }

      try
      {
         if (back == null)
         {
            return errorCommands("CXC_ERROR_NULLMSG");
         }

         // A refusal gives NAK plus the error text, or a single NAK when no positive code is
         // present.
         if (back.getActionID() == 1)
         {
            if (back.getIntOptions() > 0)
            {
               return errorCommands(CXSError.getErrorString(back
                   .getIntOptions()));
            }
            return ackCommands("NAK");
         }
         else
         {
            return parserToCommands(back);
         }
      }
      catch (Exception e)
      {
         return errorCommands("CXC_ERROR_RETURN");
      }
   }

   /**
    * This method is used to get an image from the actual storage
    *
    * @param name
    *           name of the image file
    * @return image downloaded as a byte array
    */
   @Override
   public byte[] getImage(String name)
   {
      // Returns null after logout or server down, and also on any failure, such as a missing
      // reply.
      if (closed || serverDown) {return null;}

      byte[] bytes = null;

      // For example, imagePath "/img" and name "a.png" give "/img/a.png"; imagePath comes from
      // sign-in or initClient.
      String fullName = imagePath + "/" + name;

      try
      {
         CxnetParser req = null;
         // Only HTTP sends a request: action 502 with a fresh sequence number as options. Socket
         // transports send nothing and return the data of the next packet read from the main
         // connection.
         if (protocol.equals("HTTP"))
         {
            req = newRequestParser();

            req.setActionID(502);
            req.setOptions(nextSequence());
            req.setData(fullName);

            bytes = mainConnection.CXNETRead(req).getData();
         }
         else
         {
            bytes = mainConnection.CXNETRead().getData();
         }
      }

      catch (Exception e)
      {
         return null;
      }

      return bytes;
   }

   /**
    * This method is used to logout from the server
    *
    * @return true if success otherwise false
    */
   @Override
   public boolean logout()
   {
      // Logs out with option 0.
      return logout(0);
   }

   /*
    * This method is used to logout from the server, type is sent to the server as the logout option
    */
   @Override
   public boolean logout(int type)
   {
      // When the server is down, nothing is sent and the call counts as success.
      if (serverDown) {return true;}

      // Flags are set first so other threads' sends stop, and they stay set even if the steps
      // below throw.
      closed = true;

      loggedIn = false;

      try
      {
         CxnetParser req = newRequestParser();
         CxnetParser reqAudio = newRequestParser();
         CxnetParser reqVideo = newRequestParser();

         // Local sessions send action 407 with the user id on every connection; remote sessions
         // send 408. The logout type goes only into the main connection's request.
         if (local)
         {
            req.setActionID(407);
            req.setData(this.userId);

            LogUtils.println("++++ options = " + type);
            req.setOptions(type);

            reqAudio.setActionID(407);
            reqAudio.setData(this.userId);

            reqVideo.setActionID(407);
            reqVideo.setData(this.userId);
         }
         else
         {
            req.setActionID(408);
            req.setOptions(type);

            reqAudio.setActionID(408);
            reqVideo.setActionID(408);
         }

         // The timeout handling is switched on before the final writes; the results of the writes
         // are ignored.
         mainConnection.setTimeoutHandle(true);

         mainConnection.CXNETWrite(req);

         if (videoConnection != null)
         {
            videoConnection.setTimeoutHandle(true);
            videoConnection.CXNETWrite(reqVideo);
         }

         if (audioConnection != null)
         {
            audioConnection.setTimeoutHandle(true);
            audioConnection.CXNETWrite(reqAudio);
         }

         logoutMarker = null;
         // Session fields are wiped before the connections close, so getters return null
         // afterwards.
         clearSession();

         mainConnection.CXNETClose();

         if (videoConnection != null)
         {
            videoConnection.CXNETClose();
         }

         if (audioConnection != null)
         {
            audioConnection.CXNETClose();
         }

         // The media references are dropped, but mainConnection keeps its closed object until the
         // next setComm replaces it.
         videoConnection = null;
         audioConnection = null;
         LogUtils.println("=== logout return true");

         return true;
      }

      catch (Exception e)
      {
         LogUtils.println("=== logout return false");
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Shared static instance; it is null when no remote connection was created or the last one was
    * invalid.
    */
   public static Idea getIdea()
   {
      return idea;
   }

   @Override
   public String getSecurity()
   {
      return security;
   }

   @Override
   public String getUserAccessList()
   {
      return userAccessList;
   }

   @Override
   public String getGroupAccessList()
   {
      return groupAccessList;
   }

   @Override
   public String getId()
   {
      // Session id string built at sign-in or by initClient, in the
      // "pluto|mid|uname[:screen]|uid|" form.
      return sessionId;
   }

   @Override
   public String getHostMasterId()
   {
      return hostMasterId;
   }

   @Override
   public String getUserList()
   {
      return userList;
   }

   public String getCid()
   {
      return conferenceId;
   }

   public String getUid()
   {
      return userId;
   }

   @Override
   public String getMid()
   {
      return meetingId;
   }

   @Override
   public String getSubject()
   {
      return meetingSubject;
   }

   @Override
   public String getPowerWord()
   {
      return powerWord;
   }

   public Properties getAppMeetings()
   {
      return appMeetings;
   }

   /**
    * @return server version followed by the protocol, format: 2.0/3.0/4.0 - HTTP
    */
   @Override
   public String getServerVersion()
   {
      // Adds the transport name, for example "2.3 - DIRECT".
      if(protocol.equals("HTTP"))
      {
         return serverVersion + " - HTTP";
      }
      else if(protocol.equals("DIRECT"))
      {
         return serverVersion + " - DIRECT";
      }
      else if(protocol.equals("SOCKS"))
      {
         return serverVersion + " - SOCKS";
      }
      else
      {
         return serverVersion;
      }
   }

   public CXC_CommandItem getBinary()
   {
      return binary;
   }

   @Override
   public boolean hasIDEA()
   {
      return true;
   }

   @Override
   public boolean isVPStarter()
   {
      return vpStarter;
   }

   @Override
   public String initClient(Properties props)
   {
      // Starts from an empty session, which also wipes userName and password. The session values
      // then come from the given properties instead of a sign-in exchange.
      clearSession();
      // --- CW ---
      serverId = props.getProperty("CW_AID");
      conferenceId = props.getProperty("CW_SID");
      meetingId = props.getProperty("CX_MID");
      cxUrl = props.getProperty("CX_URL");
      // --- CX ---
      uname = props.getProperty("CX_UNAME");
      userId = props.getProperty("CX_UID");
      meetingSubject = props.getProperty("CX_MSUBJECT");
      hostMasterId = props.getProperty("CX_HOSTMASTERID");
      codeBase = props.getProperty("CX_CODEBASE");
      imagePath = props.getProperty("CX_IMAGEPATH");
      userList = props.getProperty("CX_USERLIST");

      vpStarter = true;

      try
      {
         // CX_JOINID 511 marks the starter; any other number gives false, and a missing or
         // non-numeric value makes parseInt throw, which also gives false.
         int joinId = Integer.parseInt(props.getProperty("CX_JOINID"));
         if (joinId == 511)
         {
            vpStarter = true;
         }
         else
         {
            vpStarter = false;
         }
      }
      catch (Exception e)
      {
         LogUtils.println("===== no CX_JOINID set....... ");

         vpStarter = false;
      }

      // The fixed version makes network-test commands use action 513.
      serverVersion = "5.3.6";

      // Every one of these keys must be present, otherwise nothing is opened.
      if (serverId == null || conferenceId == null || meetingId == null
              || cxUrl == null || uname == null || userId == null
              || meetingSubject == null || hostMasterId == null
              || codeBase == null || imagePath == null)
      {
         return "CXC_ERROR_PROPERTY";
      }

      // Any "https" in the URL switches to SSL before the media URLs are built.
      if (cxUrl.indexOf("https")>=0)
      {
         security = CXC_SECURITY_ID_SSL;
      }
      try
      {
         // The path is split at the first ';' past position 0. For "/Cruiser;k=v", filePath
         // becomes "/Cruiser" and ";k=v" is added after "Audio" and "Video".
         URL urlObj = new URL(cxUrl);
         host = urlObj.getHost();
         port = urlObj.getPort();
         String file = urlObj.getFile();
         // anything from ';' on is appended to the audio and video urls
         int idx = file.indexOf(';');
         if (idx > 0)
         {
            filePath = file.substring(0, idx);
            file = file.substring(idx);
         }
         else
         {
            filePath = file;
            file = null;
         }

         // A non-empty CX_AUDIOIP other than "null" replaces the host for audio; otherwise the
         // host from CX_URL is used. Video follows the same rule with CX_VIDEOIP.
         if (props.getProperty("CX_AUDIOIP") != null && !props.getProperty("CX_AUDIOIP").equalsIgnoreCase("null") && props.getProperty("CX_AUDIOIP").length() > 0)
         {
            if (file == null)
            {
               audioUrl = buildUrl(props.getProperty("CX_AUDIOIP"), port, 1, filePath, "Audio");
            }
            else
            {
               audioUrl = buildUrl(props.getProperty("CX_AUDIOIP"), port, 1, filePath, "Audio" + file);
            }
         }
         else
         {
            if (file == null)
            {
               audioUrl = buildUrl(host, port, 1, filePath, "Audio");
            }
            else
            {
               audioUrl = buildUrl(host, port, 1, filePath, "Audio" + file);
            }
         }
         if (props.getProperty("CX_VIDEOIP") != null && !props.getProperty("CX_VIDEOIP").equalsIgnoreCase("null") && props.getProperty("CX_VIDEOIP").length() > 0)
         {
            if (file == null)
            {
               videoUrl = buildUrl(props.getProperty("CX_VIDEOIP"), port, 2, filePath, "Video");
            }
            else
            {
               videoUrl = buildUrl(props.getProperty("CX_VIDEOIP"), port, 2, filePath, "Video" + file);
            }
         }
         else
         {
            if (file == null)
            {
               videoUrl = buildUrl(host, port, 2, filePath, "Video");
            }
            else
            {
               videoUrl = buildUrl(host, port, 2, filePath, "Video" + file);
            }
         }

         LogUtils.println("---- Audio url = " + audioUrl);
         LogUtils.println("---- Video url = " + videoUrl);
      }
      catch (Exception e)
      {
         return "CXC_ERROR_CXURL";
      }

      // Opens the main connection from CX_URL with no credentials; any nonzero code is reported as
      // CXC_ERROR_CXURL.
      int errorCode = setComm(cxUrl, null, null);

      if (errorCode != 0)
      {
         return "CXC_ERROR_CXURL";
      }

      // Unlike the sign-in methods, no screen name is put into this session id.
      sessionId = new StringBuffer("pluto|").append(meetingId).append("|").
              append(uname).append("|").append(userId).append("|").toString();
      dataParser = initDataParser();

      return meetingId;
   }

   @Override
   public void setClientVersion(String version)
   {
      clientVersion = version;
   }

   /**
    * Wipes the session and the user credentials; serverId, the flags and the connections are left
    * untouched.
    */
   private void clearSession()
   {
      sessionToken = null;
      conferenceId = null;
      meetingId = null;
      cxUrl = null;
      uname = null;
      userId = null;
      meetingSubject = null;
      hostMasterId = null;
      codeBase = null;
      imagePath = null;
      userList = null;
      subject = null;
      userName = null;
      password = null;
      sessionId = null;
   }

   /**
    * Synchronized so concurrent callers get distinct numbers. The first call returns 1, and the
    * value wraps back to 1 after Integer.MAX_VALUE, so results stay in 1..MAX_VALUE.
    */
   private synchronized int nextSequence()
   {
      if(sequence >= Integer.MAX_VALUE)
      {
         sequence = 1;
      }
      else
      {
         sequence++;
      }
      return sequence;
   }

   /**
    * Blank request template that every send starts from: name 65, version 3 (or 1 when
    * serverIdLocked), the application service id, server id or "**", crypto id from security,
    * action 100, direction 0, and empty options and data. Because From and To come from
    * conferenceId and meetingId, callers clear or set those fields before calling.
    */
   private CxnetParser newRequestParser() throws Exception
   {
      try
      {
         // create blank package
         CxnetParser req = new CxnetParser();

         req.setName(65);

         if (serverIdLocked)
         {
            req.setVersion(1);
         }
         else
         {
            req.setVersion(3);
         }

         req.setServiceID(appServiceId);

         if (serverId == null)
         {
            req.setServerID("**");
         }
         else
         {
            req.setServerID(serverId);
         }
         if (security.equals(CXC_SECURITY_ID_IDEA))
         {
            req.setCryptoID(0x01);
         }
         else if (security.equals(CXC_SECURITY_ID_SSL))
         {
            req.setCryptoID(0x02);
         }
         else
         {
            req.setCryptoID(0);
         }


         req.setActionID(100);
         req.setDir(0x00);

         // from
         if (conferenceId == null)
         {
            req.setFrom();
         }
         else
         {
            req.setFrom(conferenceId);
         }

         // to
         if (meetingId != null && meetingId.length() != 0)
         {
            req.setTo(meetingId);
         }
         else
         {
            req.setTo();
         }

         // opt
         req.setOptions();

         // data
         req.setData();

         return req;
      }

      catch (Exception e)
      {
         throw e;
      }
   }


   /**
    * Reply vector for failures: a NAK item, then the message as a second item when one is given;
    * both items have type 1.
    */
   private Vector<CXC_CommandItem> errorCommands(String str)
   {
      Vector<CXC_CommandItem> commands = new Vector<CXC_CommandItem>();
      commands.addElement(new CXC_CommandItem("NAK".getBytes(), 0, 3, 1));
      if (str != null)
      {
         commands.addElement(new CXC_CommandItem(str.getBytes(), 0,
                 str.getBytes().length, 1));
      }

      return commands;
   }

   /**
    * "ACK" or "NAK" gives a single item. Any other text gives ACK followed by that text: for
    * example "pilot-option|..." gives [ACK, "pilot-option|..."].
    */
   private Vector<CXC_CommandItem> ackCommands(String st)
   {
      Vector<CXC_CommandItem> commands = new Vector<CXC_CommandItem>();

      if (st.equals("ACK") || st.equals("NAK"))
      {
         commands.addElement(new CXC_CommandItem(st.getBytes(), 0, 3, 1));
      }
      else
      {
         commands.addElement(new CXC_CommandItem("ACK".getBytes(), 0, 3, 1));
         commands.addElement(new CXC_CommandItem(st.getBytes(), 0, st.length(), 1));
      }

      return commands;
   }

   /**
    * Converts a reply packet into command items. Index 0 is the ACK/NAK marker, and the item type
    * tells the kind of payload: 1 text, 2 binary, 3 video, 4 audio. A null packet gives NAK plus
    * the text for error 703.
    */
   private Vector<CXC_CommandItem> parserToCommands(CxnetParser parser)
   {
      CXC_CommandItem item;
      Vector<CXC_CommandItem> commands = null;
      int type = 0;
      int len = 0;
      int offset = 0;
      int actionID;
      byte[] lenb = new byte[4];

      if (parser == null)
      {
         return errorCommands(CXSError.getErrorString(703));
      }

      commands = new Vector<CXC_CommandItem>();
      try
      {
         actionID = parser.getActionID();

         // Video frame (413) as item type 3; audio (414) below as type 4.
         if (actionID == 413)
         {
            commands.addElement(new CXC_CommandItem((new String("ACK")).getBytes(), 0, 3, 1));

            byte[] data = parser.getData();

            commands.addElement(new CXC_CommandItem(data, 0, data.length, 3));
         }
         else if (actionID == 414)
         {
            commands.addElement(new CXC_CommandItem((new String("ACK")).getBytes(), 0, 3, 1));

            byte[] data = parser.getData();

            commands.addElement(new CXC_CommandItem(data, 0, data.length, 4));
         }
         else if (actionID == 410
                 || actionID == 503
                 || actionID == 2003
                 || actionID == 506)
         {

            commands.addElement(new CXC_CommandItem((new String("ACK")).getBytes(), 0, 3, 1));

            byte[] data = parser.getData();

            commands.addElement(new CXC_CommandItem(data, 0, data.length, 2));
         }
         else if (actionID == 501)
         {
            commands.addElement(new CXC_CommandItem((new String("ACK")).getBytes(), 0, 3, 1));

            // Packed payload of entries, each a type byte (0 gives item type 1, 1 gives type 2), a
            // 4-byte length decoded by CXSUtil.byte2int, then the data. For an entry of length 3
            // at position 0, data starts at offset 5 and the next entry at 8. Zero-length entries
            // are skipped, while an unknown type or a short header throws.
            byte[] bytes = parser.getData();
            int pos = 0;

            // each entry: one type byte, four length bytes, then the data
            while (pos < bytes.length)
            {
               type = bytes[pos];

               if (type == 0x01)
               {
                  type = 2;
               }
               else if (type == 0x00)
               {
                  type = 1;
               }
               else
               {
                  throw new Exception("Unknown type");
               }

               offset = pos + 1;

               System.arraycopy(bytes, offset, lenb, 0, 4);
               len = CXSUtil.byte2int(lenb);

               offset += 4;

               if (len > 0)
               {
                  item = new CXC_CommandItem(bytes, offset, len, type);
                  commands.addElement(item);
               }

               pos = offset + len;
            }

         }
         else if (actionID == 310)
         {
            // 50 is the exact length of the message text. The server-down flag set here blocks
            // later sends until setComm runs again.
            commands.addElement(new CXC_CommandItem(
                    (new String("NAK")).getBytes(), 0, 3, 1));
            commands.addElement(new CXC_CommandItem(
                    "Server is temporarily down. Please try again later".getBytes(), 0, 50,
                    1));
            serverDown = true;
         }
         else if (actionID == 1)
         {
            commands.addElement(new CXC_CommandItem(
                    (new String("NAK")).getBytes(), 0, 3, 1));

            // The error text is added only for a positive code, so a refusal may produce a lone
            // NAK.
            if (parser.getIntOptions() > 0)
            {
               String st = CXSError.getErrorString(parser.getIntOptions());
               commands.addElement(new CXC_CommandItem(st.getBytes(), 0, st.length(), 1));
            }
         }
         else if (actionID == 507)
         {
            commands.addElement(new CXC_CommandItem(
                    (new String("ACK")).getBytes(), 0, 3, 1));

            // Reply to acl-append: the options text, when present, is wrapped as
            // "acl-append-ret|pluto|<mid>|system|-1|<options>|".
            if (parser.getOl() > 0)
            {
               String st = "acl-append-ret|pluto|" + meetingId
                       + "|system|-1|" + parser.getStgOptions()
                       + "|";
               commands.addElement(new CXC_CommandItem(st.getBytes(), 0, st.length(), 1));
            }
         }
         else if (actionID == 436 || actionID == 437 || actionID == 438)
         {
            commands.addElement(new CXC_CommandItem(
                    (new String("ACK")).getBytes(), 0, 3, 1));
            String st = null;

            // Each of the three actions is rewritten as one text command built from the reply's
            // to, options and data fields.
            if (actionID == 436)
            {
               st = "chatmid|system(-1)|" + parser.getStgTo() + "|" + parser.getStgOptions() + "|" + parser.getStgData() + "|";
            }
            else if (actionID == 437)
            {
               st = "binmid|system(-1)|" + parser.getStgTo() + "|" + parser.getStgData() + "|";
            }
            else if (actionID == 438)
            {
               st = "videomid|system(-1)|" + parser.getStgTo() + "|" + parser.getStgOptions() + "|" + parser.getStgData() + "|";
            }
            commands.addElement(new CXC_CommandItem(st.getBytes(), 0, st.length(), 1));
         }
         else
         {
            commands.addElement(new CXC_CommandItem(
                    (new String("ACK")).getBytes(), 0, 3, 1));

            // Any other action gives ACK, plus the data as text when the data block is not empty.
            if (parser.getDl() != 0)
            {
               byte[] data = parser.getData();
               commands.addElement(new CXC_CommandItem(data, 0, data.length, 1));
            }
         }
      }
      catch (Exception e)
      {
         // A failure partway through appends NAK after the items already collected, so the vector
         // can start with ACK and end with NAK.
         commands.addElement(new CXC_CommandItem((new String("NAK")).getBytes(), 0, 3, 1));
      }

      return commands;
   }

   /**
    * Builds an action-299 template from the current session and registers it on the main
    * connection with setCxnetGetData; any failure returns null.
    */
   private CxnetParser initDataParser()
   {
      new CxnetParser();
      CxnetParser req = null;
      try
      {
         req = newRequestParser();
         req.setActionID(299);

         mainConnection.setCxnetGetData(req);
         return req;
      }

      catch (Exception e)
      {
          return null;
      }
   }

   /**
    * Same as initDataParser, registered on the video connection.
    */
   private CxnetParser initVideoParser()
   {
      new CxnetParser();
      CxnetParser req = null;
      try
      {
         req = newRequestParser();
         req.setActionID(299);

         videoConnection.setCxnetGetData(req);
         return req;
      }

      catch (Exception e)
      {
          return null;
      }
   }

   /**
    * Same as initDataParser, registered on the audio connection.
    */
   private CxnetParser initAudioParser()
   {
      new CxnetParser();
      CxnetParser req = null;
      try
      {
         req = newRequestParser();
         req.setActionID(299);

         audioConnection.setCxnetGetData(req);
         return req;
      }

      catch (Exception e)
      {
          return null;
      }
   }

   @Override
   public void setClientAppName(String name)
   {
      // Local sessions always use 121. Names are matched case-insensitively, and any other name
      // falls back to 121.
      if(local)
      {
         appServiceId = 121;
      }
      else if(name.equalsIgnoreCase("spacecruiser"))
      {
         appServiceId = 121;
      }
      else if(name.equalsIgnoreCase("siliconview"))
      {
         appServiceId = 110;
      }
      else if(name.equalsIgnoreCase("gdsview"))
      {
         appServiceId = 111;
      }
      else if(name.equalsIgnoreCase("dwgview"))
      {
         appServiceId = 112;
      }
      else
      {
         appServiceId = 121;
      }
   }

   /**
    * Sends the address book text with action 516 on the main connection and returns only whether
    * the write succeeded; no reply is read here.
    */
   @Override
   public boolean uploadAddressBook(String str)
   {
      if(closed || serverDown || str == null)
      {
         LogUtils.println("UAB: logout already or parameter is null");

         return false;
      }

      CxnetParser sendPackage = null;

      try
      {
         // create blank package
         sendPackage = newRequestParser();
      }
      catch (Exception e)
      {
         LogUtils.println("UAB: Failed to build blank package ...");
         return false;
      }

      try
      {
         sendPackage.setActionID(516);

         Properties props0 = new Properties();
         props0.put("CX_UNAME", this.userName);
         props0.put("CX_CONTENT", str);
         sendPackage.setData(props0);

         if(mainConnection.CXNETWrite(sendPackage))
         {
            return true;
         }
         else
         {
            LogUtils.println("UAB: Failed to upload address book ...");
            return false;
         }
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Sends the search properties with action 515. It returns ACK with the reply data text, or NAK
    * with an error string.
    */
   @Override
   public Properties searchUser(Properties pro)
   {
      Properties result = null;

      if(closed || serverDown || pro == null)
      {
         LogUtils.println("Query: logout already or parameter is null");
         result = new Properties();
         result.put("NAK", "CXC_ERROR_NULLMSG");
         return result;
      }

      CxnetParser sendPackage = null;
      CxnetParser receivePackage = null;

      try
      {
         // create blank package
         sendPackage = newRequestParser();
      }
      catch (Exception e)
      {
         LogUtils.println("Query: Failed to build blank package ..." + e);
         result = new Properties();
         result.put("NAK", "Unexpected error happened");
         return result;
      }

      try
      {
         sendPackage.setActionID(515);
         sendPackage.setData(pro);
      }
      catch (Exception e)
      {
         LogUtils.println("Query: Failed to set package ..." + e);
         result = new Properties();
         result.put("NAK", "Unexpected error happened");
         return result;
      }

      receivePackage = sendPackage;

      if (protocol.equals("HTTP"))
      {
         receivePackage = mainConnection.CXNETRead(sendPackage);
      }
      else if (protocol.equals("DIRECT")
              || protocol.equals("SOCKS"))
      {
         // On socket transports the reply is read by another thread running
         // sendCmd("refresh_wait"), which parks action-515 packets in pendingParser. This loop
         // checks five times at 500 ms intervals, about 2.5 seconds, before giving up.
         if(mainConnection.CXNETWrite(sendPackage))
         {
            // the reply arrives through the refresh_wait reader
            receivePackage = null;
            int sleep = 0;
            while (sleep < 5)
            {
               try
               {
                  Thread.sleep(500);
               }
               catch (Exception e)
               {}

               // The field is copied once into a local so the same packet is both tested and
               // taken, and then cleared so it is used only once.
               CxnetParser pending = pendingParser;
               if (pending != null)
               {
                  pendingParser = null;
                  receivePackage = pending;
                  break;
               }

               sleep ++;
            }
         }
         else
         {
            try
            {
               sendPackage.setActionID(1);
               sendPackage.setOptions(704);
            }
            catch (Exception e)
            {}
         }
      }

      if(receivePackage == null)
      {
         LogUtils.println("Query: return parser is null");
         result = new Properties();
         result.put("NAK", "CXC_ERROR_NULLMSG");
         return result;
      }

      try
      {
         if(receivePackage.getActionID() == 1)
         {
            LogUtils.println("Query: actionID is set to ERROR");

            // A refusal without a positive code leaves result null, which ends in CXC_ERROR_RETURN
            // below.
            if (receivePackage.getIntOptions() > 0)
            {
               result = new Properties();
               result.put("NAK", CXSError.getErrorString(receivePackage.getIntOptions()));
            }
         }
         else
         {
            result = new Properties();
            try
            {
               result.put("ACK", receivePackage.getStgData());
            }
            catch (Exception e)
            {
               LogUtils.println("Query: error in extracting data " + e);
            }
         }
      }
      catch (Exception e)
      {
         LogUtils.println("Query: error in extracting pkg " + e);
      }

      if(result == null)
      {
         result = new Properties();
         result.put("NAK", "CXC_ERROR_RETURN");
      }

      return result;
   }


   /**
    * Sends the IM login (action 519) and returns the reply as Properties. On success these are the
    * server's properties, and the media URLs are updated from them. On failure NAK is set,
    * ERROR_CODE may be set, and for error 533 the target data center is returned.
    */
   public Properties loginIm(String pro, String psd, int mode, String devId, String devMac, String devCamId)
   {
      Properties result = new Properties();

      // checking for the NULL arguments handle that
      if(pro == null || psd == null)
      {
         result.put("NAK", "CXC_ERROR_PROPERTY");
         return result;
      }

      userName = pro;
      password = psd;

      CxnetParser back = null;


      // create blank package
      CxnetParser req = null;

      // If the template cannot be built, req stays null, and the next call throws into the catch
      // that returns "Unexpected error occurs".
      try
      {
         req = newRequestParser();
      }
      catch (Exception e)
      {
         req = null;
      }

      try
      {
         req.setActionID(519);

         Properties props1 = new Properties();

         props1.put("CX_UNAME", this.userName);
         props1.put("mode", "0");

         // A device id wins. Otherwise MAC and camera id are sent only when both are non-empty.
         if ((devId != null) && (devId.length() > 0))
         {
            props1.put("dev-id", devId);
         }

         else if ((devMac != null) && (devMac.length() > 0))
         {
            if ((devCamId != null) && (devCamId.length() > 0))
            {
               props1.put("dev-mac", devMac);
               props1.put("devcam-id", devCamId);
            }
         }

         req.setData(props1);

         Properties props2 = new Properties();
         props2.put("CX_UNAME", this.userName);
         props2.put("CX_PASSWD", this.password);
         props2.put("os_name2", osName);
         props2.put("os_arch", osArch);
         props2.put("os_version", osVersion);
         props2.put("current_version", clientVersion);
         // The partner id comes from SdkConfig and is sent with the credentials and environment.
         props2.put("partner-id", SdkConfig.getPartnerId());

         req.setOptions(props2);
      }
      catch (Exception e)
      {
         result.put("NAK", "Unexpected error occurs");
         return result;
      }

      back = req;

      // A null HTTP reply makes getActionID below throw, which also ends in the generic NAK.
      if (protocol.equals("HTTP"))
      {
         back = mainConnection.CXNETRead(req);
      }

      else if (protocol.equals("DIRECT") || protocol.equals("SOCKS"))
      {
         if (!mainConnection.CXNETWrite(req))
         {
            try
            {
               req.setActionID(1);
               req.setOptions(704);
            }
            catch (InvalidContentException e)
            {
            }
         }

         else
         {
            back = mainConnection.CXNETRead();
         }

         // An empty socket read is replaced by an error packet with code 704, so it goes through
         // the normal error path.
         if (back == null)
         {
            back = new CxnetParser();
            try
            {
               back.setActionID(1);
               back.setOptions(704);
            }
            catch (InvalidContentException e)
            {
            }
         }

      }

      try
      {
         if (back.getActionID() == 1)
         {
            int errorCode = back.getIntOptions();
            LogUtils.println(" actionID is set to ERROR errorId = " + errorCode);
            // Stored as an Integer, so callers must read it with get; Properties.getProperty
            // returns null for values that are not strings.
            result.put("ERROR_CODE", errorCode);

            if (errorCode > 0)
            {
               String errorMsg = CXSError.getErrorString(errorCode);
               if (errorCode == 543)
               {
                  // This error's text is a format string that takes the user name.
                  result.put("NAK", String.format(errorMsg, userName));
               }
               else if (errorCode == 533)
               {
                  // the server names another data center as host=..&port=..&sslPort=..
                  String data = back.getPropData().toString();
                  // For example, data "{host=h&port=1&sslPort=2}" loses its braces, splits on '&'
                  // into three pairs, and each pair splits on '=', giving host=h, port=1,
                  // sslPort=2 next to the SWITCH_DATACENTER marker.
                  if (data.contains("host") && data.contains("port") && data.contains("sslPort"))
                  {
                     data = data.replace("{", "");
                     data = data.replace("}", "");
                     StringTokenizer st = new StringTokenizer(data, "&");

                     String hostStr = st.nextToken();
                     String portStr = st.nextToken();
                     String sslPortStr = st.nextToken();

                     result.put("SWITCH_DATACENTER", "");

                     StringTokenizer st1 = new StringTokenizer(hostStr, "=");
                     result.put(st1.nextToken(), st1.nextToken());

                     StringTokenizer st2 = new StringTokenizer(portStr, "=");
                     result.put(st2.nextToken(), st2.nextToken());

                     StringTokenizer st3 = new StringTokenizer(sslPortStr, "=");
                     result.put(st3.nextToken(), st3.nextToken());
                  }
                  else
                  {
                     result.put("NAK", errorMsg);
                  }
               }
               else
               {
                  result.put("NAK", errorMsg);
               }
            }
            else
            {
               result.put("NAK", "CXC_ERROR_RETURN");
            }
         }

         else if (back.getActionID() == 519)
         {
            // The session and meeting come from the reply header and are used by later packets.
            this.conferenceId = back.getStgFrom();
            this.meetingId = back.getStgTo();

            try
            {
               result = back.getPropData();
            }
            catch (Exception ex)
            {
               result = new Properties();
               result.put("NAK", "Unexpected error occurs");
               return result;
            }

            LogUtils.println(result.toString());

            String data;

            // directly store the video server, audio server
            String rtmp_video_host = result.getProperty("video-channel-host");
            String rtmp_video_aes = result.getProperty("video-channel-port-aes");
            String rtmp_video_port = result.getProperty("video-channel-port-tls");

            // When all three channel keys are present, they are turned into one "socket" line for
            // setMediaHost: host "v" with ports 7000 and 7001 gives "socket,v,7000,7001,,\n".
            // StringTokenizer skips the empty fields, so the fourth field is read as the SSL port.
            if (rtmp_video_host != null && rtmp_video_host.isEmpty() == false
                  && rtmp_video_aes != null && rtmp_video_aes.isEmpty() == false
                  && rtmp_video_port != null && rtmp_video_port.isEmpty() == false)
            {
               data = "socket," + rtmp_video_host + "," + rtmp_video_aes + "," + rtmp_video_port + ","  + ",\n";
               setMediaHost(data, false);
            }
            else
            {
               // Otherwise the raw video-hostname (or video-host) text is handed over.
               // setMediaHost expects it to hold comma-separated lines and ignores lines with
               // fewer than three fields.
               String video_hn = result.getProperty("video-hostname");
               if (video_hn == null || video_hn.isEmpty()) {video_hn = result.getProperty("video-host");}
               if (video_hn != null && video_hn.isEmpty() == false)
               {
                  setMediaHost(video_hn, false);
               }
            }

            String rtmp_audio_host = result.getProperty("audio-channel-host");
            String rtmp_audio_aes = result.getProperty("audio-channel-port-aes");
            String rtmp_audio_port = result.getProperty("audio-channel-port-tls");
            if (rtmp_audio_host != null && rtmp_audio_host.isEmpty() == false
                  && rtmp_audio_aes != null && rtmp_audio_aes.isEmpty() == false
                  && rtmp_audio_port != null && rtmp_audio_port.isEmpty() == false)
            {
               data = "socket," + rtmp_audio_host + "," + rtmp_audio_aes + "," + rtmp_audio_port + "," + ",\n";
               setMediaHost(data, true);
            }
            else
            {
               String audio_hn = result.getProperty("audio-hostname");
               if (audio_hn == null || audio_hn.isEmpty()) {audio_hn = result.getProperty("audio-host");}
               if (audio_hn != null && audio_hn.isEmpty() == false)
               {
                  setMediaHost(audio_hn, true);
               }
            }
         }
         else if (back.getActionID() == 411)
         {
            // Action 411 carries a message instead of a login: the ids and server version are
            // kept, and the message text is returned as the NAK value.
            this.conferenceId = back.getStgFrom();
            this.meetingId = back.getStgTo();
            try
            {
               this.serverVersion = back.getPropOptions().getProperty("CX_SERVER_VERSION", "2.3");
            }
            catch (Exception ve)
            {
               this.serverVersion = "2.3";
            }
            result.put("NAK", back.getStgData());
         }

         // Replies with any other action return the empty Properties created at the start.
         return result;
      }
      catch (Exception e)
      {
         result.put("NAK", "Unexpected error occurs");
         return result;
      }

   }

   /**
    * Sets audioUrl or videoUrl from lines "type,host,port[,sslPort[,aesPort]]", taking the first
    * line whose type is "http" under HTTP or "socket" otherwise. Empty input changes nothing; a
    * non-numeric port throws to the caller.
    */
   private void setMediaHost(String str, boolean isAudio)
   {
      int vapId = 0;
      boolean isHttp = protocol.equals("HTTP");
      boolean isSsl = security.equals(CXC_SECURITY_ID_SSL);
      String via = isHttp ? "http" : "socket";
      // Local host and port shadow the fields; the fallback branch below reads the fields through
      // this.
      String host = null;
      boolean isSet = false;
      int port = -1;
      int sslPort = -1;

      if (str != null && str.length() > 0)
      {
         // lines of the form type,host,port[,sslPort[,aesPort]]
         StringTokenizer st = new StringTokenizer(str, "\n");

         while (st.hasMoreTokens())
         {
            String stg = st.nextToken();
            StringTokenizer ns = new StringTokenizer(stg, ",");
            int num = ns.countTokens();
            if (num < 3)
            {
               continue;
            }

            String socketType = ns.nextToken();
            if (!socketType.equals(via))
            {
               continue;
            }

            host = ns.nextToken();
            port = Integer.parseInt(ns.nextToken());
            sslPort = -1;
            if (ns.hasMoreTokens())
            {
               sslPort =  Integer.parseInt(ns.nextToken());
            }
            if (ns.hasMoreTokens())
            {
               if (isAudio)
               {
                  audioAesPort = audioAes && !isHttp ?  Integer.parseInt(ns.nextToken()) : -1;
               }
               else
               {
                  videoAesPort = videoAes && !isHttp ?  Integer.parseInt(ns.nextToken()) : -1;
               }
            }

            isSet = true;
            break;
         }

         if (isSet)
         {
            if (!isHttp && isSsl)
            {
               // Socket over SSL uses the line's SSL port, or 5101 when the line has none.
               port = sslPort != -1 ? sslPort : 5101;
            }

            if (isAudio)
            {
               // vapId 0 keeps the port exactly as listed, with no audio or video offset added.
               audioUrl = buildUrl(host, port, vapId, filePath, "Audio");
            }
            else
            {
               videoUrl = buildUrl(host, port, vapId, filePath, "Video");
            }
         }
         else
         {
            // With no matching line, the main host is used: the main port for HTTP, or 5101 (SSL)
            // or 4101 for sockets, plus the usual offset. For example, DIRECT audio without SSL
            // gives port 4102.
            if (isAudio)
            {
               port = isHttp ? this.port : (isSsl ? 5101 : 4101);
               audioUrl = buildUrl(this.host, port, 1, this.filePath, "Audio");
            }
            else
            {
               port = isHttp ? this.port : (isSsl ? 5101 : 4101);
               videoUrl = buildUrl(this.host, port, 2, this.filePath, "Video");
            }
         }
      }

      return;
   }


   /**
    * The video connection is closed only for HTTP; otherwise it is just dropped, and
    * hasVideoConnection reports false afterwards.
    */
   public void stopVideoConnection(boolean isHttp)
   {
      try
      {
         if (videoConnection != null && isHttp)
         {
            videoConnection.CXNETClose();
         }

         videoConnection = null;
      }
      catch (Exception e)
      {}
   }


   /**
    * Same as stopVideoConnection, for the audio connection.
    */
   public void stopAudioConnection(boolean isHttp)
   {
      try
      {
         if (audioConnection != null && isHttp)
         {
            audioConnection.CXNETClose();
         }

         audioConnection = null;
      }
      catch (Exception e)
      {}
   }

   public boolean hasVideoConnection()
   {
      return videoConnection != null;
   }

   public boolean hasAudioConnection()
   {
      return audioConnection != null;
   }

   /**
    * Only DIRECT sends keep-alives: action 526 goes to the main (1), audio (2) or video (3)
    * connection. Other types, or a missing connection, send nothing, and write failures are only
    * logged.
    */
   public void sendKeepSocketAlive(int socketType)
   {
      if (closed || serverDown) {return;}

      if (protocol.equals("DIRECT"))
      {
         try
         {
            CxnetParser req = newRequestParser();
            req.setActionID(526);

            if (socketType == 1 && mainConnection != null)
            {
               synchronized(sendLock)
               {
                  mainConnection.CXNETWrite(req);
               }
            }
            else if (socketType == 2 && audioConnection != null)
            {
               audioConnection.CXNETWrite(req);
            }
            else if (socketType == 3 && videoConnection != null)
            {
               videoConnection.CXNETWrite(req);
            }
         }
         catch (Exception ex)
         {
            LogUtils.println("----- socket keep alive thread: connection lost!!!!  socket type: " + socketType);
         }
      }

      return;
   }

   public boolean sendGifBuf(byte[] buf, String uid)
   {
      return true;
   }

   public boolean addUser(String hmstr)
   {
      return true;
   }

}
