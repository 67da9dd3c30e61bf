package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import sensor.AnalyticsConfig;
import sensor.SensorListener;

/*
    SensorConnection manages the connection state of the Nix sensor.
 */

public class SensorConnection {
    private static final String TAG = "NixDeviceCommon";

    // Enum for connection state
    enum ConnectionState{
        disconnected,
        connecting,
        ready,
        scanningAmbient,
        scanningColor,
        dataTransfer
    }

    // Nix Device Definitions
    public enum NixModel {
        mini(0x0000, "Nix Mini", "mini"),
        mini2(0x0001, "Nix Mini 2", "mini2"),
        pro(0x0002, "Nix Pro", "pro"),
        pro2(0x0003,"Nix Pro 2", "pro2"),
        qc(0x0004, "Nix QC", "qc"),
        spectro2(0x0005,"Nix Spectro 2", "spectro2"),
        unknown(0xFFFF, "N/A", "other");


        public final int code;
        public final String displayName;
        public final String key;

        NixModel(int code, String displayName, String key) {
            this.code = code;
            this.displayName = displayName;
            this.key = key;
        }

        // Returns the NixModel value whose display name equals the device name (ignoring case).
        public static NixModel fromName(String deviceName) {
            if (deviceName == null) return unknown;
            for (NixModel m : NixModel.values()){
                if (m.displayName.toLowerCase(Locale.CANADA).contentEquals(deviceName.toLowerCase(Locale.CANADA))) {
                    return m;

                }
            }

            return unknown;
        }
    }

    // A stack of characteristics waiting to have notifications enabled
    Stack<BluetoothGattCharacteristic> pendingDescriptors = new Stack<>();

    // A stack of characteristics waiting to be read
    Stack<BluetoothGattCharacteristic> pendingReads = new Stack<>();

    // BluetoothLeService instance
    BluetoothLeService bluetoothService;

    // Handler on the main looper used to post BluetoothLeService work
    Handler handler;

    // The application Context
    Context context;

    // The Bluetooth GATT address that will be used to identify this device
    String deviceAddress;

    // Lifecycle listener
    SensorListener listener;

    // Whether the device reports a USB connection
    boolean usbConnected;

    // Status message of the connected device.
    String statusMessage = "";

    // Battery level in percent, in steps of ten.
    protected int batteryLevel = 0;

    // Current connection state
    ConnectionState state = ConnectionState.disconnected;

    // Model information of connected device.
    NixModel model = NixModel.unknown;

    // Device information fields.
    String firmwareRevision, manufacturer, softwareRevision, hardwareRevision, deviceName, serialNumber;

    // Weak reference to the current instance of SensorConnection.
    static WeakReference<SensorConnection> currentInstance;

    // Analytics static variables
    static Tracker analyticsTracker;
    static boolean analyticsEnabled;

    // Bluetooth service connection callback
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast directly, so this only works for a service in the same process
            // that returns BluetoothLeService.LocalBinder.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();

            // Begin connection process
            handler.post(this::connectAfterBind);
        }

        // This method is executed on the main thread.
        // This calls connect() after the BluetoothLeService instance is ready in bluetoothService.
        private void connectAfterBind() {
            bluetoothService.connect(deviceAddress);
            listener.onConnectingStarted();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    // BluetoothLeService Broadcast Receiver Handle
    final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The UUID extra may be absent, in which case sUuid is null and is passed on as is to
            // the data handlers.
            String sUuid = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_UUID");

            // An intent without an action cannot be routed, so it is dropped after logging.
            if (action == null) {
                Log.e(TAG, "Error getting action in mGattUpdateReceiver");
                return;
            }

            switch (action) {
                case "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED":
                    try {
                        setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception error) {
                        Log.e(TAG, "Error setting high connection priority");
                    }
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT":
                    Log.d(TAG, "Reconnecting...");
                    // The GATT is closed first and the reconnect is posted 100 ms later on the
                    // same main-thread handler, so the close always runs before the connect.
                    handler.post(this::closeGattForRetry);

                    // Reconnect after a 100 ms delay.
                    handler.postDelayed(this::retryConnect,100);
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED":
                    try {
                        setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    } catch (Exception error) {
                        Log.e(TAG, "Error resetting connection priority");
                    }

                    disconnect();
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED":
                    // Read the discovered services
                    handler.post(this::readDiscoveredServices);
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_READ":
                    onDataRead(sUuid, intent);

                    // Reads are chained only while connecting or in data transfer; in other states
                    // a completed read does not start the next one.
                    if (state == ConnectionState.connecting || state == ConnectionState.dataTransfer)
                    processReadQueue();
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_CHANGED":
                    onDataRead(sUuid, intent);
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE":
                    // Each descriptor write completion triggers the next write, so notifications
                    // are enabled strictly one at a time; the GATT layer accepts one outstanding
                    // operation.
                    writeNextDescriptor();
                    break;
                case "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE":
                    onCharacteristicWritten(sUuid, intent);
                    break;
                case "com.zenvetra.sensorlib.ACTION_ADAPTER_OFF":
                    Log.i(TAG, "Bluetooth adapter was turned OFF");
                    disconnect();
                    break;
            }
        }

        // Exceptions are swallowed so a failed retry does not crash the main-thread handler;
        // errors are only logged.
        private void retryConnect() {
            try {
                bluetoothService.connect(deviceAddress);
            } catch (Exception error) {
                Log.e(TAG, "Error while attempting to reconnect");
            }
        }

        private void closeGattForRetry() {
            // Disconnect
            try {
                bluetoothService.close();
                // Error code 0 is reported even though a retry follows, so listeners see a
                // transient failure before the next connection attempt.
                notifyError(0, "Connection failed, retrying...");
            } catch (Exception error) {
                Log.e(TAG, "Error closing GATT before attempting to reconnect");
            }
        }

        private void readDiscoveredServices() {
            // Read the discovered services
            try {
                // Any exception from the subclass handler is reported to the listener as error 13
                // instead of propagating.
                onServicesDiscovered(bluetoothService.getSupportedGattServices());
            } catch (Exception error) {
                Log.e(TAG, "Error while reading discovered services");
                notifyError(13, "Error while reading discovered services");
            }
        }
    };


    // Callback used for authorization and status requests
    interface ResultCallback {
        void onResult(boolean result);
    }


    // Sets the GATT Connection Priority: 1 = High, 0 = Balanced
    private void setConnectionPriority(final int priority) {
        // With no bound service there is nothing to configure, so the request is dropped rather
        // than queued.
        if (bluetoothService == null) return;

        handler.post(() -> applyPriority(priority));
    }


    // Method used to notify the callback if authorization of the device has passed. Called on new thread.
    private void notifyAuthorization(ResultCallback callback) {
        if (callback == null) return;

        // The serial number keys the approval check and its cache.
        boolean result = SensorUtils.isSerialApproved(context, serialNumber);
        callback.onResult(result);
    }

    private void notifyDeviceDisconnected() {
        listener.onDeviceDisconnected();
    }

    private void notifyApiLocked() {
        listener.onApiLocked(serialNumber);
    }

    // Disconnection method called on new background thread
    private void disconnectAndNotify() {
        disconnect();
        handler.post(this::notifyApiLocked);
    }

    // Callback to read the next GATT characteristic in the GATT read queue
    private void readNextCharacteristic() {
        // pop() throws EmptyStackException on an empty stack; callers check isEmpty() first. Being
        // a stack, characteristics are read in reverse order of pushing.
        BluetoothGattCharacteristic characteristic = pendingReads.pop();
        // A false return means the read was never issued, so no ACTION_DATA_READ will arrive; the
        // chain would stall, so the connection is dropped instead.
        if (!bluetoothService.readCharacteristic(characteristic)) {
            notifyError(19, "Generic GATT read error in BluetoothLeService.readCharacteristic()");
            disconnect();
        }
    }

    private void writeNextDescriptor() {
        // Write the notification descriptor of the next pending characteristic
        if (pendingDescriptors.isEmpty()) {
            state = ConnectionState.ready;
            onReady();
            setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        } else {
            // Create the GATT descriptor and enable the notification property
            BluetoothGattCharacteristic nextCharacteristic = pendingDescriptors.pop();
            // 0x2902 is the standard Client Characteristic Configuration descriptor. getDescriptor
            // returns null when the characteristic lacks it, which would throw on the next line.
            BluetoothGattDescriptor descriptor = nextCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // Use post to write value on main thread
            handler.post(() -> this.writeDescriptor(descriptor));
        }
    }

    // Method that sets the GATT connection priority in the BluetoothLeService on the main thread
    private void applyPriority(final int priority) {
        bluetoothService.requestConnectionPriority(priority);
    }

    // Callback to enable notifications on the next GATT characteristic in the pending queue
    private void enableNotifications(BluetoothGattCharacteristic nextCharacteristic) {
        // This only arms local notification delivery; the remote side is enabled later by the
        // descriptor write in writeNextDescriptor().
        if (!bluetoothService.setCharacteristicNotification(nextCharacteristic, true)) {
            notifyError(255, "Generic GATT error in BluetoothLeService.setCharacteristicNotification()");
            disconnect();
        }
    }


    // Async call back to write a GATT descriptor
    private void writeDescriptor(BluetoothGattDescriptor descriptor) {

        if (!bluetoothService.writeDescriptor(descriptor)) {
            notifyError(20, "Generic GATT write error in BluetoothLeService.writeDescriptor()");
            disconnect();
        }
    }

    // Notifies the callback with the result of the status check.
    private void notifyStatus(ResultCallback callback) {
        if (callback == null) return;

        boolean result = SensorUtils.checkSerialStub(context, statusMessage);
        callback.onResult(result);
    }


    // Callback method for the GATT characteristic write
    void onCharacteristicWritten(String characteristicUUID, Intent intent) {

    }


    // Indicates that connection process has been completed.
    void onReady() {
    }


    // Returns an unsigned byte representation of the input.
    int toUnsignedByte(byte b) {
        // Masking turns a signed byte into the range 0..255, for example (byte)0xF0, which is -16,
        // becomes 240.
        return b & 0xFF;
    }


    // Override to handle data read from a characteristic.
    void onDataRead(String characteristicUUID, Intent intent) {
    }


    // Override to handle the discovered GATT services.
    void onServicesDiscovered(List<BluetoothGattService> gattServices) {

    }

    // Process the characteristic read queue on the main thread.
    void processReadQueue() {
        // Once reads are exhausted during connecting, setup moves on to the descriptor phase. In
        // dataTransfer an empty queue simply stops the chain.
        if (pendingReads.isEmpty()) {
            if (state == ConnectionState.connecting) {
                writeNextDescriptor();
            }
        } else {
            handler.post(this::readNextCharacteristic);
        }
    }


    // Registers the Broadcast Receiver for the BluetoothLeService.
    void registerReceiver() {
        // Registration goes through a context-local broadcast manager, so only broadcasts sent
        // in-process by BluetoothLeService are received here.
        LocalBroadcastManager.getInstance(context).registerReceiver(gattReceiver, createIntentFilter());
    }


    // Converts two input bytes to an integer value in little-endian order.
    int combineBytes(byte leastSignificant, byte mostSignificant) {
        // For example, bytes 0x34 and 0x12 give 0x34 + (0x12 << 8) = 0x1234 = 4660. The result is
        // always in 0..65535.
        return (toUnsignedByte(leastSignificant) + (toUnsignedByte(mostSignificant) << 8));
    }


    // Returns a uint16 integer value by converting two input bytes in little-endian order.
    int readUint16LittleEndian(byte[] bytes) {
        // Throws BufferUnderflowException if the array has fewer than 2 bytes; bytes after the
        // first two are ignored.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte leastSignificant = byteBuffer.get();
        byte mostSignificant = byteBuffer.get();

        return combineBytes(leastSignificant, mostSignificant);
    }

    // Returns an IntentFilter object with all the Bluetooth actions to listen for.
    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_RECONNECT");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_READ");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHANGED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_ADAPTER_OFF");
        return intentFilter;
    }

    // Enqueues a GATT characteristic and enables its notifications.
    void enqueueCharacteristic(BluetoothGattCharacteristic nextCharacteristic) {
        // The characteristic is queued for the descriptor phase immediately, while the local
        // notification enable is posted to the main thread.
        pendingDescriptors.add(nextCharacteristic);
        handler.post(() -> enableNotifications(nextCharacteristic));

    }

    void requestStatusAsync(ResultCallback callback) {
        new Thread(() -> notifyStatus(callback)).start();
    }

    void requestAuthAsync(ResultCallback callback) {
        // Perform authorization step
        new Thread(() -> notifyAuthorization(callback)).start();
    }

    // Disconnects the device, unregisters the receiver and unbinds the service.
    public void disconnect() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(gattReceiver);
        } catch (Exception error) {
        }

        try {
            bluetoothService.close();
        } catch (Exception error) {
        }

        try{
            context.unbindService(serviceConnection);
        } catch (Exception error) {
        }

        try {
            state = ConnectionState.disconnected;
        } catch (Exception error) {
        }

        try {
            // This clears the static reference even if it points to a different, newer instance.
            currentInstance = null;
        } catch (Exception error) {
            // Do nothing.
        }

        // Requires handler, which is created in connect(); calling this before connect() throws
        // NullPointerException.
        this.handler.post(this::notifyDeviceDisconnected);
    }

    // Returns the battery level in percent.
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getModelKey() {
        // The model is reported only after the connecting phase, when it is expected to have been
        // identified; before that the result is null.
        if (state != ConnectionState.disconnected && state != ConnectionState.connecting) {
            return model.key;
        } else {
            return null;
        }
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDeviceName() {
        return deviceName;
    }


    public String getStatusMessage() {
        // Never returns null, so callers can format the result directly.
        if (statusMessage == null) {
            return "";
        }

        return statusMessage;
    }


    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    // Disconnects on a background thread and reports the API lock to the listener.
    void connectAsync() {
        new Thread(this::disconnectAndNotify).start();
    }


    void notifyError(int errorID, String errorMessage) {
        listener.onBluetoothError(errorID,errorMessage);
    }


    // Binds to the BluetoothLeService.
    void bindService(Context context) {
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // bindService returns false when the service cannot be found, usually because it is not
        // declared in the manifest, so this fails loudly.
        if (!context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("Can't start " + BluetoothLeService.class.getSimpleName() + ". Did you " +
             "forget to declare it in manifest?");
        }

    }


    void connect(Context context, String address, SensorListener listener, boolean analyticsEnabled) {
        // Analytics settings are static and shared across instances; the last call to connect()
        // wins.
        SensorConnection.analyticsEnabled = analyticsEnabled;

        if (SensorConnection.analyticsEnabled) {
            try {
                SensorConnection.analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(AnalyticsConfig.trackerConfig);
                SensorConnection.analyticsTracker.setAppVersion("3.2.6");
            } catch (NoClassDefFoundError error) {
                throw new RuntimeException("Unable to resolve Google Analytics dependency. Make sure to " +
                        "declare dependency in app level build.gradle");
            }

        }

        // The state and fields are set before the old instance is disconnected and before binding,
        // so callbacks from the new binding see a complete configuration.
        state = ConnectionState.connecting;
        this.context = context;
        this.deviceAddress = address;
        this.listener = listener;
        this.handler = new Handler(this.context.getMainLooper());

        // Disconnect from the previous instance if it exists
        if (SensorConnection.currentInstance != null && SensorConnection.currentInstance.get() != null) {
            // The previous instance's disconnect() clears currentInstance, which is replaced on
            // the next line.
            SensorConnection.currentInstance.get().disconnect();
        }

        // Set the new instance to the current instance
        SensorConnection.currentInstance = new WeakReference<>(this);


        // Create a service connection to the BluetoothLeService class
        bindService(context);

        // Register the Bluetooth event action receiver
        registerReceiver();
    }


    // Assigns the current Nix model to the model field of the connected device.
    void identifyModel(String modelName) {

        // This uses the default locale, unlike fromName which uses Locale.CANADA. A plain "Nix
        // Mini" name counts as the original Mini only when the hardware revision contains "H1";
        // otherwise it is treated as a Mini 2. hardwareRevision must be set before this call, or
        // the mini case throws NullPointerException.
        switch(modelName.toLowerCase()) {
            case "nix pro":
                Log.d(TAG, "Nix Pro connected!");
                model = NixModel.pro;
                break;
            case "nix mini 2":
                Log.d(TAG, "Nix Mini 2 connected!");
                model = NixModel.mini2;
                break;
            case "nix mini":
                if (hardwareRevision.contains("H1")) {
                    Log.d(TAG, "Nix Mini connected!");
                    model = NixModel.mini;
                } else {
                    Log.d(TAG, "Nix Mini 2 connected!");
                    model = NixModel.mini2;
                }
                break;
            case "nix qc":
                Log.d(TAG, "Nix QC connected!");
                model = NixModel.qc;
                break;
            case "nix pro 2":
                Log.d(TAG, "Nix Pro 2 connected!");
                model = NixModel.pro2;
                break;
            case "nix spectro 2":
                Log.d(TAG, "Nix Spectro 2 connected!");
                model = NixModel.spectro2;
                break;
            default:
                Log.d(TAG, "UNKNOWN device connected!");
                model = NixModel.unknown;
                break;
        }
    }
}
