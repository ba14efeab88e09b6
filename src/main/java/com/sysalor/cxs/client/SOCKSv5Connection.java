package com.sysalor.cxs.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP connection to destHost:destPort through a SOCKS 5 proxy (RFC 1928), with no
 * authentication or with user name and password (RFC 1929).
 */
public class SOCKSv5Connection {
    private static final int METHOD_NONE = 0x00;
    private static final int METHOD_USER_PASS = 0x02;

    private String proxyHost;
    private int proxyPort;
    private String destHost;
    private int destPort;

    private int method = METHOD_NONE;
    private String user;
    private String password;

    private Socket socket;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;

    public SOCKSv5Connection(String proxyHost, int proxyPort, String destHost, int destPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.destHost = destHost;
        this.destPort = destPort;
    }

    public void setAuth() {
        method = METHOD_NONE;
        user = null;
        password = null;
    }

    public void setAuth(String user, String password) {
        method = METHOD_USER_PASS;
        this.user = user;
        this.password = password;
    }

    public void SOCKSv5Connect() throws CantReachServerException, ProxyAuthFailedException, IOException {
        try {
            socket = new Socket(proxyHost, proxyPort);
        } catch (IOException e) {
            throw new CantReachServerException("SOCKS proxy " + proxyHost + ":" + proxyPort + " not reachable: " + e.getMessage());
        }
        try {
            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            // method selection
            outputStream.write(new byte[] {5, 1, (byte) method});
            outputStream.flush();
            if (inputStream.readUnsignedByte() != 5)
                throw new IOException("not a SOCKS 5 proxy");
            int chosen = inputStream.readUnsignedByte();
            if (chosen != method)
                throw new ProxyAuthFailedException("SOCKS proxy refused authentication method " + method);

            if (method == METHOD_USER_PASS) {
                byte[] u = user.getBytes("UTF-8");
                byte[] p = password.getBytes("UTF-8");
                outputStream.write(1);
                outputStream.write(u.length);
                outputStream.write(u);
                outputStream.write(p.length);
                outputStream.write(p);
                outputStream.flush();
                inputStream.readUnsignedByte();
                if (inputStream.readUnsignedByte() != 0)
                    throw new ProxyAuthFailedException("SOCKS proxy rejected user " + user);
            }

            // CONNECT by domain name
            byte[] host = destHost.getBytes("UTF-8");
            outputStream.write(new byte[] {5, 1, 0, 3, (byte) host.length});
            outputStream.write(host);
            outputStream.writeShort(destPort);
            outputStream.flush();

            inputStream.readUnsignedByte();
            int reply = inputStream.readUnsignedByte();
            inputStream.readUnsignedByte();
            int addressType = inputStream.readUnsignedByte();
            int addressLength;
            if (addressType == 1)
                addressLength = 4;
            else if (addressType == 4)
                addressLength = 16;
            else
                addressLength = inputStream.readUnsignedByte();
            inputStream.skipBytes(addressLength + 2);

            if (reply != 0)
                throw new CantReachServerException("SOCKS proxy could not connect to " + destHost + ":" + destPort + ", reply " + reply);
        } catch (IOException | CantReachServerException | ProxyAuthFailedException e) {
            SOCKSv5Close();
            throw e;
        }
    }

    public DataInputStream getDataInputStream() {
        return inputStream;
    }

    public DataOutputStream getDataOutputStream() {
        return outputStream;
    }

    public void SOCKSv5Close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
        socket = null;
    }
}
