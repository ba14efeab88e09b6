/*
 * A camera in setup mode, whichever way the phone reaches it (the access-point camera's HTTP API,
 * the BLE camera's command characteristic): its setup state (name, description, time zone, the
 * networks it sees and the one it has joined) and the answers to the setup commands. Each answer is
 * {"statusCode":N,"body":{...}}; a failure's body is {"statusCode","success":false,"errors":[{"code",
 * "field","descr"}]}. Joining a secured network needs the password the camera knows for it; an owner
 * login, once a network is joined, registers the camera under that account in the Store.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

abstract class SetupModeCamera {

    public final List<AccessPointCamera.Network> networks;
    public final String alias;
    public final String deviceModel;
    public final String systemModel;
    public final String partnerId = "Tend";

    final Store store;
    private final String serverDomain;

    private volatile String name;
    private volatile String description = "";
    private volatile String timeZone = "UTC";
    volatile String joinedSsid;

    SetupModeCamera(Store store, String serverDomain, String alias, String deviceModel, String systemModel,
                    List<AccessPointCamera.Network> networks) {
        this.store = store;
        this.serverDomain = serverDomain;
        this.alias = alias;
        this.deviceModel = deviceModel;
        this.systemModel = systemModel;
        this.networks = networks;
        this.name = deviceModel;
    }

    public String name() {
        return name;
    }

    /** The network the camera has joined, or null while it has joined none. */
    public String joinedSsid() {
        return joinedSsid;
    }

    JsonObject info() {
        JsonObject info = new JsonObject();
        info.addProperty("deviceModel", deviceModel);
        info.addProperty("systemModel", systemModel);
        info.addProperty("partnerId", partnerId);
        info.addProperty("serverDomain", serverDomain);
        return info;
    }

    JsonObject settings() {
        JsonObject settings = new JsonObject();
        settings.addProperty("name", name);
        settings.addProperty("descr", description);
        settings.addProperty("timeZone", timeZone);
        return settings;
    }

    synchronized JsonObject updateSettings(JsonObject body) {
        String newName = text(body, "name");
        if (newName != null && newName.trim().isEmpty()) {
            return failure(400, "nameEmpty", "name", "The camera name is empty.");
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
        return reply(200, ok());
    }

    JsonObject visibleWifi() {
        JsonArray list = new JsonArray();
        for (AccessPointCamera.Network n : networks) {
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

    synchronized JsonObject joinWifi(JsonObject body) {
        String ssid = text(body, "ssid");
        String password = text(body, "password");
        AccessPointCamera.Network network = null;
        for (AccessPointCamera.Network n : networks) {
            if (n.ssid.equals(ssid)) {
                network = n;
            }
        }
        if (network == null) {
            return failure(400, "incorrectSSID", "ssid", "No network named " + ssid + " is in range.");
        }
        if (network.secure() && (password == null || password.isEmpty())) {
            return failure(400, "passwordRequired", "password", "The network " + ssid + " needs a password.");
        }
        if (network.secure() && !network.password.equals(password)) {
            return failure(400, "incorrectPassword", "password", "The password for " + ssid + " is incorrect.");
        }
        joinedSsid = network.ssid;
        return reply(200, ok());
    }

    JsonObject ownerLogin(JsonObject body) {
        if (joinedSsid == null) {
            return failure(400, "connectionErrorInternet", null, "The camera has not joined a network.");
        }
        Store.Account account = store.checkLogin(text(body, "username"), text(body, "password"));
        if (account == null) {
            return failure(400, "loginFailed", "account", "Invalid username or password.");
        }
        register(account);
        return reply(200, ok());
    }

    /**
     * The camera registers itself with the cloud under the owner as "<owner's alias>:<camera id>",
     * moving over from any earlier owner.
     */
    synchronized void register(Store.Account owner) {
        String registered = owner.alias + ":" + alias;
        for (Store.Device earlier : store.devices()) {
            if (earlier.alias.endsWith(":" + alias) && !earlier.alias.equals(registered)) {
                store.removeDevice(earlier.id);
            }
        }
        Store.Device device = store.deviceByAlias(registered);
        if (device == null) {
            store.addDevice(owner.id, registered, name, deviceModel);
        } else {
            device.name = name;
            device.sharedWith.clear();
        }
    }

    static JsonObject ok() {
        JsonObject ok = new JsonObject();
        ok.addProperty("statusCode", 200);
        ok.addProperty("success", true);
        return ok;
    }

    static JsonObject reply(int status, JsonObject body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("statusCode", status);
        reply.add("body", body);
        return reply;
    }

    /** A failure answer: status, and a body that carries bodyStatus as its statusCode. */
    static JsonObject failure(int status, int bodyStatus, String code, String field, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        if (field != null) {
            error.addProperty("field", field);
        }
        error.addProperty("descr", description);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject body = new JsonObject();
        body.addProperty("statusCode", bodyStatus);
        body.addProperty("success", false);
        body.add("errors", list);
        return reply(status, body);
    }

    static JsonObject failure(int status, String code, String field, String description) {
        return failure(status, status, code, field, description);
    }

    static String text(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }
}
