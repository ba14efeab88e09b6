/*
 * Stand-in for a camera in access-point setup mode: the phone joins the camera's own Wi-Fi and the
 * app talks to it over plain HTTP. It answers the JSON setup API under /setup (info, name and time
 * zone, a scan of the networks it sees, joining one of them, and attaching itself to an owner's
 * account, which it does by registering with the cloud stand-in's Store) and the CGI pages under
 * /goform that the app reads to recognise the camera, behind HTTP basic auth. Any basic-auth
 * credentials are accepted: the app's are kept encrypted and are never decoded here.
 *
 * Each visible network has the password the camera knows for it (the seed below); joining a
 * secured network with another password gets the camera's "incorrectPassword" error. The camera
 * attaches itself to an account only once it has joined a network.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AccessPointCamera {

    /** A network the camera sees, with the password the camera knows for it (null when open). */
    public static class Network {
        public final String ssid;
        public final int strength;
        public final String securityProtocol;
        public final String password;

        Network(String ssid, int strength, String securityProtocol, String password) {
            this.ssid = ssid;
            this.strength = strength;
            this.securityProtocol = securityProtocol;
            this.password = password;
        }

        public boolean secure() {
            return password != null;
        }
    }

    private static AccessPointCamera running;

    public final List<Network> networks = Arrays.asList(
            new Network("HomeNet", 80, "WPA2", "home-pass-123"),
            new Network("Neighbours", 45, "WPA2", "next-door-456"),
            new Network("CoffeeShop", 30, "NONE", null));

    public final String alias = "AP" + Store.nextId();
    public final String deviceModel = "Flexi Cam";
    public final String systemModel = "Imogen-X860-IV";
    public final String systemVersion = "3.2.1";
    public final String brandName = "Acme";
    public final String partnerId = "Tend";

    private final Store store;
    private final String serverDomain;

    private volatile String name = "Flexi Cam";
    private volatile String description = "";
    private volatile String timeZone = "UTC";
    private volatile String joinedSsid;

    private AccessPointCamera(StandIns standIns) {
        this.store = standIns.store;
        this.serverDomain = StandIns.HOST + ":" + standIns.cloudPort;
    }

    public static synchronized AccessPointCamera start(StandIns standIns) throws IOException {
        if (running == null) {
            AccessPointCamera camera = new AccessPointCamera(standIns);
            HttpServer server = HttpServer.create(new InetSocketAddress(StandIns.HOST, standIns.accessPointPort), 0);
            server.createContext("/setup/", camera::setup);
            server.createContext("/goform/", camera::goform);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            running = camera;
        }
        return running;
    }

    /** The running camera, or null before start. */
    public static AccessPointCamera get() {
        return running;
    }

    public String name() {
        return name;
    }

    /** The network the camera has joined, or null while it has joined none. */
    public String joinedSsid() {
        return joinedSsid;
    }

    /** Back to the state of a camera fresh in setup mode: no network joined. */
    public synchronized void clearSetupStatus() {
        joinedSsid = null;
    }

    private void setup(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String route = method + " " + path;
            switch (route) {
                case "GET /setup/check":
                    json(exchange, 200, ok());
                    break;
                case "GET /setup/info":
                    json(exchange, 200, info());
                    break;
                case "GET /setup/device/settings":
                    json(exchange, 200, settings());
                    break;
                case "PUT /setup/device/settings":
                    updateSettings(exchange, body(exchange));
                    break;
                case "GET /setup/device/visibleWifi":
                    json(exchange, 200, visibleWifi());
                    break;
                case "PUT /setup/device/wifi":
                    joinWifi(exchange, body(exchange));
                    break;
                case "POST /setup/owner/do/login":
                    ownerLogin(exchange, body(exchange));
                    break;
                case "POST /setup/owner/do/signup":
                    ownerSignup(exchange, body(exchange));
                    break;
                default:
                    json(exchange, 404, errors("notFound", "path", route));
            }
        } catch (RuntimeException e) {
            json(exchange, 400, errors("unknownError", null, String.valueOf(e.getMessage())));
        }
    }

    private JsonObject info() {
        JsonObject info = new JsonObject();
        info.addProperty("deviceModel", deviceModel);
        info.addProperty("systemModel", systemModel);
        info.addProperty("partnerId", partnerId);
        info.addProperty("serverDomain", serverDomain);
        return info;
    }

    private JsonObject settings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("name", name);
        settings.addProperty("descr", description);
        settings.addProperty("timeZone", timeZone);
        return settings;
    }

    private synchronized void updateSettings(HttpExchange exchange, JsonObject body) throws IOException {
        String newName = text(body, "name");
        if (newName != null && newName.trim().isEmpty()) {
            json(exchange, 400, errors("nameEmpty", "name", "The camera name is empty."));
            return;
        }
        if (newName != null) {
            name = newName.trim();
        }
        if (text(body, "descr") != null) {
            description = text(body, "descr");
        }
        if (text(body, "timeZone") != null) {
            timeZone = text(body, "timeZone");
        }
        json(exchange, 200, ok());
    }

    private JsonObject visibleWifi() {
        JsonArray list = new JsonArray();
        for (Network n : networks) {
            JsonObject wifi = new JsonObject();
            wifi.addProperty("ssid", n.ssid);
            wifi.addProperty("strength", n.strength);
            wifi.addProperty("secure", n.secure());
            wifi.addProperty("securityProtocol", n.securityProtocol);
            list.add(wifi);
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        result.addProperty("current", joinedSsid == null ? "" : joinedSsid);
        return result;
    }

    private synchronized void joinWifi(HttpExchange exchange, JsonObject body) throws IOException {
        String ssid = text(body, "ssid");
        String password = text(body, "password");
        Network network = null;
        for (Network n : networks) {
            if (n.ssid.equals(ssid)) {
                network = n;
            }
        }
        if (network == null) {
            json(exchange, 400, errors("incorrectSSID", "ssid", "No network named " + ssid + " is in range."));
            return;
        }
        if (network.secure() && (password == null || password.isEmpty())) {
            json(exchange, 400, errors("passwordRequired", "password", "The network " + ssid + " needs a password."));
            return;
        }
        if (network.secure() && !network.password.equals(password)) {
            json(exchange, 400, errors("incorrectPassword", "password", "The password for " + ssid + " is incorrect."));
            return;
        }
        joinedSsid = network.ssid;
        json(exchange, 200, ok());
    }

    private void ownerLogin(HttpExchange exchange, JsonObject body) throws IOException {
        if (joinedSsid == null) {
            json(exchange, 400, errors("connectionErrorInternet", null, "The camera has not joined a network."));
            return;
        }
        Store.Account account = store.checkLogin(text(body, "username"), text(body, "password"));
        if (account == null) {
            json(exchange, 400, errors("loginFailed", "account", "Invalid username or password."));
            return;
        }
        register(account);
        json(exchange, 200, ok());
    }

    private void ownerSignup(HttpExchange exchange, JsonObject body) throws IOException {
        if (joinedSsid == null) {
            json(exchange, 400, errors("connectionErrorInternet", null, "The camera has not joined a network."));
            return;
        }
        String username = text(body, "username");
        String password = text(body, "password");
        if (username == null || username.isEmpty()) {
            json(exchange, 400, errors("usernameEmpty", "username", "Username is empty."));
            return;
        }
        if (password == null || password.isEmpty()) {
            json(exchange, 400, errors("passwordEmpty", "password", "Password is empty."));
            return;
        }
        Store.Account account = store.createAccount(username, password, text(body, "email"));
        if (account == null) {
            json(exchange, 400, errors("existingAccount", "account", "An account with this user name or e-mail exists."));
            return;
        }
        register(account);
        json(exchange, 200, ok());
    }

    /** The camera registers itself with the cloud under the owner, moving over from any earlier owner. */
    private synchronized void register(Store.Account owner) {
        Store.Device device = store.deviceByAlias(alias);
        if (device == null) {
            store.addDevice(owner.id, alias, name, deviceModel);
        } else {
            device.ownerId = owner.id;
            device.name = name;
            device.sharedWith.clear();
        }
    }

    private void goform(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + systemModel + "\"");
            text(exchange, 401, "Unauthorized");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/goform/getSystemSettings":
            case "/goform/getOemInfo":
                text(exchange, 200, systemValues(exchange.getRequestURI().getRawQuery()));
                break;
            case "/goform/clearSetupStatus":
                clearSetupStatus();
                text(exchange, 200, "OK");
                break;
            default:
                text(exchange, 404, "Not Found");
        }
    }

    /** "name:value" lines for the names the query asks for ("systemModel&systemVersion="), matched case-blind. */
    private String systemValues(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("systemModel", systemModel);
        values.put("systemVersion", systemVersion);
        values.put("brandName", brandName);
        values.put("longBrandName", brandName + " " + deviceModel);
        values.put("partnerId", partnerId);
        StringBuilder out = new StringBuilder();
        if (query != null) {
            for (String asked : query.split("&")) {
                String key = asked.endsWith("=") ? asked.substring(0, asked.length() - 1) : asked;
                for (Map.Entry<String, String> e : values.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(key)) {
                        out.append(e.getKey()).append(':').append(e.getValue()).append('\n');
                    }
                }
            }
        }
        return out.toString();
    }

    private static JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("statusCode", 200);
        ok.addProperty("success", true);
        return ok;
    }

    private static JsonObject errors(String code, String field, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        if (field != null) {
            error.addProperty("field", field);
        }
        error.addProperty("descr", description);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject result = new JsonObject();
        result.addProperty("statusCode", 400);
        result.addProperty("success", false);
        result.add("errors", list);
        return result;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(exchange, status, body.toString());
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
