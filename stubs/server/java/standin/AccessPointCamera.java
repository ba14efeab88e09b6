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
import java.util.Map;
import java.util.concurrent.Executors;

public class AccessPointCamera extends SetupModeCamera {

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

    public final String systemVersion = "3.2.1";
    public final String brandName = "Acme";

    private AccessPointCamera(StandIns standIns) {
        super(standIns.store, StandIns.HOST + ":" + standIns.cloudPort, "AP" + Store.nextId(),
                "Flexi Cam", "Imogen-X860-IV", Arrays.asList(
                        new Network("HomeNet", 80, "WPA2", "home-pass-123"),
                        new Network("Neighbours", 45, "WPA2", "next-door-456"),
                        new Network("CoffeeShop", 30, "NONE", null)));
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
                    json(exchange, reply(200, ok()));
                    break;
                case "GET /setup/info":
                    json(exchange, reply(200, info()));
                    break;
                case "GET /setup/device/settings":
                    json(exchange, reply(200, settings()));
                    break;
                case "PUT /setup/device/settings":
                    json(exchange, updateSettings(body(exchange)));
                    break;
                case "GET /setup/device/visibleWifi":
                    json(exchange, reply(200, visibleWifi()));
                    break;
                case "PUT /setup/device/wifi":
                    json(exchange, joinWifi(body(exchange)));
                    break;
                case "POST /setup/owner/do/login":
                    json(exchange, ownerLogin(body(exchange)));
                    break;
                case "POST /setup/owner/do/signup":
                    json(exchange, ownerSignup(body(exchange)));
                    break;
                default:
                    json(exchange, failure(404, 400, "notFound", "path", route));
            }
        } catch (RuntimeException e) {
            json(exchange, failure(400, "unknownError", null, String.valueOf(e.getMessage())));
        }
    }

    private JsonObject ownerSignup(JsonObject body) {
        if (joinedSsid == null) {
            return failure(400, "connectionErrorInternet", null, "The camera has not joined a network.");
        }
        String username = text(body, "username");
        String password = text(body, "password");
        if (username == null || username.isEmpty()) {
            return failure(400, "usernameEmpty", "username", "Username is empty.");
        }
        if (password == null || password.isEmpty()) {
            return failure(400, "passwordEmpty", "password", "Password is empty.");
        }
        Store.Account account = store.createAccount(username, password, text(body, "email"));
        if (account == null) {
            return failure(400, "existingAccount", "account", "An account with this user name or e-mail exists.");
        }
        register(account);
        return reply(200, ok());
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

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Sends an answer {"statusCode":N,"body":{...}} as HTTP status N with the body. */
    private static void json(HttpExchange exchange, JsonObject reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(exchange, reply.get("statusCode").getAsInt(), reply.get("body").toString());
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
