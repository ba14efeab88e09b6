package com.renriza.im;

import com.renriza.mobilesdk.LogUtils;
import com.sysalor.cxs.util.CXSUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Receives the media stream of a camera over a direct TCP connection (same LAN or a UPnP mapped
 * port) and carries talkback back to it.
 *
 * Protocol: after connecting, the client sends one ASCII line "p2p-video|MAC|\n" or
 * "p2p-audio|MAC|\n", MAC being the camera's MAC address as given. The camera answers one line,
 * "ok\n" to accept; any other line refuses. The camera then writes media segments back to back,
 * each ['w'][type]['len' 4 bytes little-endian][len bytes], which also frames them; each segment
 * is passed on whole. The client writes talkback packets raw on the same connection. Closing the
 * connection ends the session.
 */
public class RenrizaP2PDirect {
    private static final String TAG = "RenrizaP2PDirect";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int MAX_SEGMENT_LENGTH = 4 * 1024 * 1024;

    private String myIp;
    private String peerIp;
    private int peerPort;
    private String peerMac;
    private boolean isVideo;

    private RenrizaP2PListener listener;
    private Thread thread;
    private Socket socket;
    private OutputStream outputStream;
    private final Object sendLock = new Object();
    private volatile boolean stopped = false;

    /**
     * The segments stay as the camera sends them: their bodies are decrypted with aesKey by the
     * receiver of the segments, not here. The last argument is not used.
     */
    public RenrizaP2PDirect(String myIp, String peerIp, int peerPort, byte[] aesKey, String peerMac, boolean isVideo, boolean reserved) {
        this.myIp = myIp;
        this.peerIp = peerIp;
        this.peerPort = peerPort;
        this.peerMac = peerMac != null ? peerMac : "";
        this.isVideo = isVideo;
    }

    public void setListener(RenrizaP2PListener listener) {
        this.listener = listener;
    }

    /**
     * Starts connecting in the background; the outcome arrives as callback 0 or 2. Returns false
     * when there is no peer address or the session was started before.
     */
    public boolean Start() {
        if (thread != null || peerIp == null || peerPort <= 0) {
            return false;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSession();
            }
        }, TAG + (isVideo ? "Video" : "Audio"));
        thread.start();
        return true;
    }

    public void Stop() {
        stopped = true;
        closeSocket();
    }

    /**
     * Writes len bytes from data[off] to the camera. False before the camera has accepted, after
     * the session ended, or when the write fails.
     */
    public boolean Send(byte[] data, int off, int len) {
        synchronized (sendLock) {
            if (outputStream == null || stopped) {
                return false;
            }
            try {
                outputStream.write(data, off, len);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                LogUtils.println(TAG, "Send failed: " + e);
                return false;
            }
        }
    }

    private void runSession() {
        DataInputStream in;
        try {
            Socket s = new Socket();
            synchronized (sendLock) {
                socket = s;
            }
            if (stopped) {
                throw new IOException("stopped");
            }
            s.connect(new InetSocketAddress(peerIp, peerPort), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
            in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String request = (isVideo ? "p2p-video|" : "p2p-audio|") + peerMac + "|\n";
            out.write(request.getBytes("US-ASCII"));
            out.flush();

            String reply = readLine(in);
            if (!"ok".equals(reply)) {
                LogUtils.println(TAG, "refused by " + peerIp + ":" + peerPort + ": " + reply);
                closeSocket();
                notifyListener(2, stopped ? 0 : 2);
                return;
            }
            synchronized (sendLock) {
                outputStream = out;
            }
        } catch (IOException e) {
            LogUtils.println(TAG, "connect from " + myIp + " to " + peerIp + ":" + peerPort + " failed: " + e);
            closeSocket();
            notifyListener(2, stopped ? 0 : 1);
            return;
        }

        notifyListener(0, 0);

        long sequence = 0;
        byte[] header = new byte[6];
        try {
            while (!stopped) {
                in.readFully(header);
                int len = (header[2] & 0xff) | ((header[3] & 0xff) << 8) | ((header[4] & 0xff) << 16) | ((header[5] & 0xff) << 24);
                if (header[0] != 'w' || len < 0 || len > MAX_SEGMENT_LENGTH) {
                    throw new IOException("bad segment header, type=" + header[0] + ", len=" + len);
                }
                byte[] segment = new byte[6 + len];
                System.arraycopy(header, 0, segment, 0, 6);
                in.readFully(segment, 6, len);

                RenrizaP2PListener l = listener;
                if (l != null && !stopped) {
                    l.renrizaP2PCallback(segment, segment.length, 200, CXSUtil.long2byte(sequence, 8));
                }
                sequence++;
            }
        } catch (IOException e) {
            if (!stopped) {
                LogUtils.println(TAG, "connection lost: " + e);
            }
        }
        closeSocket();
        notifyListener(1, stopped ? 0 : 1);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (sb.length() >= 256) {
                throw new IOException("reply line too long");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private void notifyListener(int code, int reason) {
        RenrizaP2PListener l = listener;
        if (l != null) {
            byte[] data = CXSUtil.int2byte(reason, 4);
            l.renrizaP2PCallback(data, data.length, code, null);
        }
    }

    private void closeSocket() {
        Socket s;
        synchronized (sendLock) {
            s = socket;
            outputStream = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
