/*
 * Logs in through the SDK against the Store and Hub, then drives each hub command the app handles
 * in one sequence. The sequence covers device-info after login, a modify request reaching the
 * camera, status going offline and back online, removal and addition of cameras, and privacy and
 * sharing set through the app's Device object. login() hands cloudListListener to the
 * DevicesManager before and after logging in. The test waits on cloudListDone before reading
 * devices, and each later step waits up to 5000 ms for its change.
 */
package com.renriza.im;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;

import com.elmevel.tendsecure.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Hub;
import standin.HubCamera;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The hub commands the app's CommandHandler and ConnectionManager act on. */
@RunWith(RobolectricTestRunner.class)
public class HubCommandsTest {

    /**
     * The store comes from StandIns.start() and the Hub from its singleton, so the Hub's cameras
     * persist across tests in the JVM.
     */
    private final Store store = StandIns.start().store;
    private final Hub hub = Hub.get();

    private Store.Account account() {
        String name = "hubuser" + Store.nextId();
        return store.createAccount(name, "secret-pw", name + "@example.com");
    }

    /** Logs in through the SDK and returns the login result code (0 = success). */
    private int login(String user, String password) {
        // Cleared before each login, so a camera list from an earlier login is not counted.
        cloudListDone.set(false);
        // The login carries this listener over to the DevicesManager it makes (SplashActivity
        // makes the first one on a phone).
        if (DevicesManager.getInstance() == null) {
            DevicesManager.init(null);
        }
        DevicesManager.getInstance().setDeviceListListener(cloudListListener);
        // Integer.MIN_VALUE marks "no answer yet", since a failure code could be any other int,
        // including 0.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        AuthenticationManager.getInstance().login("127.0.0.1", user, password,
                new AuthenticationManager.OnLoginFinishedListener() {
                    @Override
                    public void onLoginSucceeded() {
                        result.set(0);
                    }

                    @Override
                    public void onLoginFailed(int code) {
                        result.set(code);
                    }
                });
        assertTrue("login answered", PhoneHost.waitFor(() -> result.get() != Integer.MIN_VALUE, 10000));
        // After a successful login the listener is set again, on the DevicesManager that now
        // exists.
        if (result.get() == 0) {
            DevicesManager.getInstance().setDeviceListListener(cloudListListener);
        }
        return result.get();
    }

    /** Set once the app has its camera list from the cloud after the last login. */
    private final AtomicBoolean cloudListDone = new AtomicBoolean();
    private final DevicesManager.DeviceListListener cloudListListener = new DevicesManager.DeviceListListener() {
        @Override
        public void onDeviceListRetrievalSucceeded() {
            cloudListDone.set(true);
        }

        @Override
        public void onDeviceListRetrievalFailed(int errorCode, ErrorResponse errorResponse) {
            cloudListDone.set(true);
        }
    };

    @Test
    public void cameraStatusDeviceInfoAndListChanges() {
        Store.Account me = account();
        Store.Device cam = store.addDevice(me.id, me.alias + ":cam1", "Porch", "Tend Cam");
        Store.Device gone = store.addDevice(me.id, me.alias + ":cam2", "Shed", "Tend Cam");
        assertEquals(0, login(me.username, "secret-pw"));
        assertTrue("camera list from the cloud", PhoneHost.waitFor(cloudListDone::get, 5000));
        DevicesManager devices = DevicesManager.getInstance();

        // the camera's device-info after login
        assertTrue(PhoneHost.waitFor(() -> devices.getOriginalDeviceByAlias(cam.alias) != null
                && devices.getOriginalDeviceByAlias(cam.alias).isDeviceInfoParsed(), 5000));
        Device d = devices.getDeviceByAlias(cam.alias);
        assertEquals(cam.id, d.getDeviceId());
        assertTrue(d.getStatus().isOnline());

        // the app's auto-adjust request reaches the camera
        HubCamera camera = hub.camera(cam.alias);
        ContactManager.getInstance().modifyDevice(cam.alias, "QTY=2+FPS=7+SAVE=0");
        assertTrue(PhoneHost.waitFor(() -> "QTY=2+FPS=7+SAVE=0".equals(camera.lastModify), 5000));
        // The camera takes the frame rate from the FPS=7 part of the modify string.
        assertEquals(7.0, camera.fps, 0.0);

        // a camera's status command turns it offline in the app, and back
        camera.setOnline(false);
        assertTrue(PhoneHost.waitFor(() -> !devices.getDeviceByAlias(cam.alias).getStatus().isOnline(), 5000));
        camera.setOnline(true);
        assertTrue(PhoneHost.waitFor(() -> devices.getDeviceByAlias(cam.alias).getStatus().isOnline(), 5000));

        // rem-device and add-device
        assertTrue(PhoneHost.waitFor(() -> devices.getOriginalDeviceByAlias(gone.alias) != null
                && devices.getOriginalDeviceByAlias(gone.alias).isDeviceInfoParsed(), 5000));
        // The store and the hub are updated separately: the removal is taken from the store, then
        // the hub announces it to the app.
        store.removeDevice(gone.id);
        hub.announceRemoved(gone);
        assertTrue(PhoneHost.waitFor(() -> devices.getDeviceByAlias(gone.alias) == null, 5000));
        Store.Device added = store.addDevice(me.id, me.alias + ":cam3", "Garage", "Tend Cam");
        hub.announceAdded(added);
        assertTrue(PhoneHost.waitFor(() -> devices.getDeviceByAlias(added.alias) != null, 5000));

        // privacy and sharing through the app's own device object
        Device original = devices.getOriginalDeviceByAlias(cam.alias);
        // Uses the original device object, not the one from getDeviceByAlias, and waits for the
        // change to reach the hub camera.
        original.setDevicePrivate(true);
        assertTrue(PhoneHost.waitFor(() -> camera.privacy, 5000));
        Store.Account friend = account();
        // Sharing by username shows up in the store under the friend's account id.
        original.share(friend.username);
        assertTrue(PhoneHost.waitFor(() -> cam.sharedWith.containsKey(friend.id), 5000));
        original.unshare(friend.username);
        assertTrue(PhoneHost.waitFor(() -> !cam.sharedWith.containsKey(friend.id), 5000));
        AuthenticationManager.getInstance().logout();
    }
}
