/*
 * Stand-in for the hub's media relay: two TLS servers on 127.0.0.1 (video and audio) where the app
 * opens a conversation the camera offered through the hub (action 508 / 509 with the conversation
 * id in To and its token in Options). The relay then carries the camera's stream to the app, one
 * segment per packet (413: MJPEG frames, codec 2, made with javax.imageio and different every
 * frame, or H.264 access units, codec 3, from H264Frames for a camera whose videoCodec is 3; 414:
 * G.711 mu-law audio made with the app's own codec), and on the audio socket takes the
 * app's raw "SDNK" talkback packets and hands them to the camera, which counts them.
 */
package standin;

import com.renriza.im.G711;
import com.sysalor.cxs.util.CxnetParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Relay {

    public final int videoPort = Integer.getInteger("standin.videoRelayPort", 18106);
    public final int audioPort = Integer.getInteger("standin.audioRelayPort", 18105);

    /** G.711 bytes per audio segment: 40 ms at 8 kHz. */
    static final int AUDIO_SEGMENT = 320;

    private final Hub hub;
    private final Map<Long, Stream> offered = new ConcurrentHashMap<>();

    Relay(Hub hub, StandIns standIns) throws IOException {
        this.hub = hub;
        listen(standIns, videoPort, true);
        listen(standIns, audioPort, false);
    }

    private void listen(StandIns standIns, int port, boolean video) throws IOException {
        ServerSocket server = standIns.tls.getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getByName(StandIns.HOST));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s, video), video ? "relay-video" : "relay-audio");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // next connection
                }
            }
        }, "relay-accept-" + port);
        t.setDaemon(true);
        t.start();
    }

    Stream expect(HubCamera camera, long mid, String token, String user, boolean video) {
        Stream s = new Stream(camera, mid, token, user, video);
        offered.put(mid, s);
        return s;
    }

    private void serve(Socket socket, boolean video) {
        Stream stream = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            CxnetParser open = Hub.read(in);
            if (open == null) {
                socket.close();
                return;
            }
            long mid = open.getLngTo();
            String token = open.getOl() > 0 ? open.getStgOptions() : "";
            Stream s = offered.get(mid);
            byte[] from = open.getFrom();
            if (s == null || s.video != video || open.getActionID() != (video ? 508 : 509)
                    || !s.token.equals(token) || s.stopped) {
                CxnetParser refuse = Hub.packet(122, 1, from, mid);
                refuse.setOptions(Hub.ERROR_GENERAL);
                refuse.Write(out);
                socket.close();
                return;
            }
            offered.remove(mid);
            stream = s;
            s.attach(socket, out, from);
            s.write(Hub.packet(122, 257, from, mid));
            Thread sender = new Thread(s::pump, video ? "relay-video-send" : "relay-audio-send");
            sender.setDaemon(true);
            sender.start();
            while (!s.stopped) {
                int first = in.read();
                if (first < 0) {
                    break;
                }
                if (first == 'A') {
                    CxnetParser p = new CxnetParser();
                    p.Read(in, new byte[]{65});
                    if (p.getActionID() == 408) {
                        break;
                    }
                } else if (first == 'S') {
                    readTalkback(in, s.camera);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // connection gone
        } finally {
            if (stream != null) {
                stream.stop();
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * "SDNK" 01 T 01 00 00 [aliasLen u16][alias][bodyLen u32] + body (all little-endian); the first
     * 'S' is already read. The data body (T=9) is [sidLen u8][sid][seq u32][len u32][G.711 len].
     */
    private static void readTalkback(DataInputStream in, HubCamera camera) throws IOException {
        byte[] head = new byte[10];
        in.readFully(head);
        if (head[0] != 'D' || head[1] != 'N' || head[2] != 'K') {
            throw new IOException("not a talkback packet");
        }
        int type = head[4];
        int aliasLen = (head[8] & 0xff) | (head[9] & 0xff) << 8;
        in.readFully(new byte[aliasLen]);
        int bodyLen = Integer.reverseBytes(in.readInt());
        if (bodyLen < 0 || bodyLen > 1 << 20) {
            throw new IOException("bad talkback length " + bodyLen);
        }
        byte[] body = new byte[bodyLen];
        in.readFully(body);
        int audio = 0;
        if (type == 9 && bodyLen > 0) {
            int at = 1 + (body[0] & 0xff) + 4;
            if (at + 4 <= bodyLen) {
                audio = (body[at] & 0xff) | (body[at + 1] & 0xff) << 8 | (body[at + 2] & 0xff) << 16
                        | (body[at + 3] & 0xff) << 24;
            }
        }
        camera.talkback(type, audio);
    }

    /** A talkback packet that came whole in one datagram (the payload of an RTP packet). */
    static void talkback(HubCamera camera, byte[] data, int off, int len) {
        try {
            if (len > 0 && data[off] == 'S') {
                readTalkback(new DataInputStream(new ByteArrayInputStream(data, off + 1, len - 1)), camera);
            }
        } catch (IOException e) {
            // not a talkback packet: the camera ignores it
        }
    }

    /** One offered conversation: the camera's stream to one app. */
    public static class Stream {
        final HubCamera camera;
        final long mid;
        final String token;
        final String user;
        final boolean video;
        volatile boolean started;
        volatile boolean stopped;
        private volatile Socket socket;
        private DataOutputStream out;
        private byte[] from;
        private final H264Frames h264 = new H264Frames();

        Stream(HubCamera camera, long mid, String token, String user, boolean video) {
            this.camera = camera;
            this.mid = mid;
            this.token = token;
            this.user = user;
            this.video = video;
        }

        void attach(Socket socket, DataOutputStream out, byte[] from) {
            this.socket = socket;
            this.out = out;
            this.from = from.clone();
        }

        boolean isStreaming() {
            return socket != null && !stopped;
        }

        void write(CxnetParser p) throws Exception {
            synchronized (this) {
                p.Write(out);
            }
        }

        /** Sends from the app's start-receive command until the conversation ends. */
        void pump() {
            int n = 0;
            try {
                while (!stopped) {
                    if (!started) {
                        Thread.sleep(20);
                        continue;
                    }
                    long pause;
                    CxnetParser p;
                    if (video) {
                        p = Hub.packet(121, 413, from, mid);
                        p.setData(videoSegment(n));
                        pause = (long) (1000 / camera.fps);
                    } else {
                        p = Hub.packet(121, 414, from, mid);
                        p.setData(audioSegment(n));
                        pause = AUDIO_SEGMENT / 8;
                    }
                    write(p);
                    (video ? camera.videoFramesSent : camera.audioSegmentsSent).incrementAndGet();
                    n++;
                    Thread.sleep(pause);
                }
            } catch (Exception e) {
                stop();
            }
        }

        void stop() {
            stopped = true;
            camera.streams.remove(mid);
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        private byte[] header(int type, int dataLen) {
            byte[] alias = camera.alias().getBytes(StandardCharsets.UTF_8);
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(2 + 4 + alias.length + 4 + dataLen);
            b.put((byte) type).put((byte) 0).putInt(alias.length).put(alias).putInt(dataLen);
            return b.array();
        }

        /** [0x05][0][srcIdLen BE][alias][dataLen BE][codec 2 or 3][size][fps][key][frameLen LE][JPEG or H.264] */
        byte[] videoSegment(int n) throws IOException {
            int codec = camera.device.videoCodec;
            byte[] jpeg = codec == H264Frames.CODEC ? h264.next(n, camera.sizeIndex) : frame(n, camera.sizeIndex);
            byte[] seg = header(0x05, 4 + 4 + jpeg.length);
            int at = seg.length - 4 - 4 - jpeg.length;
            seg[at++] = (byte) codec;
            seg[at++] = (byte) camera.sizeIndex;
            seg[at++] = (byte) Math.round(camera.fps);
            seg[at++] = (byte) (codec != H264Frames.CODEC || h264.key ? 1 : 0);
            writeLe(seg, at, jpeg.length);
            System.arraycopy(jpeg, 0, seg, at + 4, jpeg.length);
            return seg;
        }

        /** [0x0B][0][srcIdLen BE][alias][dataLen BE][codec 2][3 reserved][audioLen LE][4-byte header][G.711] */
        byte[] audioSegment(int n) {
            byte[] pcm = new byte[AUDIO_SEGMENT * 2];
            double hz = 300 + 100 * (n % 8);
            for (int i = 0; i < AUDIO_SEGMENT; i++) {
                int t = n * AUDIO_SEGMENT + i;
                short v = (short) (8000 * Math.sin(2 * Math.PI * hz * t / 8000.0));
                pcm[2 * i] = (byte) v;
                pcm[2 * i + 1] = (byte) (v >> 8);
            }
            byte[] seg = header(0x0B, 4 + 4 + 4 + AUDIO_SEGMENT);
            int at = seg.length - (4 + 4 + 4 + AUDIO_SEGMENT);
            seg[at] = 2;
            writeLe(seg, at + 4, AUDIO_SEGMENT);
            G711.encode(pcm, 0, seg, at + 12, AUDIO_SEGMENT, 0);
            return seg;
        }

        private static void writeLe(byte[] b, int at, int v) {
            b[at] = (byte) v;
            b[at + 1] = (byte) (v >> 8);
            b[at + 2] = (byte) (v >> 16);
            b[at + 3] = (byte) (v >> 24);
        }

        /** A small JPEG of the selected size whose colours and bar move with the frame number. */
        static byte[] frame(int n, int sizeIndex) throws IOException {
            String[] wh = HubCamera.SIZES[sizeIndex].split("x");
            int w = Integer.parseInt(wh[0]);
            int h = Integer.parseInt(wh[1]);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((n % 60) / 60f, 0.6f, 0.9f)));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.fillRect((n * 7) % w, 0, w / 10, h);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", bytes);
            return bytes.toByteArray();
        }
    }
}
