/*
 * Opens a plain TCP or TLS client socket to a host and port and returns it from execute, which
 * overrides TimeoutHandler; main shows the intended call path through start with a 5000 timeout.
 * Plain sockets connect by host name when one was given and by the stored InetAddress otherwise.
 * TLS sockets get a fresh TLS context on each call and never use the stored InetAddress.
 */
package com.sysalor.cxs.client;

import com.sysalor.cxs.util.SslTrustManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TimedSocket extends TimeoutHandler {
    private String host;

    private int port;

    private boolean secure = false;

    private InetAddress address;

    /**
     * Only this constructor can set secure to true; the InetAddress constructor leaves secure
     * false and host null, so execute takes the Socket(address, port) branch for it.
     */
    public TimedSocket(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public TimedSocket(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public Object execute() throws Exception {

        if (secure)
            return executeSSL();
        else {
            if (host != null)
                return new Socket(host, port);
            else
                return new Socket(address, port);
        }
    }

    /**
     * The context is built with no key managers (the null first argument), so no client
     * certificate is offered, and with a single SslTrustManager made for host. The address comes
     * from MyStaticObject when it returns bytes, otherwise from a DNS lookup. getByAddress keeps
     * host as the address's host name. Any exception is logged and rethrown unchanged.
     */
    public Object executeSSL() throws Exception {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[] { new SslTrustManager(host) }, new SecureRandom());
            SSLSocketFactory mSSLSocketFactory = sslcontext.getSocketFactory();
            SSLSocket sslsocket;

            // Use a known IP for the host if one is available, otherwise resolve it
            byte[] ipAddrInByte = MyStaticObject.getIpInByteArray(host);
            InetAddress ipInetAddr;
            if (ipAddrInByte == null)
                ipInetAddr = InetAddress.getByName(host);
            else
                ipInetAddr = InetAddress.getByAddress(host, ipAddrInByte);
            LogUtils.println("===== in TimedSocket::executeSSL(): before sslsocketfactory.createSocket(m_host, m_port); m_host=" + host + "; m_port=" + port);
            sslsocket = (SSLSocket) mSSLSocketFactory.createSocket(ipInetAddr, port);

            return sslsocket;
        } catch (Exception e) {
            LogUtils.println(e.toString());
            throw e;
        }
    }

    public static void main (String[] args)
    {
        try {
            TimedSocket ts = new TimedSocket("testhost.example", 4101, true);
            // The cast holds because every execute branch returns a Socket; an
            // InterruptedException from start is reported here as a timeout.
            Socket socket = (Socket)ts.start(5000L);
            LogUtils.println("succesfully connected to server");
            socket.close();
        } catch (InterruptedException e) {
            LogUtils.println("timeout");
        } catch (Exception e) {
            LogUtils.println(e.toString());
        }
    }
}
