/*
 * Stand-in for a camera in Bluetooth (BLE) setup mode. It advertises the setup service
 * (SERVICE_UUID) under a name such as "MinionCam-12" and answers the commands the app writes to
 * its command characteristic (COMMAND_UUID). The radio between them is the test host's part: the
 * phone's Bluetooth stack hands each written chunk to write() and notifies the app of each chunk
 * write() returns.
 *
 * Wire format, as the app writes and reads it: a command is a path, "?", an optional JSON body and
 * a NUL, written in chunks of ten characters; the reply is {"statusCode":N,"body":{...}} and a NUL,
 * notified in chunks of at most 20 bytes. Paths: setup/info, setup/device/settings (read without a
 * body, update with one), setup/device/visibleWifi, setup/device/wifi and setup/owner/do/login.
 * A failure's body is {"errors":[{"code","field","descr"}]}.
 *
 * The camera sees the networks the access-point camera sees (the same house) and knows their
 * passwords; once it has joined one, an owner login attaches it to that account by registering it
 * with the cloud stand-in's Store. Flipping its switch down ends setup mode: from then on it
 * answers nothing over Bluetooth.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BleCamera extends SetupModeCamera {

    public static final String SERVICE_UUID = "00001888-0000-1000-8000-00805f9b34fb";
    public static final String COMMAND_UUID = "00008888-0000-1000-8000-00805f9b34fb";

    private static final int NOTIFICATION_BYTES = 20;

    /** The name it advertises; the app tells the models apart by its start. */
    public final String bleName;
    public final String address;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private volatile boolean setupMode = true;

    private BleCamera(StandIns standIns, long id, String namePrefix, String deviceModel, String systemModel) {
        // the login server's domain it was made for: the hub stand-in's host, as the app's own setting names it
        super(standIns.store, StandIns.HOST, "BLE" + id, deviceModel, systemModel, AccessPointCamera.get().networks);
        this.bleName = namePrefix + "-" + id;
        this.address = String.format("C0:FF:EE:%02X:%02X:%02X", (id >> 16) & 0xFF, (id >> 8) & 0xFF, id & 0xFF);
    }

    public static BleCamera minion(StandIns standIns) {
        return new BleCamera(standIns, Long.parseLong(Store.nextId()), "MinionCam", "Minion Cam", "Imogen-X860-III");
    }

    public static BleCamera lynxIndoor2(StandIns standIns) {
        return new BleCamera(standIns, Long.parseLong(Store.nextId()), "LynxIndoor2", "Lynx Indoor 2",
                "Imogen-AIT8328-II");
    }

    /** The user flips the camera's switch down: setup mode ends. */
    public void flipSwitchDown() {
        setupMode = false;
    }

    /**
     * A chunk the phone wrote to the command characteristic. Returns the reply's notification
     * chunks once a command is complete, else none.
     */
    public synchronized List<byte[]> write(byte[] chunk) {
        List<byte[]> replies = new ArrayList<>();
        for (byte b : chunk) {
            if (b != 0) {
                received.write(b);
            } else if (received.size() > 0) {
                String command = new String(received.toByteArray(), StandardCharsets.UTF_8);
                received.reset();
                if (setupMode) {
                    replies.addAll(chunks(answer(command).toString() + "\0"));
                }
            }
        }
        return replies;
    }

    private JsonObject answer(String command) {
        int mark = command.indexOf('?');
        String path = mark < 0 ? command : command.substring(0, mark);
        String text = mark < 0 ? "" : command.substring(mark + 1);
        JsonObject body = text.isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
        try {
            switch (path) {
                case "setup/info":
                    return reply(200, info());
                case "setup/device/settings":
                    return body == null ? reply(200, settings()) : updateSettings(body);
                case "setup/device/visibleWifi":
                    return reply(200, visibleWifi());
                case "setup/device/wifi":
                    return joinWifi(body);
                case "setup/owner/do/login":
                    return ownerLogin(body);
                default:
                    return failure(404, "notFound", "path", "No command " + path + ".");
            }
        } catch (RuntimeException e) {
            return failure(400, "unknownError", null, String.valueOf(e.getMessage()));
        }
    }

    /** The message in pieces of at most NOTIFICATION_BYTES, never splitting a character. */
    private static List<byte[]> chunks(String message) {
        List<byte[]> chunks = new ArrayList<>();
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        for (int i = 0; i < message.length(); ) {
            int cp = message.codePointAt(i);
            byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
            if (chunk.size() + bytes.length > NOTIFICATION_BYTES) {
                chunks.add(chunk.toByteArray());
                chunk.reset();
            }
            chunk.write(bytes, 0, bytes.length);
            i += Character.charCount(cp);
        }
        if (chunk.size() > 0) {
            chunks.add(chunk.toByteArray());
        }
        return chunks;
    }
}
