package com.renriza.mobilesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BluetoothManager {
    private static final String logTag = "com.renriza.mobilesdk.BluetoothManager";
    private static final UUID SERVICE_UUID = UUID.fromString("00001888-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008888-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BluetoothManager instance;

    public static BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    private BluetoothManager() {
    }

    private BluetoothAdapter adapter;
    private android.bluetooth.BluetoothManager systemManager;
    private BluetoothGatt gatt = null;
    private BluetoothDevice device = null;

    private final Object stateLock = new Object();
    private int connectionState = 0;
    private Handler handler;
    private Context appContext = null;

    private ScanCallback scanCallback;
    private boolean scanning;
    private boolean commandRunning;
    private Runnable retryConnectTask;
    private Queue<String> commandQueue;
    private StringBuilder responseBuffer;
    private ResponseCallback responseCallback;
    private ScanListener scanListener;
    private ConnectionListener connectionListener;

    interface ResponseCallback<T> {
        void onSuccess(T data);

        void onError(int code, ErrorResponse error);
    }

    public interface ScanListener {
        void onDeviceFound(BluetoothDevice device);

        void onScanFinished();
    }

    public interface ConnectionListener {
        void onStatusChange(int status, int newState);
    }

    public boolean init(Context context) {
        if (context == null) {
            return false;
        }
        handler = new Handler(context.getMainLooper());

        systemManager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        logConnectedDevices();

        adapter = systemManager.getAdapter();
        commandQueue = new LinkedList<String>();
        return true;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private void logConnectedDevices() {
        // All we can get is GATT type devices connected by the system.
        if (systemManager == null) {
            return;
        }
        List<BluetoothDevice> devices = systemManager.getConnectedDevices(BluetoothProfile.GATT);

        for (BluetoothDevice device : devices) {
            String log = String.format("<ConnectedDevice> %1$s, %2$s", device.getName(), device.getAddress());
            LogUtils.println(log);
        }
        LogUtils.println("[Coneected] " + devices.size() + " devices");
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isSupportBLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isConnectedToDevice() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public void startScan(ScanListener scanListener) {
        startScanWithListener(0, scanListener);
    }

    private void startScanWithListener(long timeoutMillis, ScanListener listener) {
        scanListener = listener;

        scheduleScanTimeout(timeoutMillis);
        scanning = true;

        // Start new scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!isEnabled()) {
                return;
            }
            BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            UUID[] services = new UUID[]{ SERVICE_UUID };
            if (services.length > 0) {
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(services[0])).build());
            }
            scanCallback = new ScanCallback() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (result != null && scanListener != null) {
                        handler.post(() -> {
                            scanListener.onDeviceFound(result.getDevice());
                        });
                    }
                }
            };
            bleScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            adapter.startLeScan(leScanCallback);
        }
    }

    private void scheduleScanTimeout(long timeoutMillis) {
        if (timeoutMillis <= 0) {
            return;
        }
        // Schedule a runnable task for stopping scanning.
        handler.postDelayed(() -> {
            onScanTimeout();
        }, timeoutMillis);
    }

    private void onScanTimeout() {
        if (!scanning) {
            return;
        }
        stopScan();
        if (scanListener != null) {
            scanListener.onScanFinished();
        }
    }

    public void stopScan() {
        scanning = false;

        if (adapter == null || leScanCallback == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adapter.stopLeScan(leScanCallback);
        } else {
            if (!isEnabled() || adapter.getState() != BluetoothAdapter.STATE_ON) {
                return;
            }
            BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
            if (bleScanner != null) {
                bleScanner.stopScan(scanCallback);
            }
        }
    }

    // -------------------- Connection interface --------------------

    private void startPairing(Context context, BluetoothDevice device) {
        if (context == null || device == null) {
            return;
        }
        this.device = device;

        BroadcastReceiver receiver = new PairingReceiver();
        boolean result = false;
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
        } catch (Exception e) {
            LogUtils.println("Failed to register BlePairingReceiver - \n" + e.getMessage());
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    result = device.createBond();
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    context.unregisterReceiver(receiver);
                }
            } else {
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    Method method;
                    try {
                        method = device.getClass().getMethod("createBond", (Class[]) null);
                        Object retVal = method.invoke(device, (Object[]) null);
                        if (retVal instanceof Boolean) {
                            result = (boolean) retVal;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    cancelBondOrRemove(device);
                }
            }
            LogUtils.println("BLEManager", "----- createBond() returned => " + result);
        }
    }

    private void cancelBondOrRemove(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        try {
            if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                Method method = device.getClass().getMethod("cancelBondProcess", (Class[])null);
                method.invoke(device, (Object[])null);
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Method method = device.getClass().getMethod("removeBond", (Class[])null);
                method.invoke(device, (Object[])null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectGatt(Context context, BluetoothDevice device) {
        if (gatt != null) {
            closeGatt();
        }
        appContext = context;
        this.device = device;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gatt = this.device.connectGatt(context, false, gattCallback);
        } else {
            gatt = this.device.connectGatt(context, false, gattCallback);
        }
    }

    private void closeGatt() {
        try {
            gatt.disconnect();
            gatt.close();
            gatt = null;
            LogUtils.println("----- Bluetooth disconnected!");
        } catch (Exception e) {
            LogUtils.println(logTag, "----- Bluetooth device disconnect exception: " + e.getMessage());
        } finally {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            scanning = false;
            commandRunning = false;
            logConnectedDevices();
        }
    }

    public void connect(final Context context, BluetoothDevice device) {
        if (context == null || device == null) {
            return;
        }
        final int pairState = device.getBondState();
        LogUtils.println("----- pairState: " + pairState);
        if (pairState != BluetoothDevice.BOND_BONDED) {
            startPairing(context, device);
        } else if (pairState == BluetoothDevice.BOND_BONDED) {
            LogUtils.println("----- connect: ble device is paired already. unpair first then re-pair...");
            cancelBondOrRemove(device);
            if (handler != null) {
                handler.postDelayed(() -> pairThenConnect(context, device), 1000);
            }
        }
    }

    private void pairThenConnect(Context context, BluetoothDevice device) {
        startPairing(context, device);
    }

    public void disconnect() {
        if (handler != null && retryConnectTask != null) {
            handler.removeCallbacks(retryConnectTask);
        }
        closeGatt();
        try {
            if (device != null) {
                cancelBondOrRemove(device);
                device = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reconnect(Context context) {
        String deviceName;
        synchronized (stateLock) {
            if (device == null) {
                return;
            }
            deviceName = device.getName();
        }
        disconnect();

        startScan(new ScanListener() {
            @Override
            public void onDeviceFound(BluetoothDevice requestedDevice) {
                try {
                    if (requestedDevice.getName().equals(deviceName)) {
                        stopScan();
                        device = requestedDevice;
                        connect(context, device);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "Reconnection - unable to compare devices.");
                    e.printStackTrace();
                }
            }

            @Override
            public void onScanFinished() {
            }
        });
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    private ErrorResponse buildErrorResponse(String description) {
        ErrorResponse errorResponse = new ErrorResponse();
        List<Error> errors = new ArrayList<>();
        Error error = new Error();
        error.setDescription(description);
        errors.add(error);
        errorResponse.setErrors(errors);
        return errorResponse;
    }

    private BluetoothGattCharacteristic getCommandCharacteristic(BluetoothGatt gatt) {
        try {
            LogUtils.println("----- getCharacteristicFromGatt: "+ SERVICE_UUID.toString());
            return gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID);
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void sendBluetoothCommand(String command, ResponseCallback callback) {
        LogUtils.println(logTag, "----- BLEManager: command -> " + command);

        if (commandRunning) {
            LogUtils.println(logTag, "There should be a running command.");
        } else {
            if (gatt == null) {
                Log.e(logTag, "No valid GATT.");
            } else {
                commandRunning = true; // set it true, since there should be no running command at this time.
                responseBuffer = new StringBuilder();
                responseCallback = callback;
                enqueueChunks(command);
                String firstChunk = commandQueue.element();
                if (commandQueue.size() == 1) { // the only chunk, append the terminating NULL char.
                    firstChunk += "\u0000";
                }
                writeCommand(firstChunk);
            }
        }
    }

    private void writeCommand(String command) {
        BluetoothGattCharacteristic characteristic = getCommandCharacteristic(gatt);
        if (characteristic == null) {
            LogUtils.println(Log.ERROR, logTag, "Characteristic is null. Unable to send command " + command + ".");
            commandRunning = false;
        } else {
            characteristic.setValue(command);
            if (gatt.writeCharacteristic(characteristic)) {
                LogUtils.println(logTag, "----- sent command: " + command);
            } else {
                LogUtils.println(logTag, "----- sent command: failed!");
                commandRunning = false;
                ErrorResponse errorResponse = buildErrorResponse("ble_command_blocked");
                responseCallback.onError(-1, errorResponse); // Unknown error from the system.
            }
        }
    }

    private void enqueueChunks(String command) {
        commandQueue.clear();

        // Enqueue the command in chunks of ten characters.
        int chunkSize = 10;
        for (int i = 0; i < command.length(); i += chunkSize) {
            int end = Math.min(i + chunkSize, command.length());
            String chunk = command.substring(i, end);
            commandQueue.add(chunk);
        }
    }

    // -------------------- Receivers --------------------

    private class PairingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b == null) {
                return;
            }
            final BluetoothDevice device = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            final int bondState = b.getInt(BluetoothDevice.EXTRA_BOND_STATE);

            LogUtils.println("----- BlePairingReceiver: device = " + device.toString() + ";   bondState = " + bondState);

            if (BluetoothManager.this.device != null && device != null
                    && BluetoothManager.this.device.getAddress().equals(device.getAddress())) {
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    LogUtils.println("----- BlePairingReceiver: paired! going to connect...");
                    context.unregisterReceiver(this);

                    if (handler != null) {
                        handler.postDelayed(() -> reconnectAfterPair(context, device), 1000);
                    }
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    context.unregisterReceiver(this);
                    if (b.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE) == BluetoothDevice.BOND_BONDED) {
                        LogUtils.println("----- BlePairingReceiver: Going to re-pair...");
                        startPairing(context, device);
                    }
                }
            }
        }

        private void reconnectAfterPair(Context context, BluetoothDevice device) {
            connectGatt(context, device);
        }
    }

    // -------------------- Pre-Lollipop Scan Listener --------------------

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = new String(scanRecord);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || name.contains("tend")) {
                if (scanListener != null) {
                    handler.post(() -> notifyDeviceFound(device));
                }
            }
        }

        private void notifyDeviceFound(BluetoothDevice device) {
            scanListener.onDeviceFound(device);
        }
    };

    // -------------------- GATT Callback --------------------

    private BluetoothGattCallback gattCallback = new android.bluetooth.BluetoothGattCallback() {
        private class DiscoveryRetryTask implements Runnable {
            private BluetoothGatt gatt;
            private int attempts;

            DiscoveryRetryTask(BluetoothGatt gatt) {
                this.gatt = gatt;
                this.attempts = 1;
            }

            @Override
            public void run() {
                boolean result = gatt.discoverServices();
                LogUtils.println(logTag, "----- Attempting to start service discovery: " + result);
                if (attempts++ < 2) {
                    if (handler != null) {
                        handler.postDelayed(this, 5000);
                    }
                } else {
                    if (connectionListener != null) {
                        connectionListener.onStatusChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }
            }

        }
        private DiscoveryRetryTask discoveryTask;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.println(logTag, "----- onConnectionStateChange: status - " + status + ";   newState - " + newState);
            connectionState = newState;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    discoveryTask = new DiscoveryRetryTask(gatt); // Start service discovery after a delay.
                    if (handler != null) {
                        handler.postDelayed(discoveryTask, 3000);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                    LogUtils.println(logTag, "----- Device disconnected.");
                    gatt.close();
                    disconnect();
                    if (connectionListener != null) {
                        handler.post(() -> notifyConnectionStatus(status));
                    }
                }
            } else {
                LogUtils.println(logTag, "----- Device connection error.");
                final BluetoothDevice failedDevice = device;
                gatt.close();
                disconnect();
                if (handler != null) {
                    retryConnectTask = () -> {
                        device = failedDevice;
                        retryConnect();
                    };
                    handler.postDelayed(retryConnectTask, 1000);
                }
            }
        }

        private void notifyConnectionStatus(int status) {
            connectionListener.onStatusChange(status, BluetoothProfile.STATE_DISCONNECTED);
        }

        private void retryConnect() {
            connect(appContext, device);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.println(logTag, "----- onServicesDiscovered: status - " + status);
            if (handler != null) {
                handler.removeCallbacks(discoveryTask);
            }
            int state = BluetoothProfile.STATE_DISCONNECTED;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic characteristic = getCommandCharacteristic(gatt);
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (gatt.writeDescriptor(descriptor)) {
                        return; // connected is reported once the descriptor is written
                    }
                }
                state = BluetoothProfile.STATE_CONNECTED;
            }

            if (connectionListener != null) {
                int finalState = state;
                handler.post(() -> notifyServicesStatus(status, finalState));
            }
        }

        private void notifyServicesStatus(int status, int finalState) {
            connectionListener.onStatusChange(status, finalState);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (connectionListener != null) {
                handler.post(() -> notifyServicesStatus(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            commandQueue.remove();
            int len = commandQueue.size();
            if (len > 0) {
                String cmd = commandQueue.element();
                if (commandQueue.size() == 1) { // the last chunk, append the terminating NULL char.
                    cmd += "\u0000";
                }
                writeCommand(cmd);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            byte [] bytes = characteristic.getValue();

            String result = new String(bytes);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte [] bytes = characteristic.getValue();
            String chunckValue = new String(bytes);
            LogUtils.println(logTag, "----- onCharacteristicChanged: "+ chunckValue);

            responseBuffer.append(chunckValue);
            if (chunckValue.contains("\u0000")) {
                if (responseCallback != null) {
                    commandRunning = false;
                    String responseStr = responseBuffer.toString().replace("\u0000", "");

                    try {
                        JsonObject responseObject = new JsonParser().parse(responseStr).getAsJsonObject();

                        int statusCode = responseObject.get("statusCode").getAsInt();
                        String body = responseObject.get("body").toString();
                        if (statusCode == 200) {
                            handler.post(() -> notifyResponse(body));
                        } else {
                            ErrorResponse errorResponse = JsonMapper
                                    .getDefaultGson()
                                    .fromJson(body, ErrorResponse.class);
                            handler.post(() -> notifyErrorResponse(statusCode, errorResponse));
                        }
                    } catch (Exception e) {
                        LogUtils.println("----- " + e.toString());
                        e.printStackTrace();
                        handler.post(() -> notifyParseError());
                    }
                }
            }
        }

        private void notifyResponse(String body) {
            responseCallback.onSuccess(body);
        }

        private void notifyErrorResponse(int statusCode, ErrorResponse errorResponse) {
            responseCallback.onError(statusCode, errorResponse); // REST API
        }

        private void notifyParseError() {
            ErrorResponse errorResponse = buildErrorResponse("ble_parse_error");
            responseCallback.onError(-1, errorResponse); // BLE error
        }

    };

}
