/*
 * Stand-in for the cameras' direct media paths, beside the Relay: the RTP/UDP peer a camera offers
 * when the app asks for RTP (require-video-send / require-audio-send with connection type 8, or 9
 * with the camera's AES key), speaking the plain protocol of the Seedonkp2pWrapper stand-in, and
 * the P2P TCP listener the app reaches at the LIP/LPORT that device-info advertises (UIP= tells
 * the app the camera can do P2P), speaking RenrizaP2PDirect's protocol. Both carry the camera's
 * segments in the direct format the app's processP2PData reads:
 *   video ['w']['1'][len LE][codec 2 | enc << 5][size][fps][key][frameLen LE][JPEG]
 *   (codec 3 and an H.264 access unit from H264Frames for a camera whose videoCodec is 3)
 *   audio ['w']['a'][len LE][codec 2 | enc << 5][3 reserved][audioLen LE][4-byte header][G.711 mu-law]
 * With the camera's AES key the part after those 4 bytes is AES/CBC/PKCS5 with its random IV in
 * front (enc 1).
 */
package standin;

import com.renriza.im.G711;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CameraMedia {

    static final int RTP = 8;
    static final int RTP_AES = 9;
    private static final int RTP_CHUNK = 1200;

    public static final int p2pPort = Integer.getInteger("standin.p2pPort", 18107);

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, HubCamera> byMac = new ConcurrentHashMap<>();
    private static final Set<Peer> peers = ConcurrentHashMap.newKeySet();

    static synchronized void start(StandIns standIns) throws IOException {
        ServerSocket server = new ServerSocket(p2pPort, 50, InetAddress.getByName(StandIns.HOST));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> p2pConnection(s), "standin-p2p-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-p2p");
        t.setDaemon(true);
        t.start();
    }

    /** The device-info fields of the direct paths: RTP, the AES key and where P2P reaches the camera. */
    static String deviceInfo(HubCamera camera) {
        byMac.put(camera.mac, camera);
        return "+RTP=1+AES=" + camera.aesKey + "+MAC=" + camera.mac
                + "+LIP=" + StandIns.HOST + "+LPORT=" + p2pPort + "+GIP=" + StandIns.HOST
                + "+UIP=" + StandIns.HOST + "+UPORT=" + p2pPort;
    }

    static String newMac() {
        StringBuilder sb = new StringBuilder("02");
        for (int i = 0; i < 5; i++) {
            sb.append(String.format(":%02X", random.nextInt(256)));
        }
        return sb.toString();
    }

    static String newKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append((char) ('a' + random.nextInt(26)));
        }
        return sb.toString();
    }

    /**
     * Handles the commands of the RTP path; true when the command was an RTP request (the relay
     * then stays out). Start and stop also reach the relay's streams, so they return false.
     */
    static boolean handle(HubCamera camera, Hub.Session from, String cmd, String text) {
        String[] f = text.split("\\|");
        String user = f.length > 1 ? f[1] : "";
        switch (cmd) {
            case "require-video-send":
            case "require-audio-send": {
                boolean video = cmd.equals("require-video-send");
                int type = parse(f.length > (video ? 2 : 3) ? f[video ? 2 : 3] : "");
                if (type != RTP && type != RTP_AES) {
                    return false;
                }
                if (camera.device.online) {
                    offerRtp(camera, from, user, video, type == RTP_AES);
                }
                return true;
            }
            case "start-video-receive":
            case "start-audio-receive":
                for (Peer p : peers) {
                    if (p.camera == camera && p.user.equals(user) && p.video == cmd.startsWith("start-video")) {
                        p.started = true;
                    }
                }
                return false;
            case "stop-video-receive":
            case "stop-audio-receive":
                for (Peer p : peers) {
                    if (p.camera == camera && p.user.equals(user) && p.video == cmd.startsWith("stop-video")) {
                        p.stop();
                    }
                }
                return false;
            default:
                return false;
        }
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static void stopAll(HubCamera camera) {
        for (Peer p : peers) {
            if (p.camera == camera) {
                p.stop();
            }
        }
    }

    /** Direct streams (RTP or P2P) now sending to an app. */
    public static int running(HubCamera camera, boolean video) {
        int n = 0;
        for (Peer p : peers) {
            if (p.camera == camera && p.video == video && !p.stopped && p.sending) {
                n++;
            }
        }
        return n;
    }

    private static void offerRtp(HubCamera camera, Hub.Session from, String user, boolean video, boolean aes) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(StandIns.HOST, 0));
        } catch (IOException e) {
            return;
        }
        long mid = camera.hub.newMid();
        Peer p = new Peer(camera, user, video, aes ? camera.aesKey : null);
        p.udp = socket;
        p.from = from;
        peers.add(p);
        Thread t = new Thread(p::runRtp, "standin-rtp-" + camera.alias());
        t.setDaemon(true);
        t.start();
        String address = "rtp://" + StandIns.HOST + ":" + socket.getLocalPort();
        if (video) {
            from.sendText("videomid|" + camera.alias() + "|" + mid + "|" + address + "|accept-video-receive|" + camera.alias() + "|");
        } else {
            from.sendText("chatmid|" + camera.alias() + "|" + mid + "|" + address + "|accept-audio-receive|" + camera.alias() + "|");
        }
    }

    /** "p2p-video|MAC|" or "p2p-audio|MAC|", "ok", then segments until the app closes. */
    private static void p2pConnection(Socket s) {
        try {
            InputStream in = s.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0 || line.length() > 200) {
                    s.close();
                    return;
                }
                line.append((char) c);
            }
            StringTokenizer tk = new StringTokenizer(line.toString(), "|");
            String kind = tk.hasMoreTokens() ? tk.nextToken() : "";
            HubCamera camera = tk.hasMoreTokens() ? byMac.get(tk.nextToken()) : null;
            OutputStream out = s.getOutputStream();
            if (camera == null || !camera.device.online || !(kind.equals("p2p-video") || kind.equals("p2p-audio"))) {
                out.write("no\n".getBytes(StandardCharsets.US_ASCII));
                s.close();
                return;
            }
            out.write("ok\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Peer p = new Peer(camera, "", kind.equals("p2p-video"), camera.aesKey);
            p.tcp = s;
            p.started = true;
            peers.add(p);
            Thread reader = new Thread(() -> p.drainTalkback(in), "standin-p2p-talkback");
            reader.setDaemon(true);
            reader.start();
            p.pump();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    /** One direct stream from a camera to one app. */
    static class Peer {
        final HubCamera camera;
        final String user;
        final boolean video;
        final String key;
        volatile boolean started;
        volatile boolean stopped;
        volatile boolean sending;
        DatagramSocket udp;
        Hub.Session from;
        volatile SocketAddress app;
        Socket tcp;
        private int sequence = random.nextInt(0x10000);
        private final int ssrc = random.nextInt();
        private final H264Frames h264 = new H264Frames();

        Peer(HubCamera camera, String user, boolean video, String key) {
            this.camera = camera;
            this.user = user;
            this.video = video;
            this.key = key;
        }

        /**
         * Answers the app's punches, then sends once started; later datagrams are talkback. The
         * stream runs until the app stops it (stop-receive), its port is closed or its hub session ends.
         */
        void runRtp() {
            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Thread sender = null;
            try {
                udp.setSoTimeout(30000);
                while (!stopped) {
                    udp.receive(packet);
                    String head = new String(buf, 0, Math.min(6, packet.getLength()), StandardCharsets.US_ASCII);
                    if (head.equals("PUNCH|")) {
                        app = packet.getSocketAddress();
                        byte[] answer = ("PUNCH|" + camera.alias() + "|" + user + "|").getBytes(StandardCharsets.UTF_8);
                        udp.send(new DatagramPacket(answer, answer.length, app));
                        if (sender == null) {
                            udp.setSoTimeout(0);
                            udp.connect(app);
                            sender = new Thread(this::pump, "standin-rtp-send");
                            sender.setDaemon(true);
                            sender.start();
                        }
                    } else if (packet.getLength() > 12 && packet.getSocketAddress().equals(app)) {
                        Relay.talkback(camera, buf, 12, packet.getLength() - 12);
                    }
                }
            } catch (IOException e) {
                // timed out without a punch, the app's port closed, or stopped
            }
            stop();
        }

        void pump() {
            int n = 0;
            try {
                while (!stopped && (from == null || !from.isEnded())) {
                    if (!started) {
                        Thread.sleep(20);
                        continue;
                    }
                    byte[] seg = video ? videoSegment(n) : audioSegment(n);
                    if (tcp != null) {
                        tcp.getOutputStream().write(seg);
                        tcp.getOutputStream().flush();
                        camera.p2pSegmentsSent.incrementAndGet();
                    } else {
                        sendRtp(seg);
                        camera.rtpSegmentsSent.incrementAndGet();
                    }
                    sending = true;
                    (video ? camera.videoFramesSent : camera.audioSegmentsSent).incrementAndGet();
                    n++;
                    Thread.sleep(video ? (long) (1000 / camera.fps) : Relay.AUDIO_SEGMENT / 8);
                }
            } catch (Exception e) {
                // the app went away
            }
            stop();
        }

        /** RTP packets of at most RTP_CHUNK payload bytes; the marker bit ends the segment. */
        private void sendRtp(byte[] seg) throws IOException {
            int pt = video ? 102 : 8;
            long clock = System.currentTimeMillis() * (video ? 90 : 8);
            for (int off = 0; off < seg.length; off += RTP_CHUNK) {
                int len = Math.min(RTP_CHUNK, seg.length - off);
                boolean last = off + len >= seg.length;
                byte[] p = new byte[12 + len];
                p[0] = (byte) 0x80;
                p[1] = (byte) ((last ? 0x80 : 0) | pt);
                p[2] = (byte) (sequence >> 8);
                p[3] = (byte) sequence;
                sequence = (sequence + 1) & 0xffff;
                for (int i = 0; i < 4; i++) {
                    p[4 + i] = (byte) (clock >> (24 - 8 * i));
                    p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
                }
                System.arraycopy(seg, off, p, 12, len);
                udp.send(new DatagramPacket(p, p.length, app));
            }
        }

        void drainTalkback(InputStream in) {
            byte[] buf = new byte[4096];
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    camera.talkbackBytes.addAndGet(n);
                }
            } catch (IOException e) {
                // closed
            }
            stop();
        }

        void stop() {
            stopped = true;
            peers.remove(this);
            if (udp != null) {
                udp.close();
            }
            if (tcp != null) {
                try {
                    tcp.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        byte[] videoSegment(int n) throws Exception {
            int codec = camera.device.videoCodec;
            byte[] jpeg = codec == H264Frames.CODEC ? h264.next(n, camera.sizeIndex) : Relay.Stream.frame(n, camera.sizeIndex);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeLe(body, jpeg.length);
            body.write(jpeg);
            byte[] head = {(byte) (codec | (key != null ? 1 << 5 : 0)), (byte) camera.sizeIndex,
                    (byte) Math.round(camera.fps), (byte) (codec != H264Frames.CODEC || h264.key ? 1 : 0)};
            return segment('1', head, seal(body.toByteArray()));
        }

        byte[] audioSegment(int n) throws Exception {
            int samples = Relay.AUDIO_SEGMENT;
            byte[] pcm = new byte[samples * 2];
            double hz = 300 + 100 * (n % 8);
            for (int i = 0; i < samples; i++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * hz * (n * samples + i) / 8000.0));
                pcm[2 * i] = (byte) v;
                pcm[2 * i + 1] = (byte) (v >> 8);
            }
            byte[] body = new byte[8 + samples];
            body[0] = (byte) (samples + 4);
            body[1] = (byte) ((samples + 4) >> 8);
            G711.encode(pcm, 0, body, 8, samples, 0);
            byte[] head = {(byte) (2 | (key != null ? 1 << 5 : 0)), 0, 0, 0};
            return segment('a', head, seal(body));
        }

        private byte[] seal(byte[] plain) throws Exception {
            if (key == null) {
                return plain;
            }
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return out;
        }

        private static byte[] segment(char type, byte[] head, byte[] body) throws IOException {
            ByteArrayOutputStream seg = new ByteArrayOutputStream();
            seg.write('w');
            seg.write(type);
            writeLe(seg, head.length + body.length);
            seg.write(head);
            seg.write(body);
            return seg.toByteArray();
        }

        private static void writeLe(ByteArrayOutputStream out, int v) {
            out.write(v);
            out.write(v >> 8);
            out.write(v >> 16);
            out.write(v >> 24);
        }
    }
}
