/*
 * Checks the rules under the camera settings: which rows the owner, a "manage" share and a
 * "liveAndEvent" share see, which updates the cloud refuses with 403 for a role, and that the SDK
 * refuses out-of-range values with 400 before sending and sends only changed values. Rows are read
 * from the screens, while the service's answers come from calling DevicesManager.updateDevice
 * directly. Results are read back through CameraSettingsTest's assertHeld and lastChange. Counting
 * settings PUTs in the cloud's request log shows when nothing went out.
 */
package com.elmevel.tendsecure.activity;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceSettingsValidation;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import standin.Cloud;
import standin.StandIns;
import standin.Store;

import static com.elmevel.tendsecure.activity.CameraSettingsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the camera settings rest on: rows by capability and role, the settings diff, validation, the service's gates. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsRulesTest {

    private final Store store = StandIns.start().store;

    @After
    public void logOut() {
        PhoneHost.endSession();
    }

    private Store.Account newAccount() {
        // Store.nextId keeps each account name, and so its email, unique within a run.
        String name = "rules" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /** Logs the app out and opens the camera's settings afresh as another account. */
    private PhoneHost switchTo(Store.Account other, String camera) {
        // The session must end first; the first-use flag is then set back to true before the app
        // is opened as the other account.
        logOut();
        SharedPrefsHelper.setFirstUseFlag(RuntimeEnvironment.getApplication(), true);
        return openSettings(other, camera);
    }

    private static List<String> texts(int... ids) {
        List<String> list = new ArrayList<>();
        for (int id : ids) {
            list.add(text(id));
        }
        return list;
    }

    /** The SDK's update of the changed device: the response code (200 also when nothing had to be sent). */
    private static int update(String alias, Consumer<Device> change) {
        // The change is applied to the SDK's own device object, and updateDevice is then called
        // with that object.
        Device device = DevicesManager.getInstance().getDeviceByAlias(alias);
        change.accept(device);
        // Stays 0 until a listener answers; if neither answers within 8000 ms, 0 is returned and
        // any assertEquals on a code fails.
        AtomicInteger code = new AtomicInteger();
        DevicesManager.getInstance().updateDevice(device, new DevicesManager.DeviceUpdateListener() {
            @Override
            public void onDeviceUpdated(String deviceId) {
                // Success gives no code, so 200 is recorded; this includes the case where the SDK
                // had nothing to send.
                code.set(200);
            }

            @Override
            public void onDeviceUpdateFailed(int responseCode, ErrorResponse errorResponse) {
                code.set(responseCode);
            }
        });
        PhoneHost.waitFor(() -> code.get() != 0, 8000);
        return code.get();
    }

    private static long settingsPuts(Store.Device d) {
        // Counts logged requests beginning "PUT <API>/devices/<id>/settings", whatever the body.
        return Cloud.running().requests.stream().filter(r -> r.startsWith("PUT " + Cloud.API + "/devices/" + d.id + "/settings")).count();
    }

    @Test
    public void rowsFollowCapabilitiesAndTheRoleAndTheServiceRefusesWhatTheRoleDoesNotAllow() {
        Store.Account owner = newAccount();
        Store.Account manager = newAccount();
        Store.Account viewer = newAccount();
        Store.Device d = store.addDevice(owner.id, owner.alias + ":cam1", "Porch", "LynxIndoor");
        // Marking battery-level push as a capability makes the battery notification row appear.
        d.cap.getAsJsonObject("pwr").getAsJsonObject("battLvNotification").addProperty("push", true);
        // Shares are put straight into sharedWith with their role names.
        d.sharedWith.put(manager.id, "manage");
        d.sharedWith.put(viewer.id, "liveAndEvent");

        PhoneHost phone = openSettings(owner, "Porch");
        // The owner's full row list in order: Sharing and Product support appear but Delete camera
        // does not.
        assertEquals(texts(R.string.speaker_volume, R.string.battery_level_notifications, R.string.live_timestamp_txt,
                R.string.recording_timestamp_txt, R.string.motion_detection_text, R.string.sharing, R.string.audio_alerts,
                R.string.night_vision, R.string.rotation, R.string.time_zone, R.string.product_support),
                headlines(settingsList(phone)));
        assertTrue(phone.current().findViewById(R.id.camera_display_name_text).isShown());

        phone = switchTo(manager, "Porch");
        // A manager has Delete camera in place of Sharing and Product support, and cannot edit the
        // name.
        assertEquals(texts(R.string.speaker_volume, R.string.battery_level_notifications, R.string.live_timestamp_txt,
                R.string.recording_timestamp_txt, R.string.motion_detection_text, R.string.audio_alerts,
                R.string.night_vision, R.string.rotation, R.string.delete_camera),
                headlines(settingsList(phone)));
        assertFalse(phone.current().findViewById(R.id.camera_display_name_text).isShown());
        // The cloud refuses a manager's time zone change, and both cloud and camera still hold
        // 'UTC'.
        assertEquals(403, update(d.alias, dev -> dev.getSettings().setTimezone("Asia/Tokyo")));
        assertHeld(d, "timeZone", "'UTC'");

        phone = switchTo(viewer, "Porch");
        // A viewer sees only the battery notification and delete rows.
        assertEquals(texts(R.string.battery_level_notifications, R.string.delete_camera), headlines(settingsList(phone)));
        assertEquals(403, update(d.alias, dev -> dev.getSettings().getCamSettings().setIrMode(Device.IRMode.ON)));
        assertEquals(403, update(d.alias, dev -> dev.getSettings().setDisplayName("Mine now")));
        // The refused rename leaves the store's name unchanged, and night vision stays 0.
        assertEquals("Porch", d.name);
        assertHeld(d, "cam.ir", "0");
        // The one setting a viewer may change is accepted, and the camera receives just that
        // field.
        assertEquals(200, update(d.alias, dev -> dev.getSettings().getPowerSettings().getBattLvNotificationSettings().setPushNotificationEnabled(true)));
        assertEquals(json("{'pwr':{'battLvNotification':{'push':true}}}"), lastChange(d));
    }

    @Test
    public void onlyTheChangedValuesAreSentAndValuesOutOfRangeAreRefusedBeforeSending() {
        Store.Account me = newAccount();
        Store.Device d = store.addDevice(me.id, me.alias + ":cam1", "Porch", "LynxIndoor");
        openSettings(me, "Porch");
        // Baseline taken after opening settings, so only the updates below are counted.
        long puts = settingsPuts(d);

        // Setting the name it already has still reports 200, with nothing sent.
        assertEquals(200, update(d.alias, dev -> dev.getSettings().setDisplayName("Porch")));
        // Each value lies outside its range: volume 11 above 10, motion sensitivity 0, event
        // sensitivity 6, fps 12.0; all get 400.
        assertEquals(400, update(d.alias, dev -> dev.getSettings().getSpeakerSettings().setVolume(11)));
        assertEquals(400, update(d.alias, dev -> dev.getSettings().getCamSettings().setMotionSensitivity(0)));
        assertEquals(400, update(d.alias, dev -> dev.getSettings().getMicSettings().setEventSensitivity(6)));
        assertEquals(400, update(d.alias, dev -> dev.getSettings().getCamSettings().setFps(12.0)));
        // None of the refused updates reached the cloud, and the volume held there is still 5.
        assertEquals(puts, settingsPuts(d));
        assertHeld(d, "spk.vol", "5");

        Device device = DevicesManager.getInstance().getDeviceByAlias(d.alias);
        // Validated directly to read the error text the SDK gives for the range.
        device.getSettings().getSpeakerSettings().setVolume(11);
        DeviceSettingsValidation validation = new DeviceSettingsValidation();
        assertFalse(validation.isSettingsValid(device.getDeviceId(), device.getSettings()));
        assertEquals("Speaker volume must be from 0 to 10", validation.getErrorResponse().getErrors().get(0).getDescription());

        // Three valid changes in one update make one PUT whose body has only those fields;
        // UPSIDE_DOWN is sent as rotation 4.
        assertEquals(200, update(d.alias, dev -> {
            dev.getSettings().getSpeakerSettings().setVolume(10);
            dev.getSettings().getCamSettings().setFps(20.0);
            dev.getSettings().getCamSettings().setRotation(Device.Rotation.UPSIDE_DOWN);
        }));
        assertEquals(puts + 1, settingsPuts(d));
        assertEquals(json("{'cam':{'fps':20.0,'rotation':4},'spk':{'vol':10}}"), lastChange(d));
        assertHeld(d, "spk.vol", "10");
        assertEquals(Device.Rotation.UPSIDE_DOWN,
                DevicesManager.getInstance().getDeviceByAlias(d.alias).getSettings().getCamSettings().getRotation());
        DeviceUpdateUtil.SHARED_INSTANCE.updateDeviceSettings(DevicesManager.getInstance().getDeviceByAlias(d.alias));
        // The condition is never true, so this always waits the full 500 ms for any stray request.
        PhoneHost.waitFor(() -> false, 500);
        // Asking to update a device with nothing changed sends no PUT.
        assertEquals(puts + 1, settingsPuts(d));
    }
}
