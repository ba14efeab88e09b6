/*
 * Stand-in for the login and command hub (CXS): a TLS server on 127.0.0.1 speaking CXNET, the
 * framing of com.sysalor.cxs.util.CxnetParser. It logs users in (action 519) against the Store,
 * opens their REST session and answers with the properties the app reads (identity, camera lists,
 * service URLs pointing at the cloud stand-in, relay hosts), keeps the connection alive with
 * ACKs (257), carries text commands (action 411) between the app and the cameras (HubCamera, one
 * per Store device), pushes status / device-info / kick-out / add-device / rem-device / share
 * commands to the app, and ends the session on logout (408). The media relay is Relay.
 */
package standin;

import com.sysalor.cxs.util.CxnetParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Hub {

    /** Error codes of a refused login (action 1); the app shows its invalid-credential message for 502. */
    public static final int ERROR_INVALID_CREDENTIAL = 502;
    public static final int ERROR_GENERAL = 1;

    /** Status flags as the app reads them: bit 0 set means offline, bit 19 a firmware upgrade running. */
    public static final int STATUS_ONLINE = 0;
    public static final int STATUS_OFFLINE = 1;
    public static final int STATUS_UPGRADING = 0x80000;

    private static volatile Hub running;

    final StandIns standIns;
    final Store store;
    public final Relay relay;
    private final ServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, HubCamera> cameras = new ConcurrentHashMap<>();
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hub-heartbeat");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private long nextMid = 4200;

    /** Every command the app sent, as "targetAlias|command" (target empty when none). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private Hub(StandIns standIns) throws IOException {
        this.standIns = standIns;
        this.store = standIns.store;
        this.relay = new Relay(this, standIns);
        server = standIns.tls.getServerSocketFactory().createServerSocket(standIns.hubPort, 50,
                InetAddress.getByName(StandIns.HOST));
        Thread t = new Thread(this::acceptLoop, "hub-accept");
        t.setDaemon(true);
        t.start();
        heartbeat.scheduleAtFixedRate(this::beat, 5, 5, TimeUnit.SECONDS);
    }

    public static synchronized Hub start(StandIns standIns) throws IOException {
        if (running == null) {
            running = new Hub(standIns);
        }
        return running;
    }

    /** The running hub (starts the stand-ins if needed). */
    public static Hub get() {
        StandIns.start();
        return running;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Session session = new Session(s);
                Thread t = new Thread(session::run, "hub-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // next connection
            }
        }
    }

    private void beat() {
        for (Session s : sessions) {
            if (s.account != null) {
                s.send(257, null);
            }
        }
    }

    synchronized long newMid() {
        return ++nextMid;
    }

    // ---------------------------------------------------------------------------------------
    // What tests and the other stand-ins use

    /** The camera object for a Store device's alias, or null when the Store has no such camera. */
    public HubCamera camera(String alias) {
        Store.Device d = alias == null ? null : store.deviceByAlias(alias);
        if (d == null) {
            HubCamera gone = alias == null ? null : cameras.remove(alias);
            if (gone != null) {
                gone.stopAll();
            }
            return null;
        }
        HubCamera camera = cameras.get(alias);
        if (camera == null || camera.device != d) {
            camera = new HubCamera(this, d);
            cameras.put(alias, camera);
        }
        return camera;
    }

    /** The logged-in sessions of an account (by account id). */
    public List<Session> sessionsOf(String accountId) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.account != null && s.account.id.equals(accountId)) {
                list.add(s);
            }
        }
        return list;
    }

    public boolean isLoggedIn(String accountId) {
        return !sessionsOf(accountId).isEmpty();
    }

    /** Pushes a text command ("cmd|devId|...|") to every session of the account; false when none. */
    public boolean push(String accountId, String command) {
        boolean sent = false;
        for (Session s : sessionsOf(accountId)) {
            sent |= s.sendText(command);
        }
        return sent;
    }

    /** Pushes a command to every account that sees the camera. */
    void pushToViewers(Store.Device d, String command) {
        for (String id : viewers(d)) {
            push(id, command);
        }
    }

    private List<String> viewers(Store.Device d) {
        List<String> ids = new ArrayList<>();
        ids.add(d.ownerId);
        ids.addAll(d.sharedWith.keySet());
        return ids;
    }

    /** Tells the account's apps that they were logged in elsewhere, and ends their REST sessions. */
    public boolean kickOut(String accountId) {
        List<Session> list = sessionsOf(accountId);
        // The app logs itself out (408) on kick-out; the REST session ends here at once.
        for (Session s : list) {
            s.sendText("kick-out|system|");
            store.closeSession(s.sid);
        }
        return !list.isEmpty();
    }

    /** Tells the owner's and viewers' apps about a camera that has joined the account. */
    public void announceAdded(Store.Device d) {
        Store.Account owner = store.accountById(d.ownerId);
        String from = owner == null ? "system" : owner.alias;
        pushToViewers(d, "add-device|" + from + "|" + d.alias + "|" + status(d) + "|" + d.name + "|");
        HubCamera camera = camera(d.alias);
        if (camera != null) {
            pushToViewers(d, camera.deviceInfoCommand());
        }
    }

    /** Tells the apps that had the camera that it is gone; call before or after removing it from the Store. */
    public void announceRemoved(Store.Device d) {
        pushToViewers(d, "rem-device|system|" + d.alias + "|");
        HubCamera gone = cameras.remove(d.alias);
        if (gone != null) {
            gone.stopAll();
        }
    }

    static int status(Store.Device d) {
        return (d.online ? STATUS_ONLINE : STATUS_OFFLINE) | (d.upgradeInProgress ? STATUS_UPGRADING : 0);
    }

    // ---------------------------------------------------------------------------------------
    // Login reply

    Properties loginProperties(Store.Account a, String sid) {
        String cloud = "https://" + StandIns.HOST + ":" + standIns.cloudPort;
        Properties p = new Properties();
        p.setProperty("sid", sid);
        p.setProperty("id", a.id);
        p.setProperty("alias", a.alias);
        p.setProperty("CX_UNAME", a.username);
        StringBuilder self = new StringBuilder();
        StringBuilder buddies = new StringBuilder();
        for (Store.Device d : store.devicesVisibleTo(a.id)) {
            String name = wireName(d.name);
            if (a.id.equals(d.ownerId)) {
                self.append(d.alias).append(",0,").append(status(d)).append(",0,0,").append(name).append('\n');
            } else {
                Store.Account owner = store.accountById(d.ownerId);
                String ownerAlias = owner == null ? "" : owner.alias;
                buddies.append(d.alias).append(',').append(ownerAlias).append(',').append(status(d))
                        .append(',').append(name).append('\n');
            }
        }
        p.setProperty("self-list", self.toString());
        p.setProperty("buddy-list", buddies.toString());
        p.setProperty("user-type", "0");
        p.setProperty("global-ip", StandIns.HOST);
        p.setProperty("restAPIBaseUrlString", cloud + "/cxs/api");
        p.setProperty("apiHost", cloud);
        p.setProperty("websiteHost", cloud);
        p.setProperty("pushNotificationRegistrationURLString", cloud + "/push/register?task=register"
                + "&appname={{appName}}&appversion={{appVersion}}&deviceuid={{deviceUuid}}"
                + "&devicetoken={{deviceToken}}&devicename={{deviceName}}&devicemodel={{deviceModel}}"
                + "&deviceversion={{deviceSystemVersion}}&pushbadge={{pushBadge}}&pushalert={{pushAlert}}"
                + "&pushsound={{pushSound}}&os={{os}}&seedonk_user={{username}}");
        p.setProperty("video-channel-host", StandIns.HOST);
        p.setProperty("video-channel-port-aes", Integer.toString(relay.videoPort));
        p.setProperty("video-channel-port-tls", Integer.toString(relay.videoPort));
        p.setProperty("audio-channel-host", StandIns.HOST);
        p.setProperty("audio-channel-port-aes", Integer.toString(relay.audioPort));
        p.setProperty("audio-channel-port-tls", Integer.toString(relay.audioPort));
        return p;
    }

    /**
     * Names in the lists travel as UTF-8 bytes read one char per byte (the app re-decodes them),
     * with commas escaped.
     */
    static String wireName(String name) {
        String n = (name == null ? "" : name).replace(",", "&#44;").replace("\n", " ");
        return new String(n.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------------------------------
    // CXNET framing

    static CxnetParser packet(int service, int action, byte[] from, long to) throws Exception {
        CxnetParser p = new CxnetParser();
        p.setName(65);
        p.setVersion(3);
        p.setServiceID(service);
        p.setServerID("**");
        p.setCryptoID(2);
        p.setActionID(action);
        p.setDir(0);
        p.setFrom(from);
        p.setTo(to);
        p.setOptions();
        p.setData();
        return p;
    }

    /** Reads one packet; null at the end of the stream. */
    static CxnetParser read(DataInputStream in) throws IOException {
        CxnetParser p = new CxnetParser();
        try {
            p.Read(in);
            return p;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /** One app connection to the hub. */
    public class Session {
        private final Socket socket;
        private final DataOutputStream out;
        private final byte[] conferenceId = new byte[16];
        private final long meetingId;
        public volatile Store.Account account;
        public volatile String sid;
        private volatile boolean ended;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            random.nextBytes(conferenceId);
            meetingId = 1 + random.nextInt(1_000_000);
        }

        void run() {
            sessions.add(this);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                CxnetParser p;
                while (!ended && (p = read(in)) != null) {
                    handle(p);
                }
            } catch (Exception e) {
                // connection gone
            } finally {
                end();
            }
        }

        private void handle(CxnetParser p) throws Exception {
            int action = p.getActionID();
            if (action == 519) {
                login(p);
            } else if (account == null) {
                sendError(ERROR_GENERAL);
            } else if (action == 411 || action == 513) {
                Properties opts = p.getOl() > 0 ? p.getPropOptions() : null;
                String target = opts == null ? null : opts.getProperty("CX_DSTID");
                String text = p.getStgData();
                if (text != null) {
                    command(target, text);
                }
            } else if (action == 408) {
                store.closeSession(sid);
                end();
            }
            // 526 keep-alive and anything else: nothing to answer
        }

        private void login(CxnetParser p) throws Exception {
            Properties opts = p.getPropOptions();
            String user = opts == null ? null : opts.getProperty("CX_UNAME");
            String password = opts == null ? null : opts.getProperty("CX_PASSWD");
            // An OAuth2 login puts the access token in the user name with an empty password; a
            // token the service never issued is refused like a wrong password.
            Store.Account a = user == null || password == null ? null
                    : password.isEmpty() ? store.accountByAccessToken(user) : store.checkLogin(user, password);
            if (a == null) {
                sendError(ERROR_INVALID_CREDENTIAL);
                end();
                return;
            }
            sid = store.openSession(a);
            CxnetParser reply = packet(121, 519, conferenceId, meetingId);
            reply.setData(loginProperties(a, sid));
            write(reply);
            // Logged in only once the reply is out, so no heartbeat can come before it.
            account = a;
            for (Store.Device d : store.devicesVisibleTo(a.id)) {
                HubCamera camera = camera(d.alias);
                if (camera != null) {
                    sendText(camera.deviceInfoCommand());
                    sendText("status|" + d.alias + "|" + status(d) + "|");
                }
            }
            sendShareList();
        }

        /** The aliases each of the user's cameras is shared with ("alias,friend1,friend2"). */
        void sendShareList() {
            StringBuilder sb = new StringBuilder();
            for (Store.Device d : store.devicesVisibleTo(account.id)) {
                if (!account.id.equals(d.ownerId) || d.sharedWith.isEmpty()) {
                    continue;
                }
                sb.append(d.alias);
                for (String id : d.sharedWith.keySet()) {
                    Store.Account friend = store.accountById(id);
                    if (friend != null) {
                        sb.append(',').append(friend.alias);
                    }
                }
                sb.append('\n');
            }
            if (sb.length() > 0) {
                sendText("share-list|system|" + sb + "|");
            }
        }

        private void command(String target, String text) {
            received.add((target == null ? "" : target) + "|" + text);
            StringTokenizer tk = new StringTokenizer(text, "|");
            if (!tk.hasMoreTokens()) {
                return;
            }
            String cmd = tk.nextToken();
            if (target != null) {
                HubCamera camera = camera(target);
                if (camera != null) {
                    if (camera.mayUse(account)) {
                        camera.handle(this, cmd, text);
                    }
                    return;
                }
                Store.Account friend = store.accountByAlias(target);
                if (friend == null) {
                    friend = store.account(target);
                }
                if (friend != null) {
                    share(cmd, tk, friend);
                }
                return;
            }
            if (cmd.equals("device-private-set") || cmd.equals("device-private-unset")) {
                tk.nextToken();
                HubCamera camera = tk.hasMoreTokens() ? camera(tk.nextToken()) : null;
                if (camera != null && account.id.equals(camera.device.ownerId)) {
                    camera.privacy = cmd.equals("device-private-set");
                }
            }
        }

        /** set-share|me|alias|name|name| and unset-share|me|alias| addressed to the friend. */
        private void share(String cmd, StringTokenizer tk, Store.Account friend) {
            if (!tk.hasMoreTokens()) {
                return;
            }
            tk.nextToken();
            if (!tk.hasMoreTokens()) {
                return;
            }
            Store.Device d = store.deviceByAlias(tk.nextToken());
            if (d == null || !account.id.equals(d.ownerId)) {
                return;
            }
            if (cmd.equals("set-share")) {
                if (!d.sharedWith.containsKey(friend.id)) {
                    store.setGrant(d, friend.id, "liveAndEvent", true);
                }
                push(friend.id, "add-device|" + account.alias + "|" + d.alias + "|" + status(d) + "|" + d.name + "|");
                HubCamera camera = camera(d.alias);
                if (camera != null) {
                    push(friend.id, camera.deviceInfoCommand());
                }
            } else if (cmd.equals("unset-share")) {
                if (d.sharedWith.containsKey(friend.id)) {
                    store.setGrant(d, friend.id, null, false);
                    push(friend.id, "rem-device|" + account.alias + "|" + d.alias + "|");
                }
            }
        }

        /** Sends a text command the way the app's refresh thread reads it. */
        public boolean sendText(String text) {
            return send(411, text);
        }

        boolean send(int action, String data) {
            try {
                CxnetParser p = packet(121, action, conferenceId, meetingId);
                if (data != null) {
                    p.setData(data);
                }
                return write(p);
            } catch (Exception e) {
                return false;
            }
        }

        private void sendError(int code) throws Exception {
            CxnetParser p = packet(121, 1, conferenceId, meetingId);
            p.setOptions(code);
            write(p);
        }

        private boolean write(CxnetParser p) {
            if (ended) {
                return false;
            }
            try {
                synchronized (out) {
                    p.Write(out);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        void end() {
            if (ended) {
                return;
            }
            ended = true;
            sessions.remove(this);
            if (sid != null) {
                store.closeSession(sid);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }

        public boolean isEnded() {
            return ended;
        }
    }
}
