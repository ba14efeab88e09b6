/*
 * Stand-in for the Seedonk P2P vendor library (RTP over UDP with NAT hole punching), which is not
 * part of this source. It speaks the plain protocol below, for a camera stand-in.
 */
package com.renriza.im;

import com.renriza.mobilesdk.LogUtils;
import com.sysalor.cxs.util.CXSUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * Protocol, all over one UDP socket of the client:
 * 1. Punching: the client sends the UTF-8 datagram "PUNCH|myAlias|peerAlias|" to peerIp:peerPort
 *    every interval ms until a datagram arrives from that address, then reports started (0). With
 *    nothing from the peer within the punching timeout it reports start failed (2, reason 1).
 *    The camera answers a punch with any datagram from peerIp:peerPort, e.g. "PUNCH|peerAlias|
 *    myAlias|", and sends its media to the address the punch came from.
 * 2. Media: RTP packets (RFC 3550: version 2, payload type as given to startRTP, 16-bit sequence
 *    number). The payloads of consecutive packets are joined; the packet with the marker bit set
 *    ends one segment, which is passed on with callback 200. A missing sequence number drops the
 *    segment being joined. Datagrams from other addresses, other payload types and "PUNCH|"
 *    datagrams are ignored.
 * 3. Talkback: send() puts its bytes in one RTP packet with the marker bit set, the same payload
 *    type, and its own sequence number and SSRC.
 */
public class Seedonkp2pWrapper {
    private static final String TAG = "Seedonkp2pWrapper";
    private static final String PUNCH = "PUNCH|";

    private RenrizaP2PListener listener;
    private int punchingTimeoutMs = 2000;
    private int punchingIntervalMs = 1000;

    private DatagramSocket socket;
    private InetSocketAddress peer;
    private Thread thread;
    private volatile boolean stopped = false;
    private volatile boolean started = false;

    private boolean isVideo;
    private int payloadType;
    private int sendSequence;
    private int ssrc;
    private long startTime;

    public Seedonkp2pWrapper() {
    }

    public void setRenrizaP2PListener(RenrizaP2PListener listener) {
        this.listener = listener;
    }

    public void setPunchingTimeout(int timeoutMs, int intervalMs) {
        punchingTimeoutMs = timeoutMs;
        punchingIntervalMs = intervalMs;
    }

    /**
     * Returns 1 when punching has begun (the outcome follows as callback 0 or 2), 0 otherwise.
     * Segments longer than bufferSize are dropped; frameRate is not used.
     */
    public int startRTP(String myAlias, String peerAlias, String myIp, String peerIp, int peerPort,
                        boolean isVideo, int payloadType, int frameRate, final int bufferSize) {
        if (thread != null || peerIp == null || peerPort <= 0) {
            return 0;
        }
        try {
            peer = new InetSocketAddress(peerIp, peerPort);
            socket = new DatagramSocket();
        } catch (Exception e) {
            LogUtils.println(TAG, "startRTP from " + myIp + " failed: " + e);
            return 0;
        }
        this.isVideo = isVideo;
        this.payloadType = payloadType;
        Random random = new Random();
        ssrc = random.nextInt();
        sendSequence = random.nextInt(0x10000);
        startTime = System.currentTimeMillis();

        final byte[] punch;
        try {
            punch = (PUNCH + myAlias + "|" + peerAlias + "|").getBytes("UTF-8");
        } catch (IOException e) {
            return 0;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSession(punch, bufferSize);
            }
        }, TAG + (isVideo ? "Video" : "Audio"));
        thread.start();
        return 1;
    }

    public void stop() {
        stopped = true;
        if (socket != null) {
            socket.close();
        }
    }

    public void destroyRenrizaP2P() {
        stop();
        listener = null;
    }

    /**
     * Sends len bytes of data to the peer as one RTP packet. False before punching succeeded or
     * after stop.
     */
    public boolean send(byte[] data, int len) {
        if (!started || stopped) {
            return false;
        }
        byte[] packet = new byte[12 + len];
        long clock = (System.currentTimeMillis() - startTime) * (isVideo ? 90 : 8);
        synchronized (this) {
            packet[0] = (byte) 0x80;
            packet[1] = (byte) (0x80 | (payloadType & 0x7f));
            packet[2] = (byte) (sendSequence >> 8);
            packet[3] = (byte) sendSequence;
            sendSequence = (sendSequence + 1) & 0xffff;
        }
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (clock >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(data, 0, packet, 12, len);
        try {
            socket.send(new DatagramPacket(packet, packet.length, peer));
            return true;
        } catch (IOException e) {
            LogUtils.println(TAG, "send failed: " + e);
            return false;
        }
    }

    private void runSession(byte[] punch, int bufferSize) {
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            long deadline = System.currentTimeMillis() + punchingTimeoutMs;
            while (!started) {
                long left = deadline - System.currentTimeMillis();
                if (stopped || left <= 0) {
                    socket.close();
                    notifyListener(2, stopped ? 0 : 1);
                    return;
                }
                socket.send(new DatagramPacket(punch, punch.length, peer));
                socket.setSoTimeout((int) Math.max(1, Math.min(left, punchingIntervalMs)));
                try {
                    socket.receive(packet);
                    started = isFromPeer(packet);
                } catch (SocketTimeoutException e) {
                }
            }
        } catch (IOException e) {
            socket.close();
            notifyListener(2, stopped ? 0 : 1);
            return;
        }

        notifyListener(0, 0);

        byte[] segment = new byte[bufferSize];
        int segmentLength = 0;
        boolean broken = false;
        int expectedSequence = -1;
        long segmentNumber = 0;
        try {
            socket.setSoTimeout(0);
            boolean pending = true;
            while (!stopped) {
                if (!pending) {
                    socket.receive(packet);
                }
                pending = false;
                int len = packet.getLength();
                if (!isFromPeer(packet) || len < 12 || (buf[0] & 0xc0) != 0x80 || (buf[1] & 0x7f) != payloadType) {
                    continue;
                }
                int offset = 12 + 4 * (buf[0] & 0x0f);
                if ((buf[0] & 0x10) != 0 && offset + 4 <= len) {
                    offset += 4 + 4 * (((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff));
                }
                if (offset > len) {
                    continue;
                }
                int sequence = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
                if (expectedSequence >= 0 && sequence != expectedSequence) {
                    broken = true;
                }
                expectedSequence = (sequence + 1) & 0xffff;

                int payloadLength = len - offset;
                if (segmentLength + payloadLength > segment.length) {
                    broken = true;
                } else if (!broken) {
                    System.arraycopy(buf, offset, segment, segmentLength, payloadLength);
                    segmentLength += payloadLength;
                }

                if ((buf[1] & 0x80) != 0) {
                    RenrizaP2PListener l = listener;
                    if (!broken && segmentLength > 0 && l != null && !stopped) {
                        byte[] data = new byte[segmentLength];
                        System.arraycopy(segment, 0, data, 0, segmentLength);
                        l.renrizaP2PCallback(data, segmentLength, 200, CXSUtil.long2byte(segmentNumber, 8));
                        segmentNumber++;
                    }
                    segmentLength = 0;
                    broken = false;
                }
            }
        } catch (IOException e) {
            if (!stopped) {
                LogUtils.println(TAG, "receive failed: " + e);
            }
        }
        socket.close();
        notifyListener(1, stopped ? 0 : 1);
    }

    private boolean isFromPeer(DatagramPacket packet) {
        return peer.getAddress() != null && peer.getAddress().equals(packet.getAddress())
                && peer.getPort() == packet.getPort();
    }

    private void notifyListener(int code, int reason) {
        RenrizaP2PListener l = listener;
        if (l != null) {
            byte[] data = CXSUtil.int2byte(reason, 4);
            l.renrizaP2PCallback(data, data.length, code, null);
        }
    }
}
