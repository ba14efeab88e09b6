/*
 * Stand-in for the cloud service over HTTPS on 127.0.0.1 (StandIns.cloudPort): the REST API under
 * /cxs/api (sign-up and account recovery, the user, friends, roles, cameras with their settings,
 * firmware, audio, sharing, events, schedulers, highlights, services, faces, UI settings, app
 * version support, activity log), and the website host's /app/c/url.json with the simple pages it
 * names, the push registration URL (/push/register) and the event files the cameras upload
 * (/media/events/{id}/image and /video, see addEvent). Calls after login carry
 * "Authorization: RenrizaSession <sid>" with a session the hub opened in the Store.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class Cloud implements HttpHandler {

    public static final String API = "/cxs/api";
    public static final String PUSH_PATH = "/push/register";
    /** The firmware the service offers to every camera; an older firmwareVer gets an upgrade. */
    public static final String LATEST_FIRMWARE = "1.2.0";
    /** The importance of that upgrade by camera id: "C" critical, "I" important (when not set), "N" normal. */
    public static final Map<String, String> firmwareImportance = new java.util.concurrent.ConcurrentHashMap<>();
    /** Seconds a firmware upgrade or a highlight video takes. */
    public static final int WORK_SECONDS = Integer.getInteger("standin.cloudWorkSeconds", 3);

    static final String[] ROLES = {"admin", "manage", "liveAndEvent", "live", "noAccess"};
    static final String[][] ROLE_PERMISSIONS = {
            {"liveVideo", "liveAudio", "settingsCam", "settingsMic", "settingsSpk", "settingsNotification",
                    "settings.motionDetection", "settingsGeneral", "firmwareUpdate", "accessControl", "premiumService",
                    "ownerFaceLibraryView", "ownerFaceLibraryModify", "cameraControlPtz", "generateHighlightVideos",
                    "eventsFavorite", "eventsDelete", "eventsViewed", "eventsList", "eventsPlayback"},
            {"liveVideo", "liveAudio", "settingsCam", "settingsMic", "settingsSpk", "settingsNotification",
                    "settings.motionDetection", "cameraControlPtz", "generateHighlightVideos", "eventsFavorite",
                    "eventsDelete", "eventsViewed", "eventsList", "eventsPlayback", "ownerFaceLibraryView"},
            {"liveVideo", "liveAudio", "settingsNotification", "eventsViewed", "eventsList", "eventsPlayback"},
            {"liveVideo", "liveAudio"},
            {}};

    static final String[] PAGES = {"mobileServices", "tendSupport", "releaseNotes", "mobileDvr", "mobileDvrPlayEvent",
            "mobileDvrEvents", "fdfrDisabled"};
    static final String[] MODELS = {"stuart", "lynxIndoor", "lynxIndoor2", "flexi", "lynxSolar", "lynxPro", "minion"};

    /** id, name, type, length in seconds, folder. "random:<folder>" plays one of the folder's tracks. */
    static final String[][] AUDIO_TRACKS = {
            {"t1", "White noise", "noise", "600", "sleep"}, {"t2", "Rain", "noise", "600", "sleep"},
            {"t3", "Lullaby", "music", "180", "sleep"}, {"t4", "Ocean waves", "noise", "900", "sleep"},
            {"m1", "Hello there", "music", "3", "minion"}, {"m2", "Who is there?", "music", "4", "minion"}};
    static final String[] BG_MUSIC = {"calm", "upbeat", "cinematic"};

    private final StandIns standIns;
    private final Store store;
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud-later");
        t.setDaemon(true);
        return t;
    });

    /** Per account: events, schedulers, face identities (with their images), highlight status. */
    final Map<String, JsonObject> events = new ConcurrentHashMap<>();
    final Map<String, JsonObject> schedulers = new ConcurrentHashMap<>();
    final Map<String, JsonObject> faces = new ConcurrentHashMap<>();
    final Map<String, byte[]> faceImages = new ConcurrentHashMap<>();
    final Map<String, String> highlightStatus = new ConcurrentHashMap<>();
    /** Per camera: the products activated on it (trials), product id to end date. */
    final Map<String, Map<String, String>> deviceServices = new ConcurrentHashMap<>();
    final List<JsonObject> highlightJobs = new CopyOnWriteArrayList<>();

    /** Every call served, as "METHOD path status", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Every call served, as "HOST METHOD path" with the Host header the caller sent, in order. */
    public final List<String> requestHosts = new CopyOnWriteArrayList<>();

    private static volatile Cloud running;

    Cloud(StandIns standIns) {
        this.standIns = standIns;
        this.store = standIns.store;
    }

    public static Cloud start(StandIns standIns) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(StandIns.HOST, standIns.cloudPort), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(standIns.tls));
        Cloud cloud = new Cloud(standIns);
        server.createContext("/", cloud);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        running = cloud;
        return cloud;
    }

    public static Cloud running() {
        return running;
    }

    // ------------------------------------------------------------------ plumbing

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] raw;
        final String contentType;
        final Store.Account account;
        String[] args;

        Call(String method, String path, String rawQuery, byte[] raw, String contentType, Store.Account account) {
            this.method = method;
            this.path = path;
            this.raw = raw;
            this.contentType = contentType == null ? "" : contentType;
            this.account = account;
            if (rawQuery != null) {
                // Some URLs carry a second '?' ("...?version=1&?timestamp=..."): split on both.
                for (String pair : rawQuery.split("[&?]")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        JsonObject body() {
            if (raw.length == 0) {
                return new JsonObject();
            }
            JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** Matches "METHOD a/{*}/b" against this call, leaving the {*} parts in args. */
        boolean is(String method, String pattern) {
            if (!this.method.equals(method)) {
                return false;
            }
            String[] want = pattern.split("/");
            String[] have = path.split("/");
            if (want.length != have.length) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*")) {
                    found.add(decode(have[i]));
                } else if (!want[i].equals(have[i])) {
                    return false;
                }
            }
            args = found.toArray(new String[0]);
            return true;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        Reply reply;
        try {
            byte[] raw;
            try (InputStream in = x.getRequestBody()) {
                raw = in.readAllBytes();
            }
            reply = route(x, raw);
            requests.add(x.getRequestMethod() + " " + x.getRequestURI().getRawPath() + " " + reply.status);
            requestHosts.add(x.getRequestHeaders().getFirst("Host") + " " + x.getRequestMethod() + " " + x.getRequestURI().getRawPath());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, null, "internal", String.valueOf(e));
        }
        x.getResponseHeaders().set("Content-Type", reply.type);
        x.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange x, byte[] raw) {
        String path = x.getRequestURI().getRawPath();
        String method = x.getRequestMethod();
        String rawQuery = x.getRequestURI().getRawQuery();
        String contentType = x.getRequestHeaders().getFirst("Content-Type");
        if (path.startsWith(API + "/")) {
            Store.Account account = store.session(sessionId(x.getRequestHeaders().getFirst("Authorization"), "RenrizaSession "));
            Call c = new Call(method, path.substring(API.length() + 1), rawQuery, raw, contentType, account);
            Reply open = openApi(c);
            if (open != null) {
                return open;
            }
            if (account == null) {
                return error(403, null, "not-logged-in", "No valid session");
            }
            return api(c);
        }
        Store.Account account = store.session(sessionId(x.getRequestHeaders().getFirst("Cookie"), "RenrizaSession="));
        Call c = new Call(method, path.substring(1), rawQuery, raw, contentType, account);
        if (c.is("GET", "app/c/url.json")) {
            return json(200, pageUrls());
        }
        if (c.is("GET", "app/m/*")) {
            return page(c, c.args[0]);
        }
        if (c.is("GET", PUSH_PATH.substring(1))) {
            return pushRegister(c);
        }
        if (c.is("GET", "media/events/*/*")) {
            return eventFile(c, store.session(sessionId(x.getRequestHeaders().getFirst("Authorization"), "RenrizaSession ")));
        }
        return error(404, null, "not-found", method + " " + path);
    }

    private static String sessionId(String header, String prefix) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith(prefix)) {
                return part.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    static Reply json(int status, JsonObject body) {
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    static Reply ok() {
        return json(200, new JsonObject());
    }

    static Reply error(int status, String field, String code, String descr) {
        JsonObject e = new JsonObject();
        e.addProperty("field", field);
        e.addProperty("code", code);
        e.addProperty("descr", descr);
        e.addProperty("errorCode", code);
        JsonArray errors = new JsonArray();
        errors.add(e);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return json(status, body);
    }

    /** The faces API reports failures as {"reason":...}. */
    static Reply reason(int status, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("reason", reason);
        return json(status, body);
    }

    static JsonObject items(String key, Iterable<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list) {
            a.add(e);
        }
        JsonObject o = new JsonObject();
        o.add(key, a);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ------------------------------------------------------------------ no session needed

    private Reply openApi(Call c) {
        if (c.is("POST", "auth/signup")) {
            return signUp(c.body());
        }
        if (c.is("POST", "auth/forgotPassword/initiate")) {
            JsonObject b = c.body();
            Store.Account a = store.account(str(b, "username"));
            if (a == null || a.email == null || !a.email.equalsIgnoreCase(str(b, "email"))) {
                return error(404, "username", "user-not-found", "No account with this user name and e-mail");
            }
            store.mails.add(new Store.Mail(a.email, "passwordReset", "Reset the password of " + a.username
                    + ": https://" + StandIns.HOST + ":" + standIns.cloudPort + "/app/m/resetPassword?u=" + a.username));
            return ok();
        }
        if (c.is("POST", "auth/forgotUsername/initiate")) {
            Store.Account a = store.accountByEmail(str(c.body(), "email"));
            if (a == null) {
                return error(404, "email", "email-not-found", "No account with this e-mail");
            }
            store.mails.add(new Store.Mail(a.email, "usernameReminder", "Your user name is " + a.username));
            return ok();
        }
        if (c.is("GET", "util/appVersionSupport")) {
            return appVersionSupport(c);
        }
        if (c.is("POST", "activityLog/entries")) {
            JsonObject entry = c.body();
            entry.addProperty("receivedAt", Store.now().toString());
            if (c.account != null) {
                entry.addProperty("username", c.account.username);
            }
            store.activityLog.add(entry);
            return ok();
        }
        return null;
    }

    private Reply signUp(JsonObject b) {
        String username = str(b, "username");
        String password = str(b, "password");
        String email = str(b, "email");
        if (blank(username)) {
            return error(400, "username", "required", "A user name is required");
        }
        if (blank(password)) {
            return error(400, "password", "required", "A password is required");
        }
        if (blank(email) || !email.contains("@")) {
            return error(400, "email", "invalid-email", "A valid e-mail address is required");
        }
        if (store.account(username) != null) {
            return error(400, "username", "username-exists", "This user name is already taken");
        }
        if (store.accountByEmail(email) != null) {
            return error(400, "email", "email-exists", "An account with this e-mail already exists");
        }
        Store.Account a = store.createAccount(username, password, email);
        if (a == null) {
            return error(400, "username", "username-exists", "This user name is already taken");
        }
        String fullName = str(b, "fullName");
        if (blank(fullName)) {
            fullName = ((blank(str(b, "firstName")) ? "" : str(b, "firstName")) + " "
                    + (blank(str(b, "lastName")) ? "" : str(b, "lastName"))).trim();
        }
        a.fullName = fullName;
        defaultEmailLists(a);
        if (b.has("emailLists") && b.get("emailLists").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("emailLists")) {
                subscribe(a, e.getAsJsonObject());
            }
        }
        sendVerification(a);
        return ok();
    }

    private void defaultEmailLists(Store.Account a) {
        JsonObject basic = new JsonObject();
        basic.addProperty("name", "basic");
        basic.addProperty("subscribed", false);
        basic.addProperty("descr", "News and offers");
        basic.addProperty("frequency", "monthly");
        a.emailLists.put("basic", basic);
        JsonObject tips = new JsonObject();
        tips.addProperty("name", "tips");
        tips.addProperty("subscribed", false);
        tips.addProperty("descr", "Camera tips");
        tips.addProperty("frequency", "weekly");
        a.emailLists.put("tips", tips);
    }

    private static boolean subscribe(Store.Account a, JsonObject s) {
        String name = str(s, "name");
        JsonObject list = name == null ? null : a.emailLists.get(name);
        if (list == null) {
            return false;
        }
        if (s.has("subscribed")) {
            list.addProperty("subscribed", s.get("subscribed").getAsBoolean());
        }
        if (s.has("frequency") && !s.get("frequency").isJsonNull()) {
            list.addProperty("frequency", s.get("frequency").getAsString());
        }
        return true;
    }

    private void sendVerification(Store.Account a) {
        a.emailVerified = false;
        a.verificationToken = Store.nextId() + Long.toHexString(System.nanoTime());
        store.mails.add(new Store.Mail(a.email, "verifyEmail", "Verify your e-mail: userId=" + a.id
                + " token=" + a.verificationToken));
    }

    /** The caller's release as Store.appReleases lists it, and the latest later release if there is one. */
    private Reply appVersionSupport(Call c) {
        String appId = c.query.getOrDefault("appId", "com.elmevel.tendsecure");
        String osType = c.query.getOrDefault("osType", "Android");
        String version = c.query.get("currentVersion");
        Store.AppRelease current = store.appRelease(appId, osType, version);
        if (current == null) {
            current = new Store.AppRelease(appId, osType, version, "SUPPORTED");
        }
        JsonObject body = new JsonObject();
        body.add("currentVersion", release(current, c.query.get("sdkVersion")));
        Store.AppRelease newer = store.newerAppRelease(appId, osType, version);
        if (newer != null) {
            body.add("newVersion", release(newer, c.query.get("sdkVersion")));
        }
        return json(200, body);
    }

    private static JsonObject release(Store.AppRelease r, String sdk) {
        JsonObject o = new JsonObject();
        o.addProperty("appId", r.appId);
        o.addProperty("appName", r.appName);
        o.addProperty("app", r.version);
        o.addProperty("sdk", sdk);
        o.addProperty("status", r.status);
        o.addProperty("minOsVersion", r.minOsVersion);
        if (r.supportedThrough != null) {
            o.addProperty("supportedThrough", r.supportedThrough.toString());
        }
        if (r.appStoreId != null) {
            o.addProperty("appStoreId", r.appStoreId);
        }
        if (r.shortDescr != null) {
            o.addProperty("shortDescr", r.shortDescr);
        }
        return o;
    }

    // ------------------------------------------------------------------ website host

    private JsonObject pageUrls() {
        JsonObject urls = new JsonObject();
        for (String key : PAGES) {
            urls.add(key, pageUrl(key));
        }
        for (String model : MODELS) {
            urls.add(model + "ProductSupport", pageUrl(model + "ProductSupport"));
            urls.add(model + "SetupVideo", pageUrl(model + "SetupVideo"));
        }
        return urls;
    }

    private static JsonObject pageUrl(String key) {
        JsonObject u = new JsonObject();
        u.addProperty("urlPattern", "{{authority}}/app/m/" + key + "{{params}}");
        JsonArray params = new JsonArray();
        for (String p : new String[] {"locale", "partnerId", "appVersion", "userId"}) {
            params.add(p);
        }
        u.add("params", params);
        JsonArray route = new JsonArray();
        if (key.equals("mobileDvrPlayEvent")) {
            route.add("eventId");
            u.addProperty("urlPattern", "{{authority}}/app/m/" + key + "{{routeParams}}");
        } else if (key.equals("mobileDvr")) {
            route.add("filterModel");
        }
        u.add("routeParams", route);
        u.addProperty("descr", key);
        return u;
    }

    private Reply page(Call c, String key) {
        if (key.equals("acceptInvitation")) {
            return acceptInvitation(c);
        }
        StringBuilder html = new StringBuilder("<html><head><title>" + key + "</title></head><body><h1>" + key + "</h1>");
        if (key.startsWith("mobileDvr")) {
            if (c.account == null) {
                html.append("<p>Please log in.</p>");
            } else {
                for (JsonObject e : eventsVisibleTo(c.account, null, null)) {
                    if (c.query.get("eventId") == null || c.query.get("eventId").equals(str(e, "id"))) {
                        html.append("<p>").append(str(e, "dttm")).append(' ').append(str(e, "type")).append(' ')
                                .append(str(e, "deviceAlias")).append("</p>");
                    }
                }
            }
        } else if (c.account != null) {
            html.append("<p>").append(c.account.username).append("</p>");
        }
        html.append("</body></html>");
        return new Reply(200, html.toString().getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }

    /** The link of an invitation mail, opened by the invited account (session cookie): the camera is shared with it. */
    private Reply acceptInvitation(Call c) {
        String id = c.query.get("id");
        for (Store.Device d : store.devices()) {
            for (JsonObject inv : d.invitations) {
                if (!String.valueOf(id).equals(str(inv, "id"))) {
                    continue;
                }
                if (c.account == null) {
                    return error(403, null, "not-logged-in", "Log in to accept the invitation");
                }
                if (!"A".equals(str(inv, "status")) || Store.now().toString().compareTo(str(inv, "expirationDttm")) > 0
                        || !c.account.email.equalsIgnoreCase(str(inv, "emailAddress"))) {
                    return error(400, "id", "invitation-invalid", "This invitation is no longer valid");
                }
                String roleId = str(inv, "roleId");
                if (blank(roleId) && inv.has("roleIdList") && inv.getAsJsonArray("roleIdList").size() > 0) {
                    roleId = inv.getAsJsonArray("roleIdList").get(0).getAsString();
                }
                store.setGrant(d, c.account.id, blank(roleId) ? "liveAndEvent" : roleId, true);
                inv.addProperty("status", "Accepted");
                return new Reply(200, ("<html><body><p>You can now see " + d.name + ".</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
            }
        }
        return error(404, "id", "not-found", "No such invitation");
    }

    private Reply pushRegister(Call c) {
        String token = c.query.get("devicetoken");
        if (blank(token) || (blank(c.query.get("username")) && blank(c.query.get("seedonk_user")))) {
            return error(400, "devicetoken", "required", "devicetoken and username are required");
        }
        store.pushRegistrations.put(token, new LinkedHashMap<>(c.query));
        return new Reply(200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    // ------------------------------------------------------------------ with a session

    private Reply api(Call c) {
        Store.Account me = c.account;
        if (c.is("POST", "auth/changePassword")) {
            JsonObject b = c.body();
            if (!me.password.equals(str(b, "oldPassword"))) {
                return error(400, "oldPassword", "invalid-password", "The current password is wrong");
            }
            if (blank(str(b, "newPassword"))) {
                return error(400, "newPassword", "required", "A new password is required");
            }
            me.password = str(b, "newPassword");
            return ok();
        }
        if (c.is("GET", "oauthServer/codeGrant")) {
            JsonObject o = new JsonObject();
            o.addProperty("code", Store.nextId() + Long.toHexString(System.nanoTime()));
            return json(200, o);
        }
        if (c.path.startsWith("users/")) {
            return users(c, me);
        }
        if (c.is("GET", "friends")) {
            List<JsonElement> list = new ArrayList<>();
            for (Store.Account f : friends(me)) {
                list.add(user(f, false));
            }
            return json(200, items("items", list));
        }
        if (c.is("DELETE", "friends/*")) {
            Store.Account f = store.accountById(c.args[0]);
            if (f == null || !friends(me).contains(f)) {
                return error(404, "userId", "not-found", "No such friend");
            }
            for (Store.Device d : store.devicesVisibleTo(me.id)) {
                if (d.ownerId.equals(me.id)) {
                    store.setGrant(d, f.id, null, false);
                } else if (d.ownerId.equals(f.id)) {
                    store.setGrant(d, me.id, null, false);
                }
            }
            return ok();
        }
        if (c.is("GET", "accessControl/roles")) {
            return json(200, roles());
        }
        if (c.path.startsWith("uiSettings/")) {
            return uiSettings(c, me);
        }
        if (c.path.equals("devices") || c.path.startsWith("devices/")) {
            return devices(c, me);
        }
        if (c.is("POST", "share/invite")) {
            JsonObject b = c.body();
            if (!b.has("emails") || b.getAsJsonArray("emails").size() == 0) {
                return error(400, "emails", "required", "At least one e-mail is required");
            }
            for (JsonElement e : b.getAsJsonArray("emails")) {
                store.mails.add(new Store.Mail(e.getAsString(), "shareInvite", me.username + " invites you"
                        + (b.has("camAlias") ? " to camera " + str(b, "camAlias") : "")
                        + (b.has("note") ? ": " + str(b, "note") : "")));
            }
            return ok();
        }
        if (c.path.equals("events") || c.path.startsWith("events/")) {
            return events(c, me);
        }
        if (c.path.equals("schedulers") || c.path.startsWith("schedulers/")) {
            return schedulers(c, me);
        }
        if (c.path.startsWith("highlights/")) {
            return highlights(c, me);
        }
        if (c.path.startsWith("services/") || c.path.startsWith("service/")) {
            return services(c, me);
        }
        if (c.path.startsWith("faces/")) {
            return faces(c, me);
        }
        return error(404, null, "not-found", c.method + " " + c.path);
    }

    private Reply users(Call c, Store.Account me) {
        if (c.is("GET", "users/self")) {
            return json(200, user(me, true));
        }
        if (c.is("PUT", "users/self")) {
            JsonObject b = c.body();
            String email = str(b, "email");
            if (!blank(email) && !email.equalsIgnoreCase(me.email)) {
                Store.Account other = store.accountByEmail(email);
                if (other != null) {
                    return error(400, "email", "email-exists", "An account with this e-mail already exists");
                }
                me.email = email;
                sendVerification(me);
            }
            if (b.has("fullName") && !b.get("fullName").isJsonNull()) {
                me.fullName = b.get("fullName").getAsString();
            }
            return json(200, user(me, true));
        }
        if (c.is("POST", "users/self/do/verifyEmail")) {
            JsonObject b = c.body();
            if (me.verificationToken == null || !me.verificationToken.equals(str(b, "token"))) {
                return error(400, "token", "invalid-token", "The verification token is not valid");
            }
            me.emailVerified = true;
            me.verificationToken = null;
            return ok();
        }
        if (c.is("POST", "users/self/do/resendEmailVerification")) {
            if (me.emailVerified) {
                return error(400, "email", "already-verified", "The e-mail is already verified");
            }
            sendVerification(me);
            return ok();
        }
        if (c.is("GET", "users/self/emailLists")) {
            if (me.emailLists.isEmpty()) {
                defaultEmailLists(me);
            }
            return json(200, items("items", new ArrayList<>(me.emailLists.values())));
        }
        if (c.is("PUT", "users/self/emailLists/*")) {
            if (me.emailLists.isEmpty()) {
                defaultEmailLists(me);
            }
            JsonObject b = c.body();
            b.addProperty("name", c.args[0]);
            if (!subscribe(me, b)) {
                return error(404, "name", "not-found", "No e-mail list " + c.args[0]);
            }
            return json(200, me.emailLists.get(c.args[0]));
        }
        return error(404, null, "not-found", c.method + " " + c.path);
    }

    static JsonObject user(Store.Account a, boolean self) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("alias", a.alias);
        u.addProperty("username", a.username);
        u.addProperty("fullName", a.fullName);
        if (self) {
            u.addProperty("email", a.email);
            u.addProperty("emailVerified", a.emailVerified);
            u.addProperty("emailVerificationRequired", !a.emailVerified);
            u.addProperty("emailVerificationSent", a.verificationToken != null);
        }
        return u;
    }

    /** The owners of the cameras shared with the account and the accounts its cameras are shared with. */
    private List<Store.Account> friends(Store.Account me) {
        Set<String> ids = new LinkedHashSet<>();
        for (Store.Device d : store.devicesVisibleTo(me.id)) {
            if (d.ownerId.equals(me.id)) {
                ids.addAll(d.sharedWith.keySet());
            } else {
                ids.add(d.ownerId);
            }
        }
        List<Store.Account> list = new ArrayList<>();
        for (String id : ids) {
            Store.Account a = store.accountById(id);
            if (a != null) {
                list.add(a);
            }
        }
        return list;
    }

    static JsonObject roles() {
        List<JsonElement> list = new ArrayList<>();
        for (int i = 0; i < ROLES.length; i++) {
            JsonObject r = new JsonObject();
            r.addProperty("id", ROLES[i]);
            r.addProperty("name", ROLES[i]);
            r.addProperty("descr", ROLES[i]);
            r.addProperty("status", "A");
            r.addProperty("sort", Integer.toString(i + 1));
            JsonArray perms = new JsonArray();
            for (String p : ROLE_PERMISSIONS[i]) {
                JsonObject perm = new JsonObject();
                perm.addProperty("id", p);
                perm.addProperty("name", p);
                perm.addProperty("descr", p);
                perm.addProperty("status", "A");
                perms.add(perm);
            }
            r.add("permissions", perms);
            list.add(r);
        }
        return items("items", list);
    }

    static boolean roleHas(String roleId, String permission) {
        int i = Arrays.asList(ROLES).indexOf(roleId);
        return i >= 0 && Arrays.asList(ROLE_PERMISSIONS[i]).contains(permission);
    }

    private Reply uiSettings(Call c, Store.Account me) {
        if (c.is("GET", "uiSettings/user")) {
            return json(200, me.uiSettings);
        }
        if (c.is("POST", "uiSettings/user")) {
            me.uiSettings = c.body();
            return ok();
        }
        if (c.is("GET", "uiSettings/devices/*") || c.is("POST", "uiSettings/devices/*")) {
            Store.Device d = visibleDevice(me, c.args[0]);
            if (d == null) {
                return error(404, "deviceId", "not-found", "No such camera");
            }
            if (c.method.equals("GET")) {
                return json(200, d.uiSettings);
            }
            d.uiSettings = c.body();
            return ok();
        }
        return error(404, null, "not-found", c.method + " " + c.path);
    }

    // ------------------------------------------------------------------ cameras

    private Store.Device visibleDevice(Store.Account me, String id) {
        Store.Device d = store.device(id);
        if (d == null) {
            d = store.deviceByAlias(id);
        }
        return d != null && (d.ownerId.equals(me.id) || d.sharedWith.containsKey(me.id)) ? d : null;
    }

    /**
     * The permissions a settings change needs, by the parts it touches: name and time zone
     * settingsGeneral, notification flags settingsNotification, motion detection
     * settings.motionDetection, the microphone settingsMic, the speaker settingsSpk, the rest
     * settingsCam.
     */
    static Set<String> settingsPermissions(JsonObject diff) {
        Set<String> needed = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> e : diff.entrySet()) {
            String key = e.getKey();
            JsonObject part = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : new JsonObject();
            if (key.equals("displayName") || key.equals("timeZone")) {
                needed.add("settingsGeneral");
            } else if (key.equals("pwr")) {
                needed.add("settingsNotification");
            } else if (key.equals("spk")) {
                needed.add("settingsSpk");
            } else if (key.equals("mic") || key.equals("cam")) {
                String service = key.equals("mic") ? "eventService" : "motionService";
                for (Map.Entry<String, JsonElement> p : part.entrySet()) {
                    if (p.getKey().equals(service) && p.getValue().isJsonObject()
                            && p.getValue().getAsJsonObject().keySet().equals(Set.of("notification"))) {
                        needed.add("settingsNotification");
                    } else if (key.equals("mic")) {
                        needed.add("settingsMic");
                    } else if (p.getKey().startsWith("motion")) {
                        needed.add("settings.motionDetection");
                    } else {
                        needed.add("settingsCam");
                    }
                }
            } else {
                needed.add("settingsCam");
            }
        }
        return needed;
    }

    private static boolean may(Store.Account me, Store.Device d, String permission) {
        return d.ownerId.equals(me.id) || roleHas(d.sharedWith.get(me.id), permission);
    }

    JsonObject deviceInfo(Store.Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("alias", d.alias);
        Store.Account owner = store.accountById(d.ownerId);
        JsonObject ownership = new JsonObject();
        ownership.addProperty("ownerId", d.ownerId);
        if (owner != null) {
            ownership.addProperty("ownerUsername", owner.username);
            ownership.addProperty("ownerDisplayName", blank(owner.fullName) ? owner.username : owner.fullName);
        }
        ownership.addProperty("shareCount", d.sharedWith.size());
        o.add("ownership", ownership);
        JsonObject status = new JsonObject();
        status.addProperty("online", d.online);
        status.addProperty("upgradeInProgress", d.upgradeInProgress);
        JsonObject geo = store.geoLocations.get(d.id);
        if (geo != null) {
            status.add("geoLocation", geo.deepCopy());
        }
        o.add("status", status);
        JsonObject hw = new JsonObject();
        hw.addProperty("platform", "Tend:" + d.model);
        hw.addProperty("partnerId", "Tend");
        hw.addProperty("model", d.model);
        hw.addProperty("firmwareVer", d.firmwareVer);
        o.add("hw", hw);
        JsonObject cap = d.cap.deepCopy();
        if (cap.has("spk")) {
            cap.getAsJsonObject("spk").add("playbackTrackList", tracks());
        }
        o.add("cap", cap);
        JsonObject settings = d.settings.deepCopy();
        settings.addProperty("displayName", d.name);
        o.add("settings", settings);
        return o;
    }

    private Reply devices(Call c, Store.Account me) {
        if (c.is("GET", "devices")) {
            boolean mineOnly = "true".equals(c.query.get("mineOnly"));
            boolean friendsOnly = "true".equals(c.query.get("friendsOnly"));
            boolean onlineOnly = "true".equals(c.query.get("onlineOnly"));
            List<JsonElement> list = new ArrayList<>();
            for (Store.Device d : store.devicesVisibleTo(me.id)) {
                boolean mine = d.ownerId.equals(me.id);
                if ((mineOnly && !mine) || (friendsOnly && mine) || (onlineOnly && !d.online)) {
                    continue;
                }
                if ("true".equals(c.query.get("lightweight"))) {
                    JsonObject light = new JsonObject();
                    light.addProperty("id", d.id);
                    light.addProperty("alias", d.alias);
                    light.addProperty("name", d.name);
                    light.addProperty("online", d.online);
                    list.add(light);
                } else {
                    list.add(deviceInfo(d));
                }
            }
            return json(200, items("items", list));
        }
        if (c.is("GET", "devices/myAccessLevels")) {
            List<JsonElement> list = new ArrayList<>();
            for (Store.Device d : store.devicesVisibleTo(me.id)) {
                JsonObject level = new JsonObject();
                level.addProperty("deviceId", d.id);
                level.addProperty("userId", me.id);
                boolean owner = d.ownerId.equals(me.id);
                level.addProperty("owner", owner);
                level.addProperty("roleId", owner ? "admin" : d.sharedWith.get(me.id));
                if (!owner) {
                    for (Store.Grant g : store.grants(d)) {
                        if (g.userId.equals(me.id) && "A".equals(g.status)) {
                            level.add("directGrant", grant(g));
                            JsonObject wrapped = new JsonObject();
                            wrapped.add("directGrant", grant(g));
                            JsonArray grants = new JsonArray();
                            grants.add(wrapped);
                            level.add("grants", grants);
                        }
                    }
                }
                list.add(level);
            }
            return json(200, items("items", list));
        }
        if (c.is("GET", "devices/directAccessGrantsForAllDevices")) {
            List<JsonElement> list = new ArrayList<>();
            for (Store.Device d : store.devicesVisibleTo(me.id)) {
                for (Store.Grant g : store.grants(d)) {
                    if (d.ownerId.equals(me.id) || g.userId.equals(me.id)) {
                        list.add(grant(g));
                    }
                }
            }
            return json(200, items("items", list));
        }
        if (c.is("GET", "devices/userInvitationsForAllDevices")) {
            List<JsonElement> list = new ArrayList<>();
            for (Store.Device d : store.devicesVisibleTo(me.id)) {
                if (d.ownerId.equals(me.id)) {
                    list.addAll(d.invitations);
                }
            }
            return json(200, items("items", list));
        }
        if (c.is("GET", "devices/userAccessForAllDevices")) {
            List<JsonElement> list = new ArrayList<>();
            for (Store.Device d : store.devicesVisibleTo(me.id)) {
                for (JsonObject ua : d.userAccess) {
                    if (d.ownerId.equals(me.id) || me.id.equals(str(ua, "userId"))) {
                        list.add(ua);
                    }
                }
            }
            return json(200, items("items", list));
        }
        String[] parts = c.path.split("/");
        Store.Device d = parts.length > 1 ? visibleDevice(me, decode(parts[1])) : null;
        if (d == null) {
            return error(404, "deviceId", "not-found", "No such camera");
        }
        boolean owner = d.ownerId.equals(me.id);
        if (c.is("GET", "devices/*")) {
            return json(200, deviceInfo(d));
        }
        if (c.is("DELETE", "devices/*")) {
            if (owner) {
                if (Hub.get() != null) {
                    Hub.get().announceRemoved(d);
                }
                store.removeDevice(d.id);
            } else {
                store.setGrant(d, me.id, null, false);
            }
            return ok();
        }
        if (c.is("GET", "devices/*/cap")) {
            return json(200, d.cap);
        }
        if (c.is("GET", "devices/*/settings")) {
            JsonObject settings = d.settings.deepCopy();
            settings.addProperty("displayName", d.name);
            return json(200, settings);
        }
        if (c.is("PUT", "devices/*/settings")) {
            JsonObject diff = c.body();
            for (String permission : settingsPermissions(diff)) {
                if (!may(me, d, permission)) {
                    return error(403, "deviceId", "forbidden", "Not allowed to change this camera");
                }
            }
            synchronized (d) {
                diff = listsInFull(d.settings, diff);
                Store.deepMerge(d.settings, diff);
                if (!blank(str(diff, "displayName"))) {
                    d.name = str(diff, "displayName");
                }
                HubCamera camera = diff.size() > 0 && Hub.get() != null ? Hub.get().camera(d.alias) : null;
                if (camera != null) {
                    camera.applySettings(diff);
                }
                JsonObject settings = d.settings.deepCopy();
                settings.addProperty("displayName", d.name);
                return json(200, settings);
            }
        }
        if (c.is("GET", "devices/*/hw/firmwareInfo")) {
            JsonObject info = new JsonObject();
            info.addProperty("currentVersion", d.firmwareVer);
            if (compareVersions(d.firmwareVer, LATEST_FIRMWARE) < 0 && !d.upgradeInProgress) {
                JsonObject up = new JsonObject();
                up.addProperty("version", LATEST_FIRMWARE);
                up.addProperty("releaseDttm", "2026-01-01T00:00:00.000Z");
                up.addProperty("importanceLevel", firmwareImportance.getOrDefault(d.id, "I"));
                up.addProperty("releaseNotesPlainText", "Firmware " + LATEST_FIRMWARE + ": improvements.");
                up.addProperty("releaseNotesHtml", "<p>Firmware " + LATEST_FIRMWARE + ": improvements.</p>");
                info.add("upgradeAvailable", up);
            }
            return json(200, info);
        }
        if (c.is("POST", "devices/*/hw/do/startFwUpgrade")) {
            if (!may(me, d, "firmwareUpdate")) {
                return error(403, "deviceId", "forbidden", "Not allowed to upgrade this camera");
            }
            if (compareVersions(d.firmwareVer, LATEST_FIRMWARE) >= 0) {
                return error(400, "firmware", "up-to-date", "The firmware is up to date");
            }
            if (!d.online) {
                return error(400, "deviceId", "offline", "The camera is offline");
            }
            d.upgradeInProgress = true;
            Hub.get().camera(d.alias).report();
            later.schedule(() -> {
                d.firmwareVer = LATEST_FIRMWARE;
                d.upgradeInProgress = false;
                Hub.get().camera(d.alias).report();
            }, WORK_SECONDS, TimeUnit.SECONDS);
            return ok();
        }
        if (c.is("GET", "devices/*/audio/tracks")) {
            JsonObject o = new JsonObject();
            o.add("items", tracks());
            return json(200, o);
        }
        if (c.is("POST", "devices/*/audio/player/do/play")) {
            String trackId = str(c.body(), "trackId");
            List<String> candidates = new ArrayList<>();
            for (String[] t : AUDIO_TRACKS) {
                if (t[0].equals(trackId) || ("random:" + t[4]).equals(trackId)) {
                    candidates.add(t[0]);
                }
            }
            if (candidates.isEmpty()) {
                return error(404, "trackId", "not-found", "No such track");
            }
            JsonObject spk = new JsonObject();
            spk.addProperty("playbackTrack", candidates.get((int) (Math.random() * candidates.size())));
            spk.addProperty("playbackStatus", "play");
            spk.addProperty("playbackPositionSec", 0);
            JsonObject diff = new JsonObject();
            diff.add("spk", spk);
            Store.deepMerge(d.settings, diff);
            if (Hub.get() != null && Hub.get().camera(d.alias) != null) {
                Hub.get().camera(d.alias).applySettings(diff);
            }
            return ok();
        }
        if (c.is("GET", "devices/*/cam/frame")) {
            return new Reply(200, frame(d), "image/jpeg");
        }
        if (c.path.contains("/privacy") || c.path.contains("/userAccess") || c.path.contains("/directAccessGrants")
                || c.path.contains("/userInvitations") || c.path.contains("/do/sendUserInvitation")) {
            if (!owner && !may(me, d, "accessControl")) {
                return error(403, "deviceId", "forbidden", "Only the owner manages access to this camera");
            }
            return access(c, d);
        }
        return error(404, null, "not-found", c.method + " " + c.path);
    }

    private Reply access(Call c, Store.Device d) {
        if (c.is("GET", "devices/*/privacy")) {
            return json(200, items("privacyList", d.privacy));
        }
        if (c.is("GET", "devices/*/userAccess")) {
            return json(200, items("userAccessList", d.userAccess));
        }
        if (c.is("POST", "devices/*/privacy") || c.is("POST", "devices/*/userAccess")) {
            JsonObject item = c.body();
            item.addProperty("id", Store.nextId());
            item.addProperty("deviceId", d.id);
            (c.path.endsWith("privacy") ? d.privacy : d.userAccess).add(item);
            return json(200, item);
        }
        if (c.is("PUT", "devices/*/privacy/*") || c.is("PUT", "devices/*/userAccess/*")
                || c.is("DELETE", "devices/*/privacy/*") || c.is("DELETE", "devices/*/userAccess/*")) {
            List<JsonObject> list = c.path.contains("/privacy/") ? d.privacy : d.userAccess;
            for (JsonObject item : list) {
                if (c.args[1].equals(str(item, "id"))) {
                    if (c.method.equals("DELETE")) {
                        list.remove(item);
                        return ok();
                    }
                    Store.deepMerge(item, c.body());
                    item.addProperty("id", c.args[1]);
                    item.addProperty("deviceId", d.id);
                    return json(200, item);
                }
            }
            return error(404, "id", "not-found", "No such entry");
        }
        if (c.is("POST", "devices/*/directAccessGrants") || c.is("PUT", "devices/*/directAccessGrants/*")) {
            JsonObject b = c.body();
            String userId = str(b, "userId");
            if (c.args.length > 1) {
                userId = null;
                for (Store.Grant g : store.grants(d)) {
                    if (g.id.equals(c.args[1])) {
                        userId = g.userId;
                    }
                }
                if (userId == null) {
                    return error(404, "id", "not-found", "No such grant");
                }
            }
            Store.Account grantee = userId == null ? store.account(str(b, "username")) : store.accountById(userId);
            if (grantee == null) {
                return error(404, "userId", "user-not-found", "No such user");
            }
            if (grantee.id.equals(d.ownerId)) {
                return error(400, "userId", "owner", "The owner has full access");
            }
            String roleId = str(b, "roleId");
            boolean active = !"I".equals(str(b, "status")) && !"noAccess".equals(roleId);
            if (active && !Arrays.asList(ROLES).contains(roleId)) {
                return error(400, "roleId", "invalid-role", "No such role");
            }
            Store.Grant g = store.setGrant(d, grantee.id, roleId, active);
            if (g == null) {
                return error(404, "userId", "not-found", "The camera is not shared with this user");
            }
            if (b.has("expirationDttm") && !b.get("expirationDttm").isJsonNull()) {
                g.expirationDttm = str(b, "expirationDttm");
            }
            return json(200, grant(g));
        }
        if (c.is("POST", "devices/*/do/sendUserInvitation")) {
            JsonObject inv = c.body();
            String email = str(inv, "emailAddress");
            if (blank(email) || !email.contains("@")) {
                return error(400, "emailAddress", "invalid-email", "A valid e-mail address is required");
            }
            inv.addProperty("id", Store.nextId());
            inv.addProperty("deviceId", d.id);
            inv.addProperty("status", "A");
            if (!inv.has("roleIdList") && !blank(str(inv, "roleId"))) {
                JsonArray roles = new JsonArray();
                roles.add(str(inv, "roleId"));
                inv.add("roleIdList", roles);
            }
            if (!inv.has("expirationDttm") || inv.get("expirationDttm").isJsonNull()) {
                inv.addProperty("expirationDttm", Store.now().plus(7, ChronoUnit.DAYS).toString());
            }
            d.invitations.add(inv);
            store.mails.add(new Store.Mail(email, "userInvitation", "You are invited to camera " + d.name + ": https://"
                    + StandIns.HOST + ":" + standIns.cloudPort + "/app/m/acceptInvitation?id=" + str(inv, "id")));
            return json(200, inv);
        }
        if (c.is("DELETE", "devices/*/userInvitations/*")) {
            for (JsonObject inv : d.invitations) {
                if (c.args[1].equals(str(inv, "id"))) {
                    inv.addProperty("status", "I");
                    return ok();
                }
            }
            return error(404, "invitationId", "not-found", "No such invitation");
        }
        return error(404, null, "not-found", c.method + " " + c.path);
    }

    JsonObject grant(Store.Grant g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("deviceId", g.deviceId);
        o.addProperty("userId", g.userId);
        Store.Account a = store.accountById(g.userId);
        if (a != null) {
            o.addProperty("username", a.username);
        }
        o.addProperty("roleId", g.roleId);
        o.addProperty("lastModTime", g.lastModTime);
        o.addProperty("status", g.status);
        o.addProperty("expirationDttm", g.expirationDttm);
        return o;
    }

    static JsonArray tracks() {
        JsonArray list = new JsonArray();
        for (String[] t : AUDIO_TRACKS) {
            JsonObject o = new JsonObject();
            o.addProperty("id", t[0]);
            o.addProperty("name", t[1]);
            o.addProperty("descr", t[1]);
            o.addProperty("type", t[2]);
            o.addProperty("lengthSec", Integer.parseInt(t[3]));
            o.addProperty("folder", t[4]);
            o.addProperty("isLocal", true);
            list.add(o);
        }
        return list;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /** A still picture of the camera: its name and the time, as JPEG. */
    static byte[] frame(Store.Device d) {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 60, 80));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.drawString(d.name, 10, 20);
        g.drawString(Store.now().toString(), 10, 170);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ events, schedulers, highlights, services

    /** Adds an event for a camera, as the camera's uploads would; returns it. */
    public JsonObject addEvent(Store.Device d, String type, String text) {
        JsonObject e = new JsonObject();
        e.addProperty("id", Store.nextId());
        e.addProperty("dttm", Store.now().toString());
        e.addProperty("type", type);
        e.addProperty("srcType", "cam");
        e.addProperty("srcId", d.id);
        e.addProperty("deviceAlias", d.alias);
        e.addProperty("viewed", false);
        e.addProperty("favorite", false);
        JsonObject values = new JsonObject();
        values.addProperty("text", text);
        e.add("values", values);
        events.put(str(e, "id"), e);
        return e;
    }

    /** Per event: the picture and the clip the camera uploaded, and the key its links carry. */
    final Map<String, byte[][]> eventFiles = new ConcurrentHashMap<>();
    final Map<String, String> eventFileKeys = new ConcurrentHashMap<>();

    /**
     * Adds an event with the picture (JPEG) and clip the camera recorded. The event carries links to
     * them under /media/events/{id}/: thumbUri and videoUri with the event's key, downloadUri without
     * it (ending in '?', for a shareCode to follow), and the same under media.
     */
    public JsonObject addEvent(Store.Device d, String type, String text, byte[] image, byte[] video, int seconds) {
        JsonObject e = addEvent(d, type, text);
        String id = str(e, "id");
        String key = UUID.randomUUID().toString().replace("-", "");
        eventFiles.put(id, new byte[][] {image, video});
        eventFileKeys.put(id, key);
        String base = "https://" + StandIns.HOST + ":" + standIns.cloudPort + "/media/events/" + id + "/";
        e.addProperty("duration", seconds);
        e.addProperty("srcName", d.name);
        e.addProperty("thumbUri", base + "image?key=" + key);
        e.addProperty("videoUri", base + "video?key=" + key + "&");
        e.addProperty("downloadUri", base + "video?");
        JsonObject media = new JsonObject();
        media.add("thumbnail", mediaObject(base + "image?key=" + key, "image/jpeg"));
        media.add("imageFrames", mediaObject(base + "image?key=" + key, "image/jpeg"));
        media.add("video", mediaObject(base + "video?key=" + key, VIDEO_TYPE));
        media.add("download", mediaObject(base + "video", VIDEO_TYPE));
        e.add("media", media);
        return e;
    }

    /** The camera's clips: JPEG frames, each after a multipart boundary line and headers. */
    static final String VIDEO_TYPE = "video/x-motion-jpeg";

    private static JsonObject mediaObject(String url, String contentType) {
        JsonObject m = new JsonObject();
        m.addProperty("num", 1);
        m.addProperty("contentType", contentType);
        m.addProperty("urlPattern", url);
        return m;
    }

    /**
     * An event's picture or clip: for its link's key, a session (cookie or Authorization) that sees
     * the event, or the share code of an event shared in public.
     */
    private Reply eventFile(Call c, Store.Account bearer) {
        String id = c.args[0];
        JsonObject e = events.get(id);
        byte[][] files = e == null ? null : eventFiles.get(id);
        int which = c.args[1].equals("image") ? 0 : c.args[1].equals("video") ? 1 : -1;
        if (files == null || which < 0) {
            return error(404, "id", "not-found", "No such event file");
        }
        Store.Account viewer = c.account != null ? c.account : bearer;
        boolean shared = e.has("sharedPublic") && e.get("sharedPublic").getAsBoolean()
                && !blank(c.query.get("shareCode")) && c.query.get("shareCode").equals(str(e, "shareCode"));
        if (!eventFileKeys.get(id).equals(c.query.get("key")) && !shared
                && (viewer == null || !eventsVisibleTo(viewer, null, null).contains(e))) {
            return error(403, "id", "not-allowed", "No access to this event");
        }
        return new Reply(200, files[which], which == 0 ? "image/jpeg" : VIDEO_TYPE);
    }

    private List<JsonObject> eventsVisibleTo(Store.Account me, String srcType, String eventType) {
        Set<String> aliases = new LinkedHashSet<>();
        Set<String> ids = new LinkedHashSet<>();
        for (Store.Device d : store.devicesVisibleTo(me.id)) {
            if (d.ownerId.equals(me.id) || roleHas(d.sharedWith.get(me.id), "eventsList")) {
                aliases.add(d.alias);
                ids.add(d.id);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : events.values()) {
            boolean mine = aliases.contains(str(e, "deviceAlias")) || ids.contains(str(e, "srcId"))
                    || me.id.equals(str(e, "ownerId"));
            if (mine && (srcType == null || srcType.equals(str(e, "srcType")))
                    && (eventType == null || eventType.equals(str(e, "type")))) {
                list.add(e);
            }
        }
        list.sort((a, b) -> String.valueOf(str(b, "dttm")).compareTo(String.valueOf(str(a, "dttm"))));
        return list;
    }

    private Reply events(Call c, Store.Account me) {
        if (c.is("GET", "events")) {
            return json(200, items("items", eventsVisibleTo(me, c.query.get("srcType"), c.query.get("eventType"))));
        }
        if (c.is("GET", "events/deviceIdsWithEvents")) {
            Set<String> ids = new LinkedHashSet<>();
            for (JsonObject e : eventsVisibleTo(me, null, null)) {
                Store.Device d = store.deviceByAlias(String.valueOf(str(e, "deviceAlias")));
                String id = d != null ? d.id : str(e, "srcId");
                if (id != null && (c.query.get("deviceId") == null || c.query.get("deviceId").equals(id))) {
                    ids.add(id);
                }
            }
            JsonArray a = new JsonArray();
            ids.forEach(a::add);
            JsonObject o = new JsonObject();
            o.add("items", a);
            return json(200, o);
        }
        if (c.is("POST", "events")) {
            JsonObject e = c.body();
            e.addProperty("id", Store.nextId());
            if (!e.has("dttm")) {
                e.addProperty("dttm", Store.now().toString());
            }
            if (!e.has("srcType")) {
                e.addProperty("srcType", "user");
            }
            e.addProperty("ownerId", me.id);
            events.put(str(e, "id"), e);
            return json(200, e);
        }
        if (c.is("GET", "events/*") || c.is("PUT", "events/*") || c.is("DELETE", "events/*")) {
            JsonObject e = events.get(c.args[0]);
            if (e == null || !eventsVisibleTo(me, null, null).contains(e)) {
                return error(404, "id", "not-found", "No such event");
            }
            if (c.method.equals("DELETE")) {
                events.remove(c.args[0]);
                return ok();
            }
            if (c.method.equals("PUT")) {
                Store.deepMerge(e, c.body());
                e.addProperty("id", c.args[0]);
            }
            return json(200, e);
        }
        return error(404, null, "not-found", c.method + " " + c.path);
    }

    private Reply schedulers(Call c, Store.Account me) {
        if (c.is("GET", "schedulers")) {
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject s : schedulers.values()) {
                if (me.id.equals(str(s, "userId"))
                        && (c.query.get("deviceId") == null || c.query.get("deviceId").equals(str(s, "deviceId")))) {
                    list.add(s);
                }
            }
            return json(200, items("list", list));
        }
        if (c.is("POST", "schedulers")) {
            JsonObject s = c.body();
            if (visibleDevice(me, String.valueOf(str(s, "deviceId"))) == null) {
                return error(404, "deviceId", "not-found", "No such camera");
            }
            s.addProperty("id", Store.nextId());
            s.addProperty("userId", me.id);
            s.addProperty("lastModTime", Store.now().toString());
            schedulers.put(str(s, "id"), s);
            return json(200, s);
        }
        if (c.is("GET", "schedulers/*") || c.is("POST", "schedulers/*") || c.is("DELETE", "schedulers/*")) {
            JsonObject s = schedulers.get(c.args[0]);
            if (s == null || !me.id.equals(str(s, "userId"))) {
                return error(404, "id", "not-found", "No such scheduler");
            }
            if (c.method.equals("DELETE")) {
                schedulers.remove(c.args[0]);
                return ok();
            }
            if (c.method.equals("POST")) {
                Store.deepMerge(s, c.body());
                s.addProperty("id", c.args[0]);
                s.addProperty("userId", me.id);
                s.addProperty("lastModTime", Store.now().toString());
            }
            return json(200, s);
        }
        return error(404, null, "not-found", c.method + " " + c.path);
    }

    private Reply highlights(Call c, Store.Account me) {
        if (c.is("GET", "highlights/status")) {
            JsonObject o = new JsonObject();
            o.addProperty("status", highlightStatus.getOrDefault(me.id, "NOT_RUNNING"));
            return json(200, o);
        }
        if (c.is("GET", "highlights/bgMusic")) {
            List<JsonElement> list = new ArrayList<>();
            for (String m : BG_MUSIC) {
                JsonObject o = new JsonObject();
                o.addProperty("name", m);
                o.addProperty("filename", m + ".mp3");
                o.addProperty("attribution", "Stand-in music");
                o.addProperty("previewUrl", "https://" + StandIns.HOST + ":" + standIns.cloudPort + "/app/m/music-" + m);
                list.add(o);
            }
            return json(200, items("items", list));
        }
        if (c.is("POST", "highlights/do/generate")) {
            JsonObject b = c.body();
            Store.Device d = visibleDevice(me, String.valueOf(str(b, "deviceId")));
            if (d == null) {
                return error(404, "deviceId", "not-found", "No such camera");
            }
            JsonObject o = new JsonObject();
            if (!may(me, d, "generateHighlightVideos")) {
                o.addProperty("status", "NOT_ENABLED");
                return json(200, o);
            }
            if ("STARTED".equals(highlightStatus.putIfAbsent(me.id, "STARTED"))) {
                o.addProperty("status", "ALREADY_RUNNING");
                return json(200, o);
            }
            b.addProperty("userId", me.id);
            highlightJobs.add(b);
            later.schedule(() -> {
                highlightStatus.remove(me.id);
                addEvent(d, "MOTION_MP4", "Highlight video");
            }, WORK_SECONDS, TimeUnit.SECONDS);
            o.addProperty("status", "STARTED");
            return json(200, o);
        }
        return error(404, null, "not-found", c.method + " " + c.path);
    }

    /** Adds a scheduler of the account (as another of its phones would have set it); returns it as stored. */
    public JsonObject addScheduler(Store.Account a, JsonObject s) {
        JsonObject stored = s.deepCopy();
        stored.addProperty("id", Store.nextId());
        stored.addProperty("userId", a.id);
        if (!stored.has("lastModTime")) {
            stored.addProperty("lastModTime", Store.now().toString());
        }
        schedulers.put(str(stored, "id"), stored);
        return stored;
    }

    /** The account's schedulers for a camera, as stored, oldest first. */
    public List<JsonObject> schedulers(Store.Account a, String deviceId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : schedulers.values()) {
            if (a.id.equals(str(s, "userId")) && deviceId.equals(str(s, "deviceId"))) {
                list.add(s);
            }
        }
        list.sort((x, y) -> Long.compare(Long.parseLong(str(x, "id")), Long.parseLong(str(y, "id"))));
        return list;
    }

    /** Starts a product on a camera until the given time, as a purchase would. */
    public void grantService(Store.Device d, String productId, String until) {
        deviceServices.computeIfAbsent(d.id, k -> new ConcurrentHashMap<>()).put(productId, until);
    }

    /** Whether the product runs on the camera now: started and not yet at its end date. */
    private boolean active(Store.Device d, String productId) {
        String until = deviceServices.getOrDefault(d.id, Map.of()).get(productId);
        return until != null && Store.now().toString().compareTo(until) < 0;
    }

    /** id, billing type, service type, name; for highlights also val1 (hours a highlight may cover) and val2 (its seconds). */
    static final String[][] PRODUCTS = {
            {"highlights30", "Subscription", "HIGHLIGHT_VIDEO", "Highlight videos, 30 days of events", "24", "60"},
            {"trial30", "Trial", "HIGHLIGHT_VIDEO", "30-day free trial", "24", "60"},
            {"faces", "Subscription", "CAM_FD_CLOUD_FR", "Face recognition"}};

    private JsonObject product(String[] p, Store.Device d) {
        JsonObject inner = new JsonObject();
        inner.addProperty("id", p[0]);
        inner.addProperty("productType", p[2]);
        inner.addProperty("billingType", p[1]);
        inner.addProperty("name", p[3]);
        JsonObject o = new JsonObject();
        o.add("product", inner);
        o.addProperty("alreadySelected", d != null && active(d, p[0]));
        o.addProperty("costDifference", 0);
        JsonArray ids = new JsonArray();
        if (d != null) {
            ids.add(d.id);
        }
        o.add("deviceIds", ids);
        return o;
    }

    private Reply services(Call c, Store.Account me) {
        if (c.is("GET", "services/subscription/change/user/availProducts")) {
            JsonObject o = new JsonObject();
            JsonArray a = new JsonArray();
            for (String[] p : PRODUCTS) {
                if (!p[1].equals("Trial")) {
                    JsonObject o2 = product(p, null);
                    for (Store.Device d : store.devicesVisibleTo(me.id)) {
                        if (d.ownerId.equals(me.id) && !active(d, p[0])) {
                            o2.getAsJsonArray("deviceIds").add(d.id);
                        }
                    }
                    a.add(o2);
                }
            }
            o.add("subscriptions", a);
            return json(200, o);
        }
        if (c.is("POST", "service/activateTrialForDevice")) {
            JsonObject b = c.body();
            Store.Device d = visibleDevice(me, String.valueOf(str(b, "deviceId")));
            if (d == null || !d.ownerId.equals(me.id)) {
                return error(404, "deviceId", "not-found", "No such camera of yours");
            }
            String productId = blank(str(b, "productId")) ? "trial30" : str(b, "productId");
            boolean trial = false;
            for (String[] p : PRODUCTS) {
                trial |= p[0].equals(productId) && p[1].equals("Trial");
            }
            if (!trial) {
                return error(400, "productId", "not-a-trial", "No such trial");
            }
            Map<String, String> active = deviceServices.computeIfAbsent(d.id, k -> new ConcurrentHashMap<>());
            if (active.containsKey(productId)) {
                return error(400, "productId", "trial-used", "The trial was already used on this camera");
            }
            active.put(productId, Store.now().plus(30, ChronoUnit.DAYS).toString());
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            return json(200, o);
        }
        String[] parts = c.path.split("/");
        Store.Device d = null;
        if (c.is("GET", "services/forDevice/*/products") || c.is("GET", "services/forDevice/*/statusFull")
                || c.is("GET", "services/subscription/change/*/availProducts")) {
            d = visibleDevice(me, c.args[0]);
        }
        if (d == null) {
            return error(404, "deviceId", "not-found", "No such camera " + (parts.length > 2 ? parts[2] : ""));
        }
        if (c.path.endsWith("/products")) {
            String billing = c.query.getOrDefault("billingType", "All");
            List<JsonElement> list = new ArrayList<>();
            for (String[] p : PRODUCTS) {
                if (billing.equals("All") || billing.equals(p[1])) {
                    list.add(product(p, d));
                }
            }
            return json(200, items("list", list));
        }
        if (c.path.endsWith("/availProducts")) {
            JsonObject o = new JsonObject();
            JsonArray a = new JsonArray();
            for (String[] p : PRODUCTS) {
                if (!p[1].equals("Trial")) {
                    a.add(product(p, d));
                }
            }
            o.add("subscriptions", a);
            return json(200, o);
        }
        JsonObject current = new JsonObject();
        for (String[] p : PRODUCTS) {
            if (active(d, p[0])) {
                JsonObject svc = new JsonObject();
                svc.addProperty("serviceType", p[2]);
                if (p.length > 4) {
                    // The app reads val1 as the hours a highlight may cover and val2 as its seconds.
                    svc.addProperty("val1", Integer.parseInt(p[4]));
                    svc.addProperty("val2", Integer.parseInt(p[5]));
                }
                current.add(p[2], svc);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("deviceId", d.id);
        o.add("current", current);
        return json(200, o);
    }

    // ------------------------------------------------------------------ faces

    private Reply faces(Call c, Store.Account me) {
        if (c.is("GET", "faces/identities")) {
            List<JsonElement> list = new ArrayList<>();
            list.add(unknownFaces());
            list.addAll(faceIdentities(me));
            return json(200, items("items", list));
        }
        if (c.is("POST", "faces/identities")) {
            JsonObject f = new JsonObject();
            byte[] image = null;
            if (c.contentType.startsWith("multipart/")) {
                Map<String, byte[]> parts = multipart(c);
                String label = parts.containsKey("label") ? new String(parts.get("label"), StandardCharsets.UTF_8) : null;
                f.addProperty("label", label == null ? null : label.trim());
                JsonObject n = new JsonObject();
                n.addProperty("push", "true".equals(parts.containsKey("notification.push")
                        ? new String(parts.get("notification.push"), StandardCharsets.UTF_8) : null));
                f.add("notification", n);
                image = parts.get("file");
            } else {
                f = c.body();
            }
            if (blank(str(f, "label"))) {
                return reason(400, "A label is required");
            }
            f.addProperty("id", Store.nextId());
            f.addProperty("userId", me.id);
            f.add("imageIds", new JsonArray());
            faces.put(str(f, "id"), f);
            if (image != null) {
                addFaceImage(f, image);
            }
            return json(200, f);
        }
        String id = c.path.split("/").length > 2 ? c.path.split("/")[2] : null;
        JsonObject f = id == null ? null : faces.get(id);
        if (f == null || !me.id.equals(str(f, "userId"))) {
            return reason(404, "No such identity");
        }
        if (c.is("GET", "faces/identities/*")) {
            return json(200, f);
        }
        if (c.is("PUT", "faces/identities/*")) {
            JsonObject b = c.body();
            b.remove("imageIds");
            if (b.has("primaryImageId") && !f.getAsJsonArray("imageIds").contains(b.get("primaryImageId"))) {
                return reason(400, "No such image");
            }
            Store.deepMerge(f, b);
            f.addProperty("id", id);
            f.addProperty("userId", me.id);
            return json(200, f);
        }
        if (c.is("DELETE", "faces/identities/*")) {
            for (JsonElement img : f.getAsJsonArray("imageIds")) {
                faceImages.remove(img.getAsString());
            }
            faces.remove(id);
            return ok();
        }
        if (c.is("POST", "faces/identities/*/images")) {
            byte[] image = multipart(c).get("file");
            if (image == null || image.length == 0) {
                return reason(400, "An image file is required");
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", addFaceImage(f, image));
            return json(200, o);
        }
        if (c.is("GET", "faces/identities/*/images/*") || c.is("DELETE", "faces/identities/*/images/*")) {
            byte[] image = faceImages.get(c.args[1]);
            JsonArray ids = f.getAsJsonArray("imageIds");
            if (image == null || !ids.contains(new JsonPrimitive(c.args[1]))) {
                return reason(404, "No such image");
            }
            if (c.method.equals("GET")) {
                return new Reply(200, image, "image/jpeg");
            }
            faceImages.remove(c.args[1]);
            ids.remove(new JsonPrimitive(c.args[1]));
            if (c.args[1].equals(str(f, "primaryImageId"))) {
                f.addProperty("primaryImageId", ids.size() > 0 ? ids.get(0).getAsString() : null);
            }
            return ok();
        }
        return reason(404, c.method + " " + c.path);
    }

    /** The entry for faces matching no identity; the list always starts with it. */
    private static JsonObject unknownFaces() {
        JsonObject f = new JsonObject();
        f.addProperty("id", "-1");
        f.addProperty("label", "Unknown");
        f.add("imageIds", new JsonArray());
        JsonObject n = new JsonObject();
        n.addProperty("push", true);
        f.add("notification", n);
        return f;
    }

    /** Creates a face identity for the account with one image, as the app's upload would. */
    public JsonObject addFaceIdentity(Store.Account a, String label, byte[] image) {
        JsonObject f = new JsonObject();
        f.addProperty("id", Store.nextId());
        f.addProperty("label", label);
        f.addProperty("userId", a.id);
        JsonObject n = new JsonObject();
        n.addProperty("push", true);
        f.add("notification", n);
        f.add("imageIds", new JsonArray());
        faces.put(str(f, "id"), f);
        addFaceImage(f, image);
        return f;
    }

    /** The account's face identities as stored (without the unknown-faces entry). */
    public List<JsonObject> faceIdentities(Store.Account a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : faces.values()) {
            if (a.id.equals(str(f, "userId"))) {
                list.add(f);
            }
        }
        list.sort((x, y) -> Long.compare(Long.parseLong(str(x, "id")), Long.parseLong(str(y, "id"))));
        return list;
    }

    public byte[] faceImage(String imageId) {
        return faceImages.get(imageId);
    }

    private String addFaceImage(JsonObject f, byte[] image) {
        String imageId = Store.nextId();
        faceImages.put(imageId, image);
        f.getAsJsonArray("imageIds").add(imageId);
        if (blank(str(f, "primaryImageId"))) {
            f.addProperty("primaryImageId", imageId);
        }
        return imageId;
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(Call c) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String ct = c.contentType;
        int b = ct.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + ct.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] raw = c.raw;
        int pos = indexOf(raw, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(raw, delimiter, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int dataEnd = next - 2;
                parts.put(name, Arrays.copyOfRange(raw, headerEnd + 4, Math.max(headerEnd + 4, dataEnd)));
            }
            pos = next;
        }
        return parts;
    }

    /**
     * The app sends a list of objects as it diffs one (ObjectDiffer): position by position, an
     * unchanged element as {} and a changed one with its changed fields only. Returns the diff with
     * each such list made whole from the current settings, so merging it replaces the list.
     */
    static JsonObject listsInFull(JsonObject current, JsonObject diff) {
        JsonObject full = new JsonObject();
        for (Map.Entry<String, JsonElement> e : diff.entrySet()) {
            JsonElement now = current == null ? null : current.get(e.getKey());
            JsonElement value = e.getValue();
            if (value.isJsonObject() && now != null && now.isJsonObject()) {
                value = listsInFull(now.getAsJsonObject(), value.getAsJsonObject());
            } else if (value.isJsonArray() && now != null && now.isJsonArray()) {
                JsonArray list = new JsonArray();
                JsonArray old = now.getAsJsonArray();
                for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                    JsonElement item = value.getAsJsonArray().get(i);
                    if (item.isJsonObject() && i < old.size() && old.get(i).isJsonObject()) {
                        JsonObject merged = old.get(i).getAsJsonObject().deepCopy();
                        Store.deepMerge(merged, listsInFull(merged, item.getAsJsonObject()));
                        item = merged;
                    }
                    list.add(item);
                }
                value = list;
            }
            full.add(e.getKey(), value);
        }
        return full;
    }

    /** The highlight reels asked for, as the app sent them (with the asking account's userId). */
    public List<JsonObject> highlightJobs() {
        return highlightJobs;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
