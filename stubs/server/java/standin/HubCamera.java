/*
 * Stand-in for a camera as the hub sees it (one per Store device): it answers the commands the app
 * addresses to its alias through the hub - require-video-send / require-audio-send (it offers a
 * relay conversation, "videomid" / "chatmid"; RTP and P2P in CameraMedia), start / stop of the receive, modify-device and the
 * privacy commands - runs with the settings the cloud forwards to it (applySettings), reports its device-info (the KEY=value+... string the app parses; with the
 * settings and firmware it runs with, view modes, VMODES and the
 * VSTATE it runs with, sent again when the app changes the view) and its
 * status (report: with a firmware upgrade running, and after it), streams MJPEG (or, with its device's videoCodec 3, H.264) video and G.711 mu-law audio over the Relay, and counts the talkback it
 * hears.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class HubCamera {

    /** The resolutions the camera offers; the frames it sends are the selected one's size. */
    static final String[] SIZES = {"320x240", "160x120"};

    private static final SecureRandom random = new SecureRandom();

    final Hub hub;
    public final Store.Device device;
    public volatile boolean privacy;
    public volatile int sizeIndex = 1;
    public volatile double fps = 5;
    public volatile int quality = 3;
    /** The last settings string a modify-device carried. */
    public volatile String lastModify;

    public final AtomicInteger videoFramesSent = new AtomicInteger();
    public final AtomicInteger audioSegmentsSent = new AtomicInteger();
    public final AtomicInteger talkbackStarts = new AtomicInteger();
    public final AtomicInteger talkbackStops = new AtomicInteger();
    public final AtomicInteger talkbackPackets = new AtomicInteger();
    public final AtomicLong talkbackBytes = new AtomicLong();
    /** Segments sent over the direct paths (CameraMedia): RTP/UDP and P2P TCP. */
    public final AtomicInteger rtpSegmentsSent = new AtomicInteger();
    public final AtomicInteger p2pSegmentsSent = new AtomicInteger();
    /** The camera's media key (AES= of device-info) and MAC address (the P2P request names it). */
    public final String aesKey = CameraMedia.newKey();
    public final String mac = CameraMedia.newMac();
    /** Wi-Fi strength and battery level the camera reports in device-info; null: not reported. */
    public volatile Integer wifiStrength;
    public volatile Integer batteryLevel;
    /** Milliwatts charging the battery (BATT_CHRG_MW) and coming from the solar cell (SOLAR_PWR_MW); null: not reported. */
    public volatile Integer batteryChargeMw;
    public volatile Integer solarPowerMw;
    /** The battery level at or below which the camera refuses a firmware upgrade (BATT_LV_TH_FW_UPG). */
    public volatile Integer batteryLevelForFirmwareUpgrade;

    /** Streams offered or running, by conversation id (mid). */
    final Map<Long, Relay.Stream> streams = new ConcurrentHashMap<>();
    /** The settings the camera runs with; the cloud forwards each change the app makes to it. */
    public final JsonObject settings;
    /** Each settings change forwarded by the cloud (the app's diff), in order. */
    public final List<JsonObject> settingsChanges = new CopyOnWriteArrayList<>();

    HubCamera(Hub hub, Store.Device device) {
        this.hub = hub;
        this.device = device;
        this.settings = device.settings.deepCopy();
    }

    public String alias() {
        return device.alias;
    }

    boolean mayUse(Store.Account a) {
        return a != null && (a.id.equals(device.ownerId) || device.sharedWith.containsKey(a.id));
    }

    /** RTP=1 and UIP=: the app's automatic choice is RTP; relay and P2P are chosen in its advanced setting. */
    public String deviceInfo() {
        String name = device.name == null ? "" : device.name;
        return "DEVICEID=" + device.id
                + "+MODEL=" + (device.model == null ? "" : device.model)
                + "+SIZE=" + String.join(":", SIZES) + ":" + sizeIndex
                + "+FPS=1:15:" + fpsText()
                + "+QTY=1:5:" + quality
                + "+display_name=" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")
                + (wifiStrength == null ? "" : "+WIFI_STRENGTH=" + wifiStrength)
                + (batteryLevel == null ? "" : "+BATT_LV=" + batteryLevel + "+PWR_SLEEP_MODE=FP")
                + (batteryLevelForFirmwareUpgrade == null ? "" : "+BATT_LV_TH_FW_UPG=" + batteryLevelForFirmwareUpgrade)
                + (batteryChargeMw == null ? "" : "+BATT_CHRG_MW=" + batteryChargeMw)
                + (solarPowerMw == null ? "" : "+SOLAR_PWR_MW=" + solarPowerMw)
                + views()
                + settingsInfo()
                + CameraMedia.deviceInfo(this);
    }

    /**
     * The settings the camera runs with, from its device's settings (the cloud's): time zone,
     * rotation, night vision, motion detection and its notifications, burn-in timestamps, the
     * microphone as JSON (MIC_S=), and the firmware it runs (CURVER=) with the one the cloud offers
     * (UP=). The app takes a missing MD_ENABLED=, IRE= or NOTIFY_*= as off.
     */
    private String settingsInfo() {
        JsonObject s;
        synchronized (device) {
            s = device.settings.deepCopy();
        }
        JsonObject cap = device.cap;
        return "+TZ=" + at(s, "timeZone")
                + "+ROTATE=" + at(s, "cam.rotation")
                + (at(cap, "cam.ir").equals("true") ? "+IRE=1+LED_IR=" + at(s, "cam.ir") : "")
                + (at(cap, "cam.motion").equals("true") ? "+MD_SENS=" + at(s, "cam.motionSens") : "")
                + "+MD_ENABLED=" + yesNo(at(s, "cam.motionEnabled"))
                + (at(cap, "cam.motionService.notification.push").equals("true")
                        ? "+NOTIFY_PHONE=" + yesNo(at(s, "cam.motionService.notification.push")) : "")
                + (at(cap, "cam.motionService.notification.email").equals("true")
                        ? "+NOTIFY_EMAIL=" + yesNo(at(s, "cam.motionService.notification.email")) : "")
                + "+TIMESTAMP_LIVE=" + at(s, "cam.burnInTimestampLive")
                + "+TIMESTAMP_REC=" + at(s, "cam.burnInTimestampRecording")
                + "+MIC_S=" + at(s, "mic")
                + "+CURVER=" + device.firmwareVer
                + (!device.upgradeInProgress && Store.compareVersions(device.firmwareVer, Cloud.LATEST_FIRMWARE) < 0
                        ? "+UP=" + Cloud.LATEST_FIRMWARE : "");
    }

    /** The value under the dotted path as text (JSON for an object), "" when there is none. */
    private static String at(JsonObject o, String path) {
        JsonElement e = o;
        for (String key : path.split("\\.")) {
            e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(key) : null;
        }
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String yesNo(String flag) {
        return flag.equals("true") ? "Y" : "N";
    }

    /**
     * A camera with view modes (cap.cam.viewModes) reports them and the view state it runs with as
     * JSON: VMODES= and VSTATE= (their JSON must hold no '+'). Without them the app takes a single
     * fixed view.
     */
    private String views() {
        JsonObject cam = device.cap.getAsJsonObject("cam");
        if (cam == null || !cam.has("viewModes")) {
            return "";
        }
        JsonObject camSettings;
        synchronized (settings) {
            camSettings = settings.has("cam") ? settings.getAsJsonObject("cam").deepCopy() : new JsonObject();
        }
        return "+VMODES=" + cam.get("viewModes")
                + (camSettings.has("viewState") ? "+VSTATE=" + camSettings.get("viewState") : "");
    }

    private String fpsText() {
        return fps == Math.rint(fps) ? Long.toString((long) fps) : Double.toString(fps);
    }

    String deviceInfoCommand() {
        return "device-info|" + device.alias + "|" + deviceInfo() + "|";
    }

    /** Tells the apps that see the camera its device-info and status, as when a firmware upgrade starts and ends. */
    public void report() {
        hub.pushToViewers(device, deviceInfoCommand());
        hub.pushToViewers(device, "status|" + device.alias + "|" + Hub.status(device) + "|");
    }

    /** Turns the camera on or off line and tells the apps that see it. */
    public void setOnline(boolean online) {
        device.online = online;
        if (!online) {
            stopAll();
        }
        hub.pushToViewers(device, "status|" + device.alias + "|" + Hub.status(device) + "|");
    }

    void handle(Hub.Session from, String cmd, String text) {
        StringTokenizer tk = new StringTokenizer(text, "|");
        tk.nextToken();
        String user = tk.hasMoreTokens() ? tk.nextToken() : "";
        if (CameraMedia.handle(this, from, cmd, text)) {
            return;
        }
        switch (cmd) {
            case "require-video-send":
                offer(from, user, true);
                break;
            case "require-audio-send":
                offer(from, user, false);
                break;
            case "start-video-receive":
            case "start-audio-receive":
                for (Relay.Stream s : streams.values()) {
                    if (s.user.equals(user) && s.video == cmd.startsWith("start-video")) {
                        s.started = true;
                    }
                }
                break;
            case "stop-video-receive":
            case "stop-audio-receive":
                for (Relay.Stream s : streams.values()) {
                    if (s.user.equals(user) && s.video == cmd.startsWith("stop-video")) {
                        s.stop();
                    }
                }
                break;
            case "modify-device":
                if (tk.hasMoreTokens()) {
                    modify(tk.nextToken());
                }
                break;
            case "relay-device-private-set":
                privacy = true;
                break;
            case "relay-device-private-unset":
                privacy = false;
                break;
            default:
                break;
        }
    }

    /** An offline camera does not answer; the app's setup timer then gives up. */
    private void offer(Hub.Session from, String user, boolean video) {
        if (!device.online) {
            return;
        }
        long mid = hub.newMid();
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        Relay.Stream s = hub.relay.expect(this, mid, token, user, video);
        streams.put(mid, s);
        if (video) {
            from.sendText("videomid|" + device.alias + "|" + mid + "|" + token + "|accept-video-receive|" + device.alias + "|");
        } else {
            from.sendText("chatmid|" + device.alias + "|" + mid + "|" + token + "|accept-audio-receive|" + device.alias + "|");
        }
    }

    /** QTY=3+FPS=12.5+SIZE=2+SAVE=0 */
    private void modify(String settings) {
        lastModify = settings;
        for (String kv : settings.split("\\+")) {
            int eq = kv.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String k = kv.substring(0, eq);
            String v = kv.substring(eq + 1);
            try {
                if (k.equals("FPS")) {
                    fps = Math.max(1, Math.min(15, Double.parseDouble(v)));
                } else if (k.equals("QTY")) {
                    quality = Math.max(1, Math.min(5, Integer.parseInt(v)));
                } else if (k.equals("SIZE")) {
                    int i = Integer.parseInt(v);
                    if (i >= 0 && i < SIZES.length) {
                        sizeIndex = i;
                    }
                }
            } catch (NumberFormatException e) {
                // ignored, as the camera keeps its setting
            }
        }
        hub.pushToViewers(device, deviceInfoCommand());
    }

    /** A settings change from the cloud: merged into the camera's settings; a new name goes out in device-info. */
    void applySettings(JsonObject diff) {
        settingsChanges.add(diff.deepCopy());
        synchronized (settings) {
            Store.deepMerge(settings, diff);
        }
        if (diff.has("displayName") || (diff.has("cam") && diff.getAsJsonObject("cam").has("viewState"))) {
            hub.pushToViewers(device, deviceInfoCommand());
        }
    }

    void stopAll() {
        CameraMedia.stopAll(this);
        for (Relay.Stream s : streams.values()) {
            s.stop();
        }
    }

    public int runningStreams(boolean video) {
        int n = 0;
        for (Relay.Stream s : streams.values()) {
            if (s.video == video && s.isStreaming()) {
                n++;
            }
        }
        return n;
    }

    /**
     * The camera saw motion: it records a picture and a short clip ({@code frames} JPEGs of the
     * selected size, as a multipart MJPEG stream) and uploads them into the cloud's event store.
     */
    public JsonObject recordEvent(String text, int frames) {
        try {
            ByteArrayOutputStream clip = new ByteArrayOutputStream();
            for (int n = 0; n < frames; n++) {
                byte[] jpeg = Relay.Stream.frame(n, sizeIndex);
                clip.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                clip.write(jpeg);
                clip.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            return Cloud.running().addEvent(device, "MOTION_MJPEG", text, Relay.Stream.frame(0, sizeIndex),
                    clip.toByteArray(), Math.max(1, (int) Math.round(frames / fps)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One talkback packet heard on the audio relay: type 7 start, 8 stop, 9 data with its G.711 bytes. */
    void talkback(int type, int audioBytes) {
        if (type == 7) {
            talkbackStarts.incrementAndGet();
        } else if (type == 8) {
            talkbackStops.incrementAndGet();
        } else if (type == 9) {
            talkbackPackets.incrementAndGet();
            talkbackBytes.addAndGet(audioBytes);
        }
    }
}
