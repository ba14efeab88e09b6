package com.elmevel.tendsecure.host;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import standin.BleCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Bluetooth around Robolectric's shadows: the radio and location are on; a camera
 * stand-in in range advertises its setup service to the app's scans; a bond the app asks for is
 * confirmed with the system's bond-state broadcast; and a GATT connection reaches the camera: each
 * characteristic value the app writes is handed to it, and its replies come back as notifications.
 * Robolectric calls the GATT callbacks at once; here, as on a phone, they reach the app later, on the
 * radio's turn of the main looper.
 */
public final class PhoneBluetooth {

    private static final long RADIO_TICK_MS = 100;

    private final Context app;
    private final BluetoothAdapter adapter;
    private final Handler radio = new Handler(Looper.getMainLooper());

    private PhoneBluetooth(Context app) {
        this.app = app;
        this.adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth and location switched on. */
    public static PhoneBluetooth on() {
        PhoneBluetooth phone = new PhoneBluetooth(RuntimeEnvironment.getApplication());
        shadowOf(phone.adapter).setEnabled(true);
        shadowOf(phone.adapter).setState(BluetoothAdapter.STATE_ON);
        LocationManager location = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return phone;
    }

    /** The camera is powered within reach: scans find it, and the app can pair with it and connect. */
    public void inRange(BleCamera camera) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(camera.address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(camera.bleName);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setCreatedBond(true);
        shadow.setGattConnectionInterceptor(gatt -> connect(gatt, camera));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, advertisement(camera), -50, SystemClock.elapsedRealtimeNanos()));
        watchBond(device, BluetoothDevice.BOND_NONE);
    }

    /** The user has allowed the app the permissions its Bluetooth setup asks for. */
    public static void grantSetupPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** Flags, the setup service's 16-bit UUID and the complete local name, as the camera advertises them. */
    private static ScanRecord advertisement(BleCamera camera) {
        UUID service = UUID.fromString(BleCamera.SERVICE_UUID);
        int short16 = (int) (service.getMostSignificantBits() >>> 32) & 0xFFFF;
        byte[] name = camera.bleName.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) short16, (byte) (short16 >> 8)}, 0, 7);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return ScanRecord.parseFromBytes(out.toByteArray());
    }

    /** Announces each change of the device's bond state, as the system does, until it is bonded. */
    private void watchBond(BluetoothDevice device, int announced) {
        radio.postDelayed(() -> {
            int state = device.getBondState();
            if (state != announced) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, announced));
            }
            if (state != BluetoothDevice.BOND_BONDED) {
                watchBond(device, state);
            }
        }, RADIO_TICK_MS);
    }

    /** The camera accepts the connection and offers its setup service with the command characteristic. */
    private void connect(BluetoothGatt gatt, BleCamera camera) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(BleCamera.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.fromString(BleCamera.COMMAND_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(command);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(command);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                radio.post(() -> appCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                List<byte[]> replies = camera.write(c.getValue());
                radio.post(() -> appCallback.onCharacteristicWrite(g, c, status));
                if (!replies.isEmpty()) {
                    radio.post(() -> notifyApp(g, c, appCallback, replies));
                }
            }
        });
        radio.post(() -> appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private static void notifyApp(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                  BluetoothGattCallback appCallback, List<byte[]> chunks) {
        for (byte[] chunk : chunks) {
            characteristic.setValue(chunk);
            appCallback.onCharacteristicChanged(gatt, characteristic, chunk);
        }
    }
}
