package com.zenvetra.dalsatra_lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/*
    BluetoothLeService holds the GATT connection to the sensor. SensorConnection binds to it,
    issues reads, writes and notification requests through it, and receives every GATT event
    back as a local broadcast (see SensorConnection.createIntentFilter for the actions).
 */

public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    // Actions broadcast to SensorConnection.gattReceiver
    private static final String ACTION_GATT_CONNECTED = "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED";
    /**
     * These action strings must match the filter in SensorConnection.createIntentFilter, or the
     * events are never received.
     */
    private static final String ACTION_GATT_DISCONNECTED = "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_RECONNECT = "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_READ = "com.zenvetra.sensorlib.ACTION_DATA_READ";
    private static final String ACTION_DATA_CHANGED = "com.zenvetra.sensorlib.ACTION_DATA_CHANGED";
    private static final String ACTION_DATA_DESCRIPTOR_WRITE = "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE";
    private static final String ACTION_DATA_CHARACTERISTIC_WRITE = "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE";
    /**
     * Sent by adapterStateReceiver, not by a GATT callback.
     */
    private static final String ACTION_ADAPTER_OFF = "com.zenvetra.sensorlib.ACTION_ADAPTER_OFF";

    // Extras of the data actions
    private static final String EXTRA_UUID = "com.zenvetra.sensorlib.EXTRA_UUID";
    /**
     * The value decoded as UTF-8 text. EXTRA_DATA_HEX and EXTRA_DATA_BYTE_ARRAY keep the exact
     * bytes.
     */
    private static final String EXTRA_DATA = "com.zenvetra.sensorlib.EXTRA_DATA";
    private static final String EXTRA_DATA_HEX = "com.zenvetra.sensorlib.EXTRA_DATA_HEX";
    private static final String EXTRA_DATA_BYTE_ARRAY = "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY";

    /**
     * Indexed by a 4-bit value, 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Binder handed to SensorConnection; it only works in the same process.
    private final IBinder binder = new LocalBinder();

    // The current GATT client, or null when there is none. GATT callbacks may arrive on a
    // binder thread, so the field is volatile.
    private volatile BluetoothGatt bluetoothGatt;

    // True once the current GATT has reported STATE_CONNECTED. It separates a failed connection
    // attempt (reported as ACTION_GATT_RECONNECT) from the loss of an established connection
    // (ACTION_GATT_DISCONNECTED).
    private volatile boolean connected;

    // Adapter state receiver, registered in onCreate()
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;

            // Defaulting to ERROR means a missing extra never counts as switching off.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Both steps of switching off are passed on; SensorConnection disconnects on the
            // first one and has unregistered its receiver by the second.
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                Log.i(TAG, "Bluetooth adapter turned off");
                broadcastUpdate(ACTION_ADAPTER_OFF);
            }
        }
    };

    // GATT event callback. Every event is passed on as a local broadcast, which is delivered on
    // the main thread whatever thread the callback runs on.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only failures before the first STATE_CONNECTED count as failed attempts. Once
            // connected, any status falls through to the disconnect branch below.
            if (!connected && status != BluetoothGatt.GATT_SUCCESS) {
                // The connection attempt failed (for example status 133); SensorConnection
                // closes this GATT and tries again.
                Log.w(TAG, "Connection attempt failed, status " + status);
                broadcastUpdate(ACTION_GATT_RECONNECT);
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Set before discovery starts, so a later drop is reported as
                // ACTION_GATT_DISCONNECTED.
                connected = true;
                Log.i(TAG, "Connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED);

                // Service discovery starts right away; its result arrives in onServicesDiscovered.
                if (!gatt.discoverServices()) {
                    // Only logged; no ACTION_GATT_SERVICES_DISCOVERED follows, so the client gets
                    // no services.
                    Log.e(TAG, "Service discovery could not be started");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Reported once per established connection. Clearing the flag keeps a repeated
                // disconnect from being reported again.
                if (connected) {
                    connected = false;
                    Log.i(TAG, "Disconnected from GATT server, status " + status);
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                } else {
                    // A clean disconnect before connecting sends nothing, because the failure
                    // branch above only catches non-success statuses.
                    Log.d(TAG, "Disconnected before a connection was established");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Failed discovery sends nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received status " + status);
            }
        }

        // Called from API 33 on, with the value read.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            // Both read overloads go through handleRead, so success and failure are treated the
            // same on every API level.
            handleRead(characteristic, value, status);
        }

        // Called below API 33, where the value is held by the characteristic.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            handleRead(characteristic, characteristic.getValue(), status);
        }

        // Called from API 33 on, with the notified value.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            // Notifications carry no status, so every one is passed on.
            broadcastUpdate(ACTION_DATA_CHANGED, characteristic.getUuid(), value);
        }

        // Called below API 33, where the value is held by the characteristic.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_CHANGED, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // The echo carries the characteristic's current value, which is what was written.
            // A failed write is not echoed, so it is never mistaken for a completed one.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_CHARACTERISTIC_WRITE, characteristic.getUuid(),
                        characteristic.getValue());
            } else {
                Log.e(TAG, "Write of " + characteristic.getUuid() + " failed, status " + status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The UUID extra names the characteristic that owns the descriptor.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                // A descriptor without a parent characteristic is reported under its own UUID.
                UUID uuid = characteristic != null ? characteristic.getUuid() : descriptor.getUuid();
                broadcastUpdate(ACTION_DATA_DESCRIPTOR_WRITE, uuid, descriptor.getValue());
            } else {
                Log.e(TAG, "Write of descriptor " + descriptor.getUuid() + " failed, status " + status);
            }
        }
    };

    /**
     * Binder returned by {@link #onBind(Intent)}, giving the bound client this service instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_STATE_CHANGED is a protected system broadcast, so no export flag is needed.
        registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, and so the same service instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first, so no adapter-off broadcast is sent from a destroyed
        // service.
        unregisterReceiver(adapterStateReceiver);
        // No client is left once the service is destroyed, so the connection is released too.
        close();
        super.onDestroy();
    }

    /**
     * Connects to the GATT server of the device with the given address. The result is reported
     * asynchronously as ACTION_GATT_CONNECTED or ACTION_GATT_RECONNECT.
     *
     * @param address the device's Bluetooth address, e.g. "00:11:22:AA:BB:CC"
     * @return true if the connection attempt was started
     */
    public boolean connect(final String address) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "BluetoothAdapter not available or not enabled");
            return false;
        }
        // checkBluetoothAddress accepts only upper-case hex letters, so "00:11:22:aa:bb:cc" is
        // rejected.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "Invalid device address: " + address);
            return false;
        }

        // This returns a device for any valid address, even one out of range; only the connection
        // attempt shows whether it is there.
        BluetoothDevice device = adapter.getRemoteDevice(address);

        // Only one GATT client is kept; a previous one is released first.
        close();

        // autoConnect is false so a failed attempt is reported promptly and retried by
        // SensorConnection.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);

        // The attempt has only started here; its result comes through gattCallback.
        Log.d(TAG, "Trying to create a new connection to " + address);
        // A null result from connectGatt leaves no GATT and returns false.
        return bluetoothGatt != null;
    }

    /**
     * Closes the GATT client and forgets it. No further events are reported for it.
     */
    public void close() {
        // The field is cleared before the GATT is closed, so the other methods see no GATT from
        // here on.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        // Reset so that the next GATT starts out in the attempt state, where failures mean
        // reconnect.
        connected = false;
        if (gatt == null) return;

        gatt.close();
    }

    /**
     * Returns the services found by the last service discovery, or null when there is no GATT.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // The volatile field is copied to a local once, so close() running meanwhile cannot null
        // it between the check and the call.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) return null;

        return gatt.getServices();
    }

    /**
     * Returns the discovered service with the given UUID, or null if there is none (or no GATT).
     */
    public BluetoothGattService getService(UUID uuid) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) return null;

        return gatt.getService(uuid);
    }

    /**
     * Requests a read of the characteristic; the value arrives as ACTION_DATA_READ.
     *
     * @return true if the request went out
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || characteristic == null) {
            Log.w(TAG, "readCharacteristic: no GATT or no characteristic");
            return false;
        }

        // Android runs one GATT request at a time, so false can also mean an earlier request is
        // still pending.
        return gatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the characteristic's current value; completion arrives as
     * ACTION_DATA_CHARACTERISTIC_WRITE.
     *
     * @return true if the request went out
     */
    @SuppressWarnings("deprecation")
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || characteristic == null) {
            Log.w(TAG, "writeCharacteristic: no GATT or no characteristic");
            return false;
        }

        // Sends the value stored on the characteristic, so the value must be set on it before this
        // call.
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables local delivery of the characteristic's notifications. The remote side
     * is enabled separately by writing its 0x2902 descriptor with {@link #writeDescriptor}.
     *
     * @return true if the request was accepted
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || characteristic == null) {
            Log.w(TAG, "setCharacteristicNotification: no GATT or no characteristic");
            return false;
        }

        // Changes only local delivery; nothing is sent to the device.
        return gatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Writes the descriptor's current value; completion arrives as ACTION_DATA_DESCRIPTOR_WRITE.
     *
     * @return true if the request went out
     */
    @SuppressWarnings("deprecation")
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || descriptor == null) {
            Log.w(TAG, "writeDescriptor: no GATT or no descriptor");
            return false;
        }

        // Sends the value stored on the descriptor, e.g. the enable-notification value for 0x2902.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Requests a connection parameter update, e.g. BluetoothGatt.CONNECTION_PRIORITY_HIGH.
     *
     * @return true if the request went out
     */
    public boolean requestConnectionPriority(int priority) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) return false;

        // The connection must be established; the request fails without a GATT.
        return gatt.requestConnectionPriority(priority);
    }

    // Reports a completed read; failed reads are only logged.
    private void handleRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // A failed read is not broadcast, so a listener never sees a value from a failed read.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastUpdate(ACTION_DATA_READ, characteristic.getUuid(), value);
        } else {
            Log.w(TAG, "Read of " + characteristic.getUuid() + " failed, status " + status);
        }
    }

    // Sends an action without extras.
    @SuppressWarnings("deprecation")
    private void broadcastUpdate(final String action) {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    // Sends a data action with the UUID and the value as text, as upper-case hex and as bytes.
    @SuppressWarnings("deprecation")
    private void broadcastUpdate(final String action, UUID uuid, byte[] value) {
        // A missing value is sent as an empty one so that the extras are always present.
        byte[] data = value != null ? value : new byte[0];

        final Intent intent = new Intent(action);
        // The UUID is sent in its string form; receivers compare strings.
        intent.putExtra(EXTRA_UUID, uuid.toString());
        // Bytes that are not valid UTF-8 become replacement characters in this text form.
        intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.UTF_8));
        intent.putExtra(EXTRA_DATA_HEX, toHex(data));
        intent.putExtra(EXTRA_DATA_BYTE_ARRAY, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Returns the bytes as upper-case hex without separators, e.g. {0x12, 0xAB} gives "12AB".
    private static String toHex(byte[] data) {
        // Two characters per byte; an empty array gives "".
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask maps a signed byte to 0..255, e.g. (byte) 0xAB is -85 and becomes 171.
            int b = data[i] & 0xFF;
            // The high nibble comes first: 171 >>> 4 is 10, giving 'A', and 171 & 0x0F is 11,
            // giving 'B'.
            hex[2 * i] = HEX_DIGITS[b >>> 4];
            hex[2 * i + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(hex);
    }
}
