/*
 * Stand-in state shared by the stand-in servers (cloud REST, login/command hub, cameras): the
 * accounts, sessions and cameras that the real services would hold, kept in memory. A new Store
 * starts with the accounts and cameras of stubs/server/seed.json (system property standin.seed).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Store {

    public static class Account {
        public final String id;
        public final String username;
        public volatile String password;
        public volatile String email;
        public final String alias;
        public volatile String fullName = "";
        public volatile boolean emailVerified;
        public volatile String verificationToken;
        /** E-mail list name to its subscription {name,subscribed,descr,frequency}. */
        public final Map<String, JsonObject> emailLists = new ConcurrentHashMap<>();
        public volatile JsonObject uiSettings = new JsonObject();

        Account(String id, String username, String password, String email, String alias) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.email = email;
            this.alias = alias;
        }
    }

    public static class Device {
        public final String id;
        public final String alias;
        public volatile String name;
        public volatile String model;
        public volatile String ownerId;
        public volatile boolean online = true;
        /** Account ids this camera is shared with (direct access grants), mapped to their role id. */
        public final Map<String, String> sharedWith = new ConcurrentHashMap<>();
        /** DeviceSettings as the app reads them; displayName follows name. */
        public volatile JsonObject settings;
        public volatile JsonObject cap;
        public volatile String firmwareVer = "1.0.0";
        public volatile boolean upgradeInProgress;
        public volatile JsonObject uiSettings = new JsonObject();
        public final List<JsonObject> privacy = new CopyOnWriteArrayList<>();
        public final List<JsonObject> userAccess = new CopyOnWriteArrayList<>();
        public final List<JsonObject> invitations = new CopyOnWriteArrayList<>();
        /** The codec of the camera's video stream, as its segments' codec byte says: 2 MJPEG, 3 H.264. */
        public volatile int videoCodec = 2;

        Device(String id, String alias, String name, String model, String ownerId) {
            this.id = id;
            this.alias = alias;
            this.name = name;
            this.model = model;
            this.ownerId = ownerId;
            this.settings = defaultSettings(name);
            this.cap = defaultCapabilities();
        }
    }

    /** A direct access grant: the record behind an entry of Device.sharedWith. */
    public static class Grant {
        public final String id;
        public final String deviceId;
        public final String userId;
        public volatile String roleId;
        public volatile String status = "A";
        public volatile String lastModTime = now().toString();
        public volatile String expirationDttm;

        Grant(String id, String deviceId, String userId, String roleId) {
            this.id = id;
            this.deviceId = deviceId;
            this.userId = userId;
            this.roleId = roleId;
        }
    }

    /** A message the service would have e-mailed (sign-up verification, password reset, user name reminder). */
    public static class Mail {
        public final String to;
        public final String kind;
        public final String text;

        Mail(String to, String kind, String text) {
            this.to = to;
            this.kind = kind;
            this.text = text;
        }
    }

    public static final String SEED = System.getProperty("standin.seed", "stubs/server/seed.json");

    private static final AtomicLong ids = new AtomicLong(1000);

    private final Map<String, Account> accountsByName = new ConcurrentHashMap<>();
    private final Map<String, Device> devicesById = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    public final List<Mail> mails = new CopyOnWriteArrayList<>();
    /** Push registrations: the query fields of each call to the registration URL, by device token. */
    public final Map<String, Map<String, String>> pushRegistrations = new ConcurrentHashMap<>();
    public final List<JsonObject> activityLog = new CopyOnWriteArrayList<>();

    public Store() {
        Path seed = Paths.get(SEED);
        if (Files.isReadable(seed)) {
            try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
                load(JsonParser.parseReader(in).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + seed, e);
            }
        }
    }

    /** {"accounts":[{username,password,email,fullName}],"devices":[{alias,name,model,owner,sharedWith:{username:roleId}}]} */
    private void load(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = createAccount(a.get("username").getAsString(), a.get("password").getAsString(),
                    a.get("email").getAsString());
            account.emailVerified = true;
            if (a.has("fullName")) {
                account.fullName = a.get("fullName").getAsString();
            }
        }
        for (JsonElement e : seed.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            Device device = addDevice(account(d.get("owner").getAsString()).id, d.get("alias").getAsString(),
                    d.get("name").getAsString(), d.get("model").getAsString());
            if (d.has("sharedWith")) {
                for (Map.Entry<String, JsonElement> s : d.getAsJsonObject("sharedWith").entrySet()) {
                    setGrant(device, account(s.getKey()).id, s.getValue().getAsString(), true);
                }
            }
        }
    }

    /** The current time to the millisecond, as the service writes its dates. */
    public static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    public static String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    /** Null when the user name or the e-mail is taken. */
    public synchronized Account createAccount(String username, String password, String email) {
        for (Account a : accountsByName.values()) {
            if (a.username.equalsIgnoreCase(username) || (email != null && email.equalsIgnoreCase(a.email))) {
                return null;
            }
        }
        String id = nextId();
        Account account = new Account(id, username, password, email, username.toLowerCase());
        accountsByName.put(username.toLowerCase(), account);
        return account;
    }

    public Account account(String username) {
        return username == null ? null : accountsByName.get(username.toLowerCase());
    }

    public Account accountById(String id) {
        for (Account a : accountsByName.values()) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    public Account accountByEmail(String email) {
        for (Account a : accountsByName.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** The account when the password is right, else null. */
    public Account checkLogin(String username, String password) {
        Account a = account(username);
        return a != null && a.password.equals(password) ? a : null;
    }

    public String openSession(Account account) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, account.id);
        return sid;
    }

    public Account session(String sid) {
        String id = sid == null ? null : sessions.get(sid);
        return id == null ? null : accountById(id);
    }

    public void closeSession(String sid) {
        if (sid != null) {
            sessions.remove(sid);
        }
    }

    public synchronized Device addDevice(String ownerId, String alias, String name, String model) {
        Device d = new Device(nextId(), alias, name, model, ownerId);
        devicesById.put(d.id, d);
        return d;
    }

    public Device device(String id) {
        return devicesById.get(id);
    }

    public Device deviceByAlias(String alias) {
        for (Device d : devicesById.values()) {
            if (d.alias.equals(alias)) {
                return d;
            }
        }
        return null;
    }

    public List<Device> devices() {
        return new ArrayList<>(devicesById.values());
    }

    public void removeDevice(String id) {
        devicesById.remove(id);
    }

    /** The cameras the account owns, then those shared with it. */
    public List<Device> devicesVisibleTo(String accountId) {
        List<Device> list = new ArrayList<>();
        for (Device d : devicesById.values()) {
            if (accountId.equals(d.ownerId)) {
                list.add(d);
            }
        }
        for (Device d : devicesById.values()) {
            if (!accountId.equals(d.ownerId) && d.sharedWith.containsKey(accountId)) {
                list.add(d);
            }
        }
        return list;
    }

    /**
     * The grant records of a camera, brought in line with its sharedWith map first (sharing may
     * also change there directly): a share without a record gets one, a record whose share is
     * gone becomes inactive.
     */
    public synchronized List<Grant> grants(Device d) {
        List<Grant> list = new ArrayList<>();
        for (Map.Entry<String, String> s : d.sharedWith.entrySet()) {
            Grant g = grants.get(d.id + "/" + s.getKey());
            if (g == null) {
                g = new Grant(nextId(), d.id, s.getKey(), s.getValue());
                grants.put(d.id + "/" + s.getKey(), g);
            } else if (!"A".equals(g.status) || !s.getValue().equals(g.roleId)) {
                g.status = "A";
                g.roleId = s.getValue();
                g.lastModTime = now().toString();
            }
        }
        for (Grant g : grants.values()) {
            if (g.deviceId.equals(d.id)) {
                if ("A".equals(g.status) && !d.sharedWith.containsKey(g.userId)) {
                    g.status = "I";
                    g.lastModTime = now().toString();
                }
                list.add(g);
            }
        }
        return list;
    }

    /** Shares the camera with the account under the role (active) or ends the share. */
    public synchronized Grant setGrant(Device d, String userId, String roleId, boolean active) {
        if (active) {
            d.sharedWith.put(userId, roleId);
        } else {
            d.sharedWith.remove(userId);
        }
        grants(d);
        return grants.get(d.id + "/" + userId);
    }

    static JsonObject defaultSettings(String name) {
        JsonObject s = JsonParser.parseString("{\"timeZone\":\"UTC\","
                + "\"cam\":{\"res\":\"720p\",\"fps\":15,\"quality\":5,\"rotation\":0,\"ir\":0,\"motionEnabled\":true,"
                + "\"motionSens\":3,\"videoAutoAdjust\":true,\"burnInTimestampLive\":false,\"burnInTimestampRecording\":true,"
                + "\"motionService\":{\"notification\":{\"push\":true,\"email\":false}}},"
                + "\"mic\":{\"enabled\":true,\"eventsEnabled\":false,\"eventSens\":3},"
                + "\"spk\":{\"vol\":5,\"playbackStatus\":\"stop\",\"playbackRepeat\":false},"
                + "\"sharing\":{\"hidden\":false},\"pwr\":{\"battLvNotification\":{\"push\":false}}}").getAsJsonObject();
        s.addProperty("displayName", name);
        return s;
    }

    static JsonObject defaultCapabilities() {
        return JsonParser.parseString("{\"cam\":{\"videoAutoAdjust\":true,\"fpsMin\":1,\"fpsMax\":30,"
                + "\"fpsList\":[5,10,15,20,30],\"qualityMin\":1,\"qualityMax\":10,\"motion\":true,\"motionSensMin\":1,"
                + "\"motionSensMax\":5,\"ir\":true,\"rotationList\":[0,180],\"rtp\":true,\"recordingType\":\"video\","
                + "\"resList\":[{\"id\":\"720p\",\"descr\":\"HD\",\"w\":1280,\"h\":720},{\"id\":\"360p\",\"descr\":\"SD\",\"w\":640,\"h\":360}],"
                + "\"motionService\":{\"eventType\":\"MOTION_MP4\",\"storageDays\":7,"
                + "\"notification\":{\"push\":true,\"email\":true}},\"burnInTimestampLive\":true,"
                + "\"burnInTimestampRecording\":true,\"p2pDirect\":false},"
                + "\"event\":{},\"mic\":{\"events\":true},"
                + "\"spk\":{\"talkback\":true,\"fullDuplex\":false,\"volMin\":0,\"volMax\":10,\"playback\":true,"
                + "\"playbackRepeat\":true,\"playbackTrackList\":[],\"playbackSleepTimer\":false},"
                + "\"pwr\":{\"battLvNotification\":{\"push\":false}}}").getAsJsonObject();
    }

    /** Copies b into a: objects merge key by key, anything else (arrays included) replaces. */
    public static void deepMerge(JsonObject a, JsonObject b) {
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            JsonElement old = a.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                deepMerge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                a.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    /** The account with this alias (the name the hub and the cameras use), or null. */
    public Account accountByAlias(String alias) {
        for (Account a : accountsByName.values()) {
            if (a.alias.equals(alias)) {
                return a;
            }
        }
        return null;
    }

    /** OAuth2 access tokens the service has issued, by token: the account id each signs in. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    /** Issues an access token for the account, as the service's OAuth server does for a linked app. */
    public String issueAccessToken(Account account) {
        String token = "at-" + nextId() + "-" + Long.toHexString(System.nanoTime());
        accessTokens.put(token, account.id);
        return token;
    }

    /** The account an access token signs in, or null for a token never issued. */
    public Account accountByAccessToken(String token) {
        String id = token == null ? null : accessTokens.get(token);
        return id == null ? null : accountById(id);
    }

    /**
     * A release of the app in the service's version table, which /util/appVersionSupport reads. A
     * release whose supportedThrough date has passed is no longer supported, whatever its status.
     */
    public static class AppRelease {
        public final String appId;
        public final String osType;
        public final String version;
        /** SUPPORTED, DEPRECATED or UNSUPPORTED. */
        public volatile String status;
        public volatile Instant supportedThrough;
        public volatile String appName = "Tend Secure";
        public volatile String appStoreId;
        public volatile String minOsVersion = "5.0";
        public volatile String shortDescr;

        public AppRelease(String appId, String osType, String version, String status) {
            this.appId = appId;
            this.osType = osType;
            this.version = version;
            this.status = status;
        }
    }

    /** The app's releases the service lists; a release not listed is SUPPORTED. */
    public final List<AppRelease> appReleases = new CopyOnWriteArrayList<>();

    public AppRelease addAppRelease(String appId, String osType, String version, String status) {
        AppRelease release = new AppRelease(appId, osType, version, status);
        appReleases.add(release);
        return release;
    }

    /** The listed release of the app for this OS and version, or null. */
    public AppRelease appRelease(String appId, String osType, String version) {
        for (AppRelease r : appReleases) {
            if (r.appId.equals(appId) && r.osType.equalsIgnoreCase(osType) && r.version.equals(version)) {
                return r;
            }
        }
        return null;
    }

    /** The latest listed release of the app for this OS that is later than the version, or null. */
    public AppRelease newerAppRelease(String appId, String osType, String version) {
        AppRelease newest = null;
        for (AppRelease r : appReleases) {
            if (r.appId.equals(appId) && r.osType.equalsIgnoreCase(osType) && compareVersions(r.version, version) > 0
                    && (newest == null || compareVersions(r.version, newest.version) > 0)) {
                newest = r;
            }
        }
        return newest;
    }

    /** Compares dotted versions number by number ("1.10" is later than "1.9"); a missing number is 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(number(x, i), number(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The location the service has placed each camera in, by camera id, as the camera status
     * reports it ({latitude, longitude, isEu, isBipaRestricted, regionCode, countryCode}).
     */
    public final Map<String, JsonObject> geoLocations = new ConcurrentHashMap<>();
}
