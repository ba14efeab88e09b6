package com.sysalor.cxs.net;

import java.util.Properties;
import java.util.Vector;

/**
 * Client API of a connection to a CX server.
 */
public interface ICXC_Connection
{
   public int setComm(String url, String connUser, String connPassword);

   public void setRecording(boolean on);

   public boolean setSecurity(String str);

   public boolean setProxyAuthentication(String user, String pass);

   public void setUserAccessList(String str);

   public void setScreenName(String name);

   public void setTimeoutHandle(boolean timeout);

   public void setGroupAccessList(String str);

   public void setWebStart(boolean ws);

   public void setVideoIP(String vip);

   public void setAudioIP(String aip);

   public void setUserName(String un);

   public void setPassword(String pwd);

   public void setServerId(String si);

   public void setClientId(String ci);

   public void setPilotOpt(String po);

   public void setMeetingId(String mi);

   public void setVirtual(boolean v);

   public Properties preSignIn(String un, String pass, boolean adhoc);

   public String signIn(String un, String pass, String sub, boolean adhoc);

   public String updateSignIn(String un, String pass, String sub, boolean adhoc);

   public String scheduleSignIn(String tobox, String sub);

   public boolean sendVideoData(byte[] data, int offset, int length, String to, String mid);

   public boolean sendAudioData(byte[] audioBuf, int offset, int length, String uname);

   public boolean sendBinData(byte[] data, int offset, int length, String ruid);

   public Vector<CXC_CommandItem> sendCmd(String cmd, String uid);

   public Vector<CXC_CommandItem> updateDownload();

   public byte[] getImage(String name);

   public boolean logout();

   public boolean logout(int type);

   public String getSecurity();

   public String getUserAccessList();

   public String getGroupAccessList();

   public String getId();

   public String getHostMasterId();

   public String getUserList();

   public String getMid();

   public String getSubject();

   public String getPowerWord();

   public String getServerVersion();

   public boolean hasIDEA();

   public boolean isVPStarter();

   public String initClient(Properties props);

   public void setClientVersion(String version);

   public void setClientAppName(String name);

   public boolean uploadAddressBook(String str);

   public Properties searchUser(Properties pro);
}
