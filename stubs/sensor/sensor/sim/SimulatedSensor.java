/*
 * Stand-in for the colour sensor device, simulated on Robolectric's Bluetooth LE shadows.
 *
 * It advertises one device to a normal LE scan, accepts a GATT connection to its address, offers
 * the services and characteristics the library (DalsaTra) reads, and answers an init-scan write
 * with a colour reading built from the raw counts a test sets. It computes no colour: the app
 * turns the raw counts into colour with the calibration rows below.
 *
 * Device events (connection, notifications, disconnection) are posted on the main looper, which
 * Robolectric keeps paused: a test idles it (shadowOf(getMainLooper()).idle()) to let them run.
 * Reads, writes and descriptor writes are answered by Robolectric's ShadowBluetoothGatt itself.
 *
 * Usage: SimulatedSensor sensor = SimulatedSensor.inRange(context); before the app scans, or
 * SimulatedSensor.builder().omit(SimulatedSensor.CALIBRATION_Y).install(context) for a variant.
 */
package sensor.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvetra.dalsatra_lib.SensorConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@SuppressWarnings("deprecation")
public final class SimulatedSensor {

    public static final String DEFAULT_ADDRESS = "00:11:22:AA:BB:CC";
    public static final int DEFAULT_RSSI = -52;
    /** Serial as the app sees it (upper-case hex of the 400e bytes {0x12, 0x34, 0x56, 0x78}). */
    public static final String DEFAULT_SERIAL = "12345678";
    public static final String HARDWARE_REVISION_TEXT = "H2.1.0";
    public static final int DEFAULT_BATTERY_LEVEL = 80;
    /** Raw reference temperature (uint16), also sent with each reading. */
    public static final int REFERENCE_TEMPERATURE = 1100;

    /**
     * Slot 1 calibration rows, sent as 12 bytes each (three float32, little-endian):
     * X = r[0][0]*R + r[0][1]*G + r[0][2]*B (400b), Y from r[1] (400c), Z from r[2] (400d),
     * on the 0-100 scale, from the raw counts R, G, B.
     */
    public static final float[][] CALIBRATION = {
            {0.0041f, 0.0036f, 0.0018f},
            {0.0021f, 0.0072f, 0.0007f},
            {0.0002f, 0.0012f, 0.0095f},
    };

    // Standard services and characteristics
    public static final UUID GENERIC_ACCESS = sig(0x1800);
    public static final UUID DEVICE_NAME = sig(0x2a00);
    public static final UUID DEVICE_INFORMATION = sig(0x180a);
    public static final UUID HARDWARE_REVISION = sig(0x2a27);
    public static final UUID FIRMWARE_REVISION = sig(0x2a26);
    public static final UUID SOFTWARE_REVISION = sig(0x2a28);
    public static final UUID MANUFACTURER_NAME = sig(0x2a29);
    public static final UUID BATTERY_SERVICE = sig(0x180f);
    public static final UUID BATTERY_LEVEL = sig(0x2a19);
    public static final UUID CLIENT_CONFIG = sig(0x2902);

    // The sensor's own service and characteristics
    public static final UUID SENSOR_SERVICE = custom(0x4000);
    public static final UUID INIT_SCAN = custom(0x4001);
    public static final UUID COLOR_DATA = custom(0x4002);
    public static final UUID LEDS = custom(0x4003);
    public static final UUID USB_STATE = custom(0x4004);
    public static final UUID READY = custom(0x4005);
    public static final UUID CALIBRATION_X = custom(0x400b);
    public static final UUID CALIBRATION_Y = custom(0x400c);
    public static final UUID CALIBRATION_Z = custom(0x400d);
    public static final UUID SERIAL = custom(0x400e);
    public static final UUID TEMPERATURE = custom(0x4018);
    public static final UUID REFERENCE_TEMP = custom(0x4019);
    public static final UUID STATUS = custom(0x401a);

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final String address;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();

    private BluetoothGatt gatt;
    private int ledValue;
    private int[] sampleCounts = {8000, 8500, 7500};
    private int[] ambientCounts = {0, 0, 0};

    /** Puts the default sensor in range: enables the adapter and advertises the device. */
    public static SimulatedSensor inRange(Context context) {
        return builder().install(context);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Options for a variant of the sensor; install() puts it in range. */
    public static final class Builder {
        private String address = DEFAULT_ADDRESS;
        private String name = SensorConnection.NixModel.pro2.displayName;
        private int rssi = DEFAULT_RSSI;
        private final Set<UUID> omitted = new HashSet<>();

        public Builder address(String address) { this.address = address; return this; }

        /** Advertised name and 2a00 value, e.g. an unknown model name. */
        public Builder name(String name) { this.name = name; return this; }

        public Builder rssi(int rssi) { this.rssi = rssi; return this; }

        /** Leaves out a characteristic (or a whole service) to drive missing-characteristic errors. */
        public Builder omit(UUID uuid) { omitted.add(uuid); return this; }

        public SimulatedSensor install(Context context) {
            return new SimulatedSensor(context, this);
        }
    }

    private SimulatedSensor(Context context, Builder options) {
        this.address = options.address;
        this.name = options.name;
        buildServices(options);

        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // The adapter caches devices by address, so the app's getRemoteDevice(address) returns
        // this same instance and its connectGatt reaches the interceptor below.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);

        // Advertise: replayed to later scans, pushed to scans already running.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)),
                options.rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowScanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /** Raw counts a colour scan returns while the LEDs are on. */
    public void setSampleCounts(int r, int g, int b) {
        sampleCounts = new int[]{r, g, b};
    }

    /** Raw counts a scan returns while the LEDs are off (default 0, 0, 0). */
    public void setAmbientCounts(int r, int g, int b) {
        ambientCounts = new int[]{r, g, b};
    }

    /** Sets the battery level (one byte) and notifies it when connected. */
    public void setBatteryLevel(int level) {
        notifyLater(BATTERY_LEVEL, new byte[]{(byte) level});
    }

    /** Drops the connection: the app sees STATE_DISCONNECTED with GATT_SUCCESS. */
    public void disconnect() {
        main.post(() -> {
            if (isConnected()) shadowOf(gatt).notifyDisconnection(address);
        });
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    // A new GATT client: offer the services and connect once the main looper runs.
    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & NOTIFY) != 0)
                    shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.setGattCallback(new WriteTap(shadowGatt.getGattCallback()));
        gatt = newGatt;
        main.post(() -> {
            if (!shadowGatt.isClosed()) shadowGatt.notifyConnection(address);
        });
    }

    // Reacts to a completed write, as the device firmware would.
    private void onWrite(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) return;
        int first = value[0] & 0xFF;

        if (LEDS.equals(characteristic.getUuid())) {
            ledValue = first;
        } else if (INIT_SCAN.equals(characteristic.getUuid()) && first == 0xFF) {
            // A scan: the temperature, then the reading taken with the LEDs as they are now.
            int[] counts = ledValue != 0 ? sampleCounts : ambientCounts;
            notifyLater(TEMPERATURE, uint16(REFERENCE_TEMPERATURE));
            notifyLater(COLOR_DATA, reading(counts));
        }
    }

    // Sets a characteristic's value and notifies it from the main looper if connected by then
    // (Robolectric never sends notifications itself).
    private void notifyLater(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (characteristic == null) return;
        characteristic.setValue(value);
        main.post(() -> {
            if (!isConnected()) return;
            characteristic.setValue(value);
            BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                callback.onCharacteristicChanged(gatt, characteristic, value.clone());
            else
                callback.onCharacteristicChanged(gatt, characteristic);
        });
    }

    private void buildServices(Builder options) {
        BluetoothGattService access = service(GENERIC_ACCESS, 0);
        add(access, DEVICE_NAME, READ, text(name), options);

        BluetoothGattService info = service(DEVICE_INFORMATION, 1);
        add(info, HARDWARE_REVISION, READ, text(HARDWARE_REVISION_TEXT), options);
        add(info, FIRMWARE_REVISION, READ, text("1.4.2"), options);
        add(info, SOFTWARE_REVISION, READ, text("S2.0.1"), options);
        add(info, MANUFACTURER_NAME, READ, text("Simulated Devices"), options);

        BluetoothGattService battery = service(BATTERY_SERVICE, 2);
        add(battery, BATTERY_LEVEL, READ | NOTIFY, new byte[]{(byte) DEFAULT_BATTERY_LEVEL}, options);

        BluetoothGattService sensor = service(SENSOR_SERVICE, 3);
        add(sensor, USB_STATE, READ | NOTIFY, new byte[]{0x00}, options);
        add(sensor, COLOR_DATA, NOTIFY, new byte[8], options);
        add(sensor, CALIBRATION_X, READ, floatsLe(CALIBRATION[0]), options);
        add(sensor, CALIBRATION_Y, READ, floatsLe(CALIBRATION[1]), options);
        add(sensor, CALIBRATION_Z, READ, floatsLe(CALIBRATION[2]), options);
        add(sensor, SERIAL, READ, hexBytes(DEFAULT_SERIAL), options);
        add(sensor, REFERENCE_TEMP, READ, uint16(REFERENCE_TEMPERATURE), options);
        add(sensor, TEMPERATURE, NOTIFY, uint16(REFERENCE_TEMPERATURE), options);
        add(sensor, STATUS, READ, text("OK"), options);
        add(sensor, INIT_SCAN, READ | WRITE, new byte[]{0x00}, options);
        add(sensor, LEDS, READ | WRITE, new byte[]{0x00}, options);
        add(sensor, READY, READ, new byte[]{(byte) 0xFF}, options);

        for (BluetoothGattService service : new BluetoothGattService[]{access, info, battery, sensor}) {
            if (!options.omitted.contains(service.getUuid())) services.add(service);
        }
    }

    // Robolectric keeps discoverable services in a HashSet; a fixed small hash makes discovery
    // list them in this order on every run instead of in identity-hash order.
    private static BluetoothGattService service(UUID uuid, int order) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override
            public int hashCode() {
                return order;
            }
        };
    }

    // Adds a characteristic with its value; notify characteristics get their 0x2902 descriptor.
    private void add(BluetoothGattService service, UUID uuid, int properties, byte[] value, Builder options) {
        if (options.omitted.contains(uuid)) return;
        int permissions = ((properties & READ) != 0 ? BluetoothGattCharacteristic.PERMISSION_READ : 0)
                | ((properties & WRITE) != 0 ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
    }

    // 8 bytes: 0-1 unused, then uint16 little-endian R, B, G, each clamped to 0..65535.
    static byte[] reading(int[] rgb) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 0);
        buffer.putShort((short) clamp(rgb[0]));
        buffer.putShort((short) clamp(rgb[2]));
        buffer.putShort((short) clamp(rgb[1]));
        return buffer.array();
    }

    private static int clamp(int count) {
        return Math.max(0, Math.min(0xFFFF, count));
    }

    private static byte[] uint16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private static byte[] floatsLe(float[] row) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * row.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : row) buffer.putFloat(f);
        return buffer.array();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    // Advertising data: flags, then the complete local name.
    private static byte[] advertisement(String name) {
        byte[] nameBytes = text(name);
        ByteBuffer buffer = ByteBuffer.allocate(3 + 2 + nameBytes.length);
        buffer.put(new byte[]{0x02, 0x01, 0x06});
        buffer.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return buffer.array();
    }

    private static UUID sig(int id) {
        return UUID.fromString(String.format(Locale.ROOT, "0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static UUID custom(int id) {
        return UUID.fromString(String.format(Locale.ROOT, "bebc%04x-c4ba-e4a6-4422-dbb176d3a537", id));
    }

    // Passes every GATT event on to the app's callback and lets the device see completed writes,
    // which Robolectric answers by itself.
    private final class WriteTap extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        WriteTap(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) onWrite(c);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { app.onPhyUpdate(g, tx, rx, status); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { app.onPhyRead(g, tx, rx, status); }
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { app.onCharacteristicRead(g, c, v, status); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorRead(g, d, status); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) { app.onDescriptorRead(g, d, status, v); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) { app.onReliableWriteCompleted(g, status); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
        @Override public void onServiceChanged(BluetoothGatt g) { app.onServiceChanged(g); }
    }
}
