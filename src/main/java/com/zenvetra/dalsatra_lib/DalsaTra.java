/*
 * Drives a Bluetooth LE colour sensor through handler-posted steps. onServicesDiscovered queues
 * reads and subscriptions, onDataRead stores whatever arrives, and onReady checks status or
 * authorisation before a 750 ms LED flash ends in onDeviceReady. A calibration request validates
 * its slots and may take an ambient reading first. Each colour step writes the LED characteristic,
 * and that write's confirmation starts polling the ready characteristic until it reads FF,
 * followed by a write that starts the reading. Each colour notification feeds advanceScan, which
 * scans the next slot or builds one ColorMeasurement per slot. The state field and the slots,
 * colorReadings and temperatures lists are shared across these steps and line up by index.
 */
package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import sensor.SensorListener;
import sensor.StringResources;
import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * Fields such as handler, listener, model, state, context and bluetoothService are not declared
 * here and are inherited from SensorConnection, as are the GATT queue helpers this class calls.
 */
public class DalsaTra extends SensorConnection{

    private final static String TAG = "NixDevice";
    /**
     * Unit gain with three components; it is the calibration for every model other than qc, and
     * the entry identifyModel puts into channelGains twice.
     */
    public static final double[] DEFAULT_GAIN = {1.0, 1.0, 1.0};

    /**
     * Sensor id per calibration slot, indexed by slot minus one: slots 1 and 2 are fixed at 4 and
     * 9, while slots 3 and 4 hold 0xFFFF until the bebc4020 and bebc4021 characteristics are read
     * and overwrite them.
     */
    private final int[] sensorIds = {4, 9, 0xFFFF, 0xFFFF};
    /**
     * Raw calibration byte arrays for each slot, filled by onDataRead from bebc400b to bebc4017
     * and passed unparsed to ColorMeasurement; on a mini2, a non-null primary array for channels 2
     * to 4 is what makes that slot available.
     */
    private byte[] channel1Primary, channel1Secondary, channel1Tertiary;
    private byte[] channel2Primary, channel2Secondary, channel2Tertiary;
    private byte[] channel3Primary, channel3Secondary, channel3Tertiary;
    private byte[] channel4Primary, channel4Secondary, channel4Tertiary;
    /**
     * Three values each, parsed by parseCoefficients from bebc401c and bebc401d.
     */
    private int[] xCoefficients, zCoefficients;
    /**
     * referenceTemperature comes from bebc4019 and stays 0 until read, which buildChannel treats
     * as having no temperature data; latestTemperature is overwritten by each bebc4018 value and
     * copied into temperatures when a colour reading arrives, so each reading carries the last
     * temperature seen before it.
     */
    private int referenceTemperature, latestTemperature;
    /**
     * Compared with the largest component of the ambient reading using a strict greater-than, so a
     * maximum of exactly 50 still goes on to the colour scan while 51 ends the request.
     */
    private int ambientThreshold = 50;
    /**
     * Stored as true only when supportsColor held at the moment setTempCompensation ran;
     * buildChannel copies it onto a measurement only when a reference temperature exists.
     */
    private boolean tempCompensation = false;
    /**
     * True only between startLedCycle and finishLedCycle; while it is set, onCharacteristicWritten
     * ignores LED confirmations, so the full-brightness ready flash does not start a ready check
     * and a scan.
     */
    private boolean ledsOn = false;
    /**
     * Cleared by each requestReadyCheck and set only when the ready characteristic reads exactly
     * FF; startInitScan uses it to choose between polling again and starting the reading.
     */
    private boolean initDone;
    /**
     * Gain triples indexed by slot minus one; identifyModel replaces the list with two
     * DEFAULT_GAIN entries each time the device name is read.
     */
    private ArrayList<double[]> channelGains;
    /**
     * Keeps the last ten raw battery values; once it is full, each add evicts the oldest, so
     * updateBatteryLevel averages a moving window. It is created in connect.
     */
    private CircularFifoQueue<Integer> batteryReadings;
    /**
     * colorReadings gets one parsed triple per colour notification, temperatures is appended in
     * step with it, and slots lists the requested slots in order, so index i of all three
     * describes the same measurement.
     */
    private ArrayList<int[]> colorReadings;
    private ArrayList<Integer> slots, temperatures;

    /**
     * Communicates with Nix sensors via Bluetooth Low Energy: colour and ambient scans,
     * USB connection state, revision information and battery level.
     * <p>The constructor starts connecting to the given device.</p>
     * @param context   the app context
     * @param device 	the Bluetooth LE device to connect to
     * @param listener  The listener object for callbacks
     *
     */
    public DalsaTra(Context context, BluetoothDevice device, SensorListener listener){
        // Only the device address is used, and analytics is always requested as enabled; the
        // overridden connect also creates the battery window.
        connect(context, device.getAddress(), listener, true);
    }

    /**
     * Needs at least eight bytes, otherwise ByteBuffer.get throws BufferUnderflowException; bytes
     * past the eighth are ignored. Java evaluates arguments left to right, so each combineBytes
     * call receives the earlier byte first. With bytes b0 to b7, pair b0,b1 is dropped, b2,b3
     * fills index 0, b4,b5 fills index 2 and b6,b7 fills index 1.
     */
    private int[] parseCoefficients(byte[] data){
        ByteBuffer bb = ByteBuffer.wrap(data);

        int[] coefficients = new int[3];
        // the first value is skipped; the others are stored in the order 0, 2, 1
        combineBytes(bb.get(), bb.get());
        coefficients[0] = combineBytes(bb.get(), bb.get());
        coefficients[2] = combineBytes(bb.get(), bb.get());
        coefficients[1] = combineBytes(bb.get(), bb.get());

        return coefficients;
    }

    /**
     * Checks the model of the connected device.
     * @return True for the pro2, qc and mini2 models, False otherwise
     */
    public boolean supportsColor(){
        switch (model){
            case pro2:
            case mini2:
            case qc:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the measurement for the index-th requested slot: slots.get(index) selects the
     * channel's three calibration arrays, colorReadings.get(index) supplies the reading, and
     * sensorIds is indexed by slot minus one. For example, with slots [3,1], index 0 uses the
     * channel3 arrays and sensorIds[2]. A slot value outside 1 to 4 yields null, and advanceScan
     * still adds that null to the results list.
     */
    private ColorMeasurement buildChannel(int index){
        ColorMeasurement channel;
        switch (slots.get(index)){
            case 1:
                channel = new ColorMeasurement(colorReadings.get(index),
                        channel1Primary,
                        channel1Secondary,
                        channel1Tertiary,
                        sensorIds[slots.get(index) - 1],
                        getSerialNumber(),
                        getModelKey(),
                        getHardwareRevision());
                break;
            case 2:
                channel = new ColorMeasurement(colorReadings.get(index),
                        channel2Primary,
                        channel2Secondary,
                        channel2Tertiary,
                        sensorIds[slots.get(index) - 1],
                        getSerialNumber(),
                        getModelKey(),
                        getHardwareRevision());
                break;
            case 3:
                channel = new ColorMeasurement(colorReadings.get(index),
                        channel3Primary,
                        channel3Secondary,
                        channel3Tertiary,
                        sensorIds[slots.get(index) - 1],
                        getSerialNumber(),
                        getModelKey(),
                        getHardwareRevision());
                break;
            case 4:
                channel = new ColorMeasurement(colorReadings.get(index),
                        channel4Primary,
                        channel4Secondary,
                        channel4Tertiary,
                        sensorIds[slots.get(index) - 1],
                        getSerialNumber(),
                        getModelKey(),
                        getHardwareRevision());
                break;
            default:
                channel = null;
        }
        if (channel != null){
            // A positive reference means bebc4019 was read, so the temperature stored with this
            // reading is attached and compensation follows the tempCompensation field. Example: a
            // reference of 3000 and a reading of 3105 differ by 105, which is more than 100, so
            // progress code 5 is sent inline as a warning and the measurement is still returned.
            if (referenceTemperature > 0){
                channel.setReadings(temperatures.get(index), referenceTemperature);
                channel.setTempCompensation(tempCompensation);
                if (Math.abs(temperatures.get(index) - referenceTemperature) > 100)
                    listener.onScanProgress(5,
                            "Device dT warning: temperature out of calibration range");
            } else
                channel.setTempCompensation(false);
            // qc takes the stored gain for the slot through getRawChannelGain; every other model
            // gets unit gain.
            if (model.equals(NixModel.qc)){
                channel.setCalibration(getRawChannelGain(slots.get(index)));
            } else {
                channel.setCalibration(DEFAULT_GAIN);
            }

        }
        return channel;
    }

    /**
     * Creates an empty list when identifyModel has not run yet, and in that case every slot is
     * rejected. Valid slots run from 1 to channelGains.size(), which is 1 and 2 after
     * identifyModel. A slot out of range logs an error and returns null instead of throwing.
     */
    public double[] getRawChannelGain(int slot){
        if (channelGains == null)
            channelGains = new ArrayList<>();

        if (slot < 1 || slot > channelGains.size()){
            Log.e(TAG, "getRawChannelGain(): invalid slot!");
            return null;
        }
        return channelGains.get(slot - 1);
    }

    /**
     * Reached after a successful status check or authorisation. The two posts turn the LEDs fully
     * on and then off 750 ms later, and finishLedCycle calls onDeviceReady only at that point, so
     * the listener hears of readiness after the flash.
     */
    private void onCalibrationReady(){
        handler.post(this::startLedCycle);
        handler.postDelayed(
                this::finishLedCycle, 750);

        if (analyticsEnabled)
            SensorUtils.sendDeviceConnected(context, analyticsTracker, this);

    }

    /**
     * ledsOn is set before the write is posted, so onCharacteristicWritten ignores the
     * confirmation of this FF write instead of treating it as the start of a colour scan.
     */
    private void startLedCycle(){
        ledsOn = true;
        setLeds((short) 255);
    }


    /**
     * The off value written here is neither FF nor FE, so its write confirmation does not trigger
     * a ready check whatever ledsOn holds when it arrives.
     */
    private void finishLedCycle(){
        setLeds((short) 0);
        ledsOn = false;
        listener.onDeviceReady();
    }

    /**
     * Runs from a handler post through beginCalibration. It throws when state is not ready, and
     * beginCalibration turns that into progress code 4. The three lists are replaced on every
     * request, discarding any earlier readings. Slots are checked in order, and the first one that
     * is invalid (outside 1 to 4, progress 4) or unavailable (progress 3) aborts the request with
     * state unchanged and slots partly filled. Duplicate slots are accepted, and each is scanned
     * in turn.
     */
    private void startCalibration(ArrayList<Integer> slot, Boolean includeAmb){
        // only allow calibration requests if the device is ready
        if (state != ConnectionState.ready){
            throw new RuntimeException("Device not ready. Wait for " +
                    "IDeviceListener.onDeviceReady() callback");
        }

        // initialize measurement buffers and channel list
        colorReadings = new ArrayList<>();
        slots = new ArrayList<>();
        temperatures = new ArrayList<>();

        for (Integer sl : slot){
            if (sl < 1 || sl > 4){
                handler.post(
                        this::reportInvalidSlot);
                return;
            }
            if (!isSlotAvailable(sl)){
                handler.post(
                        () -> reportSlotUnavailable(sl));
                return;
            }
            slots.add(sl);
        }

        // With includeAmb the first reading is taken without writing the LED characteristic, and
        // advanceScan judges it before any colour scan starts.
        if (includeAmb)
            startAmbientScan();
        else
            startColorScan();
    }

    private void beginCalibration(ArrayList<Integer> slot, Boolean includeAmb){
        // Posted from requestCalibrationSlot, so a refused request is reported, not thrown.
        try {
            startCalibration(slot, includeAmb);
        } catch (RuntimeException e) {
            listener.onScanProgress(4, e.getMessage());
        }
    }

    /**
     * Requests a scan of the specified calibration slot. The results are delivered
     * through the listener's <code>onScanComplete</code> callback.
     * @param slot          the calibration slot to scan (1 to 4)
     * @param includeAmb    determines whether an ambient light scan is performed
     */
    public void requestCalibrationSlot(int slot, Boolean includeAmb){
        // The single slot is wrapped in a list and the work is deferred to the handler, so the
        // caller returns at once and every outcome, including a refused request, arrives through
        // listener callbacks.
        ArrayList<Integer> slots = new ArrayList<>();
        slots.add(slot);
        handler.post(() -> beginCalibration(slots, includeAmb));
    }

    private void reportInvalidSlot(){
        listener.onScanProgress(4,
                "Invalid calibration slot");
    }

    /**
     * Checks if the requested channel is available for use with this device.
     * @param slot  one of 1, 2, 3 or 4
     * @return  True if the slot is available, otherwise False
     */
    public Boolean isSlotAvailable(int slot){
        // Slot 1 is accepted for any model. Slots 2 to 4 are available on pro2 and qc at all
        // times, on mini2 only after that channel's primary calibration array has been read, and
        // on no other model. Any other slot number returns false.
        switch (slot){
            case 1:
                return true;
            case 2:
                switch (model){
                    case pro2:
                    case qc:
                        return true;
                    case mini2:
                        return channel2Primary != null;
                    default:
                        return false;
                }
            case 3:
                switch (model){
                    case pro2:
                    case qc:
                        return true;
                    case mini2:
                        return channel3Primary != null;
                    default:
                        return false;
                }
            case 4:
                switch (model){
                    case pro2:
                    case qc:
                        return true;
                    case mini2:
                        return channel4Primary != null;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Enables or disables temperature compensation. It is only enabled on models for which
     * {@link #supportsColor()} returns True.
     * @param compensating   the new mode (True/False)
     */
    public void setTempCompensation(boolean compensating) {
        if (compensating && supportsColor())
            this.tempCompensation = true;
        else
            this.tempCompensation = false;

    }

    /**
     * state is set before the LED write, so the next colour notification is handled as a colour
     * reading. The LED value depends on the slot about to be scanned, which is the one at index
     * colorReadings.size(). Example: slots [1,2] on a pro2 write FF for the first reading and FE
     * for the second, while a mini2 writes FF both times. The reading itself starts only after
     * onCharacteristicWritten sees this write confirmed.
     */
    private void startColorScan(){
        state = ConnectionState.scanningColor;
        int ledVal;

        if (slots.get(colorReadings.size()) == 2){
            if (model == NixModel.pro2 || model == NixModel.qc){
                ledVal = 254;
            } else {
                ledVal = 255;
            }
        } else {
            ledVal = 255;
        }

        setLeds((short) ledVal);
    }

    /**
     * There is no LED write; the ready check is requested directly, so the ambient reading is
     * taken with the LEDs left in whatever state the last write set.
     */
    private void startAmbientScan(){
        state = ConnectionState.scanningAmbient;
        requestReadyCheck();
    }

    /**
     * Called with each ready-characteristic result. Until the device reports FF it polls again at
     * once through requestReadyCheck; once FF is seen it posts a write of FF to bebc4001 to
     * request a reading.
     */
    private void startInitScan(){

        if (!initDone){
            requestReadyCheck();
        } else {
            UUID serviceUUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
            UUID colorInfoUUID = UUID.fromString("bebc4001-c4ba-e4a6-4422-dbb176d3a537");
            handler.post(() -> writeInitScan(serviceUUID, colorInfoUUID));
        }
    }

    /**
     * After the base class handling, this asks for the device status, and stateListener then
     * either enters the ready LED cycle or falls back to authorisation.
     */
    @Override
    void onReady() {
        super.onReady();
        requestStatusAsync(stateListener);
    }

    /**
     * Receives the authorisation result requested by stateListener and passes it to onReadyState.
     */
    private final ResultCallback connectionListener = this::onReadyState;
    /**
     * A true status goes straight to the ready LED cycle; a false status requests authorisation,
     * whose result returns through connectionListener.
     */
    private final ResultCallback stateListener = new ResultCallback() {
        @Override
        public void onResult(boolean connectionFlag) {
            if (connectionFlag)
                onCalibrationReady();
            else
                requestAuthAsync(connectionListener);
        }
    };

    /**
     * A missing service or a refused write reports error 255 and disconnects; a successful write
     * only queues the request, and the reading arrives later as a notification.
     */
    private void writeInitScan(UUID serviceUUID, UUID colorInfoUUID){
        BluetoothGattService colorInfo = bluetoothService.getService(serviceUUID);

        if (colorInfo == null){
            notifyError(255,
                    "Error getting colorInfo BluetoothGattService");
            disconnect();
            return;
        }

        BluetoothGattCharacteristic colorCharacteristic = colorInfo.getCharacteristic(colorInfoUUID);
        colorCharacteristic.setValue(255, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        colorCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!bluetoothService.writeCharacteristic(colorCharacteristic))
            {
            notifyError(255,
                    "Generic GATT error in BluetoothLeService.writeCharacteristic for init scan");
            disconnect();
        }
    }

    /**
     * Clears initDone so that startInitScan starts a reading only after a fresh FF value; the read
     * is posted, and its value comes back through onDataRead.
     */
    private void requestReadyCheck(){
        initDone = false;
        UUID serviceUUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        UUID isReadyUUID = UUID.fromString("bebc4005-c4ba-e4a6-4422-dbb176d3a537");

        handler.post(() -> checkReadyCharacteristic(serviceUUID, isReadyUUID));
    }

    /**
     * Any exception, such as a missing service or characteristic, is reported as error 15, and a
     * read that the stack refuses is reported as error 255; both paths disconnect.
     */
    private void checkReadyCharacteristic(UUID serviceUUID, UUID readyUUID){
        boolean success;
        try{
            BluetoothGattService readyService = bluetoothService.getService(serviceUUID);
            BluetoothGattCharacteristic readyCharacteristic = readyService.getCharacteristic(readyUUID);

            success = bluetoothService.readCharacteristic(readyCharacteristic);
            if (!success){
                notifyError(255,
                        "Generic GATT error in BluetoothLeService.readCharacteristic() for ready state");
                disconnect();
            }

        } catch (Exception e){
            Log.e(TAG, "Error in checkReadyCharacteristic()");
            notifyError(15, "Error checking ready state");
            disconnect();
        }
    }

    private void notifyBatteryChanged(){
        listener.onBatteryChanged();
    }

    private void notifyUsbChanged(){
        listener.onUsbConnectionChanged();
    }

    private void reportSlotUnavailable(int slot){
        listener.onScanProgress(3,
                String.format(Locale.CANADA,
                        "Calibration slot %d unavailable", slot));
    }

    /**
     * Progress codes used by this class: 0 colour reading started, 1 ambient reading accepted and
     * colour scan started, 2 ambient maximum above the threshold so the request ended, 3 slot
     * unavailable, 4 invalid or refused request, 5 temperature outside the reference range.
     */
    private void reportAmbientStart(){
        listener.onScanProgress(1,
                context.getString(StringResources.ambientStart));
    }

    private void reportAmbientDone(){
        listener.onScanProgress(2,
                context.getString(StringResources.ambientDone));
    }

    private void reportColorStart(){
        listener.onScanProgress(0,
                context.getString(StringResources.colorStart));
    }

    /**
     * Averages the queued raw values, maps them linearly so that 40 becomes 0 and 100 becomes 100,
     * clamps the result to 0 to 100, and rounds it to the nearest ten. Example: readings averaging
     * 73 give (73 - 40) / 0.6 = 55, Math.round(5.5) = 6, so the level is 60. An empty queue gives
     * 0. The local batteryLevel shadows the inherited field that is assigned at the end.
     */
    private void updateBatteryLevel(){
        double deviceVoltage, batteryLevel;

        if (batteryReadings.size() == 0) {
            this.batteryLevel = 0;
            return;
        }

        int voltageSum = 0;
        for (Integer i : batteryReadings){
            voltageSum += i;
        }
        deviceVoltage = (double) voltageSum / batteryReadings.size();

        batteryLevel = (deviceVoltage - 40) / 0.6;
        if (batteryLevel < 0)
            batteryLevel = 0;
        else if (batteryLevel > 100)
            batteryLevel = 100;

        // Math.round of a double returns a long; multiplying by ten before the int cast leaves
        // only the values 0, 10, and so on up to 100.
        this.batteryLevel = (int) (Math.round(batteryLevel / 10) * 10);
    }

    /**
     * Only confirmations of the LED characteristic outside the ready flash matter here. A
     * confirmed value containing FF or FE means a colour step has just turned the LEDs on, so a
     * ready check follows after 10 ms and leads to the init scan; a confirmed 00 is ignored. new
     * Handler() binds to the Looper of the thread delivering this callback, so that thread must
     * have one.
     */
    @Override
    void onCharacteristicWritten(String uuid, Intent extras){
        super.onCharacteristicWritten(uuid, extras);

        switch (uuid){
            case "bebc4003-c4ba-e4a6-4422-dbb176d3a537":
                if (!ledsOn){
                    String ledOn = String.format(Locale.CANADA,
                            "%02X", (short) 255);
                    String ledPro = String.format(Locale.CANADA,
                            "%02X", (short) 254);
                    if (extras.getStringExtra(
                            "com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(ledOn) ||
                            extras.getStringExtra(
                                    "com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(ledPro)){
                        new Handler().postDelayed(this::requestReadyCheck, 10);

                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Authorisation result: success enters the ready LED cycle, and failure falls back to
     * connectAsync().
     */
    private void onReadyState(boolean isReady) {
        if (isReady) {
            onCalibrationReady();
        } else {
            connectAsync();
        }
    }

    // private methods/helpers
    private void advanceScan(){
        // called after a new reading is obtained and class moves onto
        // the next state (i.e. next reading, show ready state, etc.)
        int maxAmb = 0;

        // Colour notifications that arrive in any other state, such as ready, are still appended
        // to colorReadings by onDataRead but change nothing here.
        switch (state){
            case scanningAmbient:
                // check if the latest reading exceeds the threshold
                int[] latest = colorReadings.get(colorReadings.size() - 1);
                // maxAmb starts at 0, so a reading whose components are all zero counts as 0 and
                // goes on to the colour scan.
                for (int amb : latest){
                    if (amb > maxAmb)
                        maxAmb = amb;
                }

                // An ambient reading whose largest channel is above ambientThreshold (50) ends the
                // request here: the state returns to ready and only reportAmbientDone is sent,
                // with no colour results. Otherwise the ambient reading is discarded so that the
                // colour readings line up with slots from index 0.
                if (maxAmb > ambientThreshold){
                    state = ConnectionState.ready;
                    handler.post(this::reportAmbientDone);
                } else {
                    // temperatures is cleared together with colorReadings so that the two lists
                    // stay aligned once the ambient reading is dropped.
                    colorReadings.clear();
                    temperatures.clear();
                    startColorScan();
                    handler.post(this::reportAmbientStart);
                }
                break;
            case scanningColor:
                // Example: with slots [1,2], the first reading leaves 1 of 2, so slot 2 is scanned
                // next; the second reading makes 2 of 2 and the results are built.
                if (colorReadings.size() != slots.size()){
                    startColorScan();
                    handler.post(this::reportColorStart);
                } else {
                    // LEDs are switched off and state returns to ready before the results are
                    // built, so a new calibration requested from onScanComplete passes the ready
                    // check.
                    setLeds((short) 0);
                    state = ConnectionState.ready;
                    ArrayList<ColorMeasurement> results = new ArrayList<>();
                    for (int i=0; i<colorReadings.size(); i++){
                        ColorMeasurement channel = buildChannel(i);
                        results.add(channel);
                        if (analyticsEnabled && channel != null)
                            SensorUtils.sendColorScanned(context, analyticsTracker, channel, this);
                    }
                    handler.post(() -> deliverScanResult(results));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The second list passed to onScanComplete is always empty in this class.
     */
    private void deliverScanResult(ArrayList<ColorMeasurement> results){
        listener.onScanComplete(results, new ArrayList<>());
    }

    /**
     * The write is posted, so it runs in order with the other handler tasks; the value is written
     * as a single unsigned byte.
     */
    private void setLeds(final short val){
        UUID serviceUUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        UUID ledUUID = UUID.fromString("bebc4003-c4ba-e4a6-4422-dbb176d3a537");
        handler.post(() -> writeLedValue(serviceUUID, ledUUID, val));
    }

    /**
     * A refused write is turned into an exception so that it shares the catch path with a missing
     * service or characteristic: all three log, report error 14 and disconnect.
     */
    private void writeLedValue(UUID serviceUUID, UUID ledUUID, short val){
        boolean success;
        try{
            BluetoothGattService serialService = bluetoothService.getService(serviceUUID);
            BluetoothGattCharacteristic ledCharacteristic = serialService.getCharacteristic(ledUUID);
            ledCharacteristic.setValue(val, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            ledCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            success = bluetoothService.writeCharacteristic(ledCharacteristic);
            if (!success){
                throw new Exception();
            }

        } catch (Exception e){
            Log.e(TAG, "Error setting device LEDs");
            notifyError(14,
                    "Error setting device LEDs");
            disconnect();
        }
    }

    /**
     * The battery window is created after super.connect and holds ten readings.
     */
    @Override
    void connect(Context context, String address, SensorListener listener, boolean analyticsEnabled) {
        super.connect(context, address, listener, analyticsEnabled);
        batteryReadings = new CircularFifoQueue<>(10);
    }

    /**
     * setTempCompensation runs after the base class has handled the name, so its supportsColor
     * check sees the model as it stands at that point. Each name read also rebuilds channelGains
     * with two unit entries.
     */
    @Override
    void identifyModel(String deviceName){
        super.identifyModel(deviceName);
        setTempCompensation(true);
        channelGains = new ArrayList<>();
        channelGains.add(DEFAULT_GAIN);
        channelGains.add(DEFAULT_GAIN);
    }

    /**
     * Dispatches on the characteristic UUID. Hex strings are compared exactly against FF, so the
     * ready and USB flags are true only for that value.
     */
    @Override
    void onDataRead(String uuid, Intent extras){
        super.onDataRead(uuid, extras);
        switch (uuid){
            case "bebc4005-c4ba-e4a6-4422-dbb176d3a537":
                // ready state; starts the scan once the device is ready
                initDone = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0;
                // Every ready read feeds startInitScan, so any value other than FF triggers
                // another read, and the loop continues until FF arrives.
                startInitScan();
                break;
            case "bebc4002-c4ba-e4a6-4422-dbb176d3a537":
                // color data available
                if (colorReadings == null){
                    colorReadings = new ArrayList<>();
                }
                // parseCoefficients turns the notification into a three-value reading; the
                // temperature stored with it is the last bebc4018 value, or 0 if none has arrived.
                colorReadings.add(parseCoefficients(extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY")));

                if (temperatures == null)
                    temperatures = new ArrayList<>();
                temperatures.add(latestTemperature);

                // move on to the next scan state
                advanceScan();

                break;
            case "bebc4004-c4ba-e4a6-4422-dbb176d3a537":
                // USB connection availability
                usbConnected = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0;

                // While connecting, the read only stores the flag; after that, each change is
                // reported to the listener.
                if (state != ConnectionState.connecting)
                    handler.post(this::notifyUsbChanged);

                break;
            case "bebc400b-c4ba-e4a6-4422-dbb176d3a537":
                // primary channel 1 coefficients
                channel1Primary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400c-c4ba-e4a6-4422-dbb176d3a537":
                // secondary channel 1 coefficients
                channel1Secondary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400d-c4ba-e4a6-4422-dbb176d3a537":
                // tertiary channel 1 coefficients
                channel1Tertiary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400f-c4ba-e4a6-4422-dbb176d3a537":
                // primary channel 2 coefficients
                channel2Primary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4010-c4ba-e4a6-4422-dbb176d3a537":
                // secondary channel 2 coefficients
                channel2Secondary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4011-c4ba-e4a6-4422-dbb176d3a537":
                // tertiary channel 2 coefficients
                channel2Tertiary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4012-c4ba-e4a6-4422-dbb176d3a537":
                // primary channel 3 coefficients
                channel3Primary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4013-c4ba-e4a6-4422-dbb176d3a537":
                // secondary channel 3 coefficients
                channel3Secondary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4014-c4ba-e4a6-4422-dbb176d3a537":
                // tertiary channel 3 coefficients
                channel3Tertiary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4015-c4ba-e4a6-4422-dbb176d3a537":
                // primary channel 4 coefficients
                channel4Primary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4016-c4ba-e4a6-4422-dbb176d3a537":
                // secondary channel 4 coefficients
                channel4Secondary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4017-c4ba-e4a6-4422-dbb176d3a537":
                // tertiary channel 4 coefficients
                channel4Tertiary = extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc401c-c4ba-e4a6-4422-dbb176d3a537":
                // x coefficients
                xCoefficients = parseCoefficients(extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc401d-c4ba-e4a6-4422-dbb176d3a537":
                // z coefficients
                zCoefficients = parseCoefficients(extras.getByteArrayExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc4018-c4ba-e4a6-4422-dbb176d3a537":
                // temperature stored with each colour reading
                latestTemperature = readUint16LittleEndian(
                        extras.getByteArrayExtra(
                                "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc4019-c4ba-e4a6-4422-dbb176d3a537":
                // reference temperature
                referenceTemperature = readUint16LittleEndian(
                        extras.getByteArrayExtra(
                                "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "00002a00-0000-1000-8000-00805f9b34fb":
                // device name
                deviceName = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA");
                // Reading the name identifies the model, which supportsColor, isSlotAvailable,
                // startColorScan and buildChannel all depend on.
                identifyModel(deviceName);
                break;
            case "00002a19-0000-1000-8000-00805f9b34fb":
                // The hex text is parsed in base 16, so 4B becomes 75; values above 100 are capped
                // before they enter the battery window.
                int batteryLevel = Integer.parseInt(extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_HEX"), 16);
                if (batteryLevel > 100)
                    batteryLevel = 100;
                batteryReadings.add(batteryLevel);
                updateBatteryLevel();
                handler.post(this::notifyBatteryChanged);
                break;
            // Embedded NUL characters are removed from the status text before it is stored.
            case "bebc401a-c4ba-e4a6-4422-dbb176d3a537":
                // device status message
                statusMessage = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA").replace("\0", "");
                break;
            case "00002a27-0000-1000-8000-00805f9b34fb":
                // H/W revision
                hardwareRevision = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a26-0000-1000-8000-00805f9b34fb":
                // F/W revision
                firmwareRevision = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a28-0000-1000-8000-00805f9b34fb":
                // software revision
                softwareRevision = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a29-0000-1000-8000-00805f9b34fb":
                // manufacturer info
                manufacturer = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "bebc4020-c4ba-e4a6-4422-dbb176d3a537":
                // slot 3 sensor id
                sensorIds[2] = readUint16LittleEndian(
                        extras.getByteArrayExtra(
                                "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc4021-c4ba-e4a6-4422-dbb176d3a537":
                // slot 4 sensor id
                sensorIds[3] = readUint16LittleEndian(
                        extras.getByteArrayExtra(
                                "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            // The serial is kept as the hex text delivered, without further parsing.
            case "bebc400e-c4ba-e4a6-4422-dbb176d3a537":
                // serial
                serialNumber = extras.getStringExtra(
                        "com.zenvetra.sensorlib.EXTRA_DATA_HEX");
                break;
            default:
                break;
        }
    }

    /**
     * Reads are collected in pendingReads in the order they are added and issued by
     * processReadQueue at the end, while subscriptions go through enqueueCharacteristic. A null
     * list returns early, so processReadQueue is not called. Error codes: 1 device name, 2
     * battery, 3 to 6 device information, 7 to 12 the custom service.
     */
    @Override
    void onServicesDiscovered(List<BluetoothGattService> svc){
        super.onServicesDiscovered(svc);
        // Every required characteristic that is missing is reported with its own error code and
        // disconnects at once, before processReadQueue runs. Optional groups, such as channels 2
        // to 4, sensor ids, temperature, x/z coefficients and status, are skipped silently when
        // absent.
        if (svc == null)
            return;

        BluetoothGattCharacteristic characteristic;
        // Services are handled in the order the list gives them, and an unknown service is only
        // logged.
        for (BluetoothGattService serv : svc){
            switch (serv.getUuid().toString()){
                case "bebc4000-c4ba-e4a6-4422-dbb176d3a537":
                    // custom service
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc4004-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        // USB status notifications
                        enqueueCharacteristic(characteristic);
                        // The USB characteristic is both subscribed and read, so usbConnected is
                        // set by an initial read as well as by later notifications.
                        pendingReads.add(characteristic);
                    }
                    else {
                        notifyError(7,
                                "Error registering USB notification");
                        disconnect();
                        return;
                    }

                    // register for color data notifications
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc4002-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null)
                        enqueueCharacteristic(characteristic);
                    else {
                        notifyError(8,
                                "Error registering color data notification");
                        disconnect();
                        return;
                    }

                    // X coefficients
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc400b-c4ba-e4a6-4422-dbb176d3a537"));
                    // onDataRead stores the value of bebc400b in channel1Primary, and bebc400c and
                    // bebc400d, which follow, become channel1Secondary and channel1Tertiary.
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);
                    } else {
                        notifyError(9,
                                "X coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    // Y coefficients
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc400c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        pendingReads.add(characteristic);
                    } else {
                        notifyError(10,
                                "Y coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    // Z coefficients
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc400d-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        pendingReads.add(characteristic);
                    } else {
                        notifyError(11,
                                "Z coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    // serial
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc400e-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        pendingReads.add(characteristic);
                    } else {
                        notifyError(12,
                                "Serial characteristic not found");
                        disconnect();
                        return;
                    }

                    // determine channel 2 availability
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc400f-c4ba-e4a6-4422-dbb176d3a537"));
                    // Only the primary characteristic decides whether the channel is queued; the
                    // secondary and tertiary characteristics of the same channel are then added as
                    // well. On a mini2, the primary array read here is what isSlotAvailable checks
                    // for slot 2.
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);

                        // channel 2 secondary calibration
                        characteristic = serv.getCharacteristic(UUID.fromString("bebc4010-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(characteristic);

                        // channel 2 tertiary calibration
                        characteristic = serv.getCharacteristic(UUID.fromString("bebc4011-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(characteristic);
                    }

                    // determine channel 3 availability
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc4012-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);

                        // channel 3 secondary calibration
                        characteristic = serv.getCharacteristic(UUID.fromString("bebc4013-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(characteristic);

                        // channel 3 tertiary calibration
                        characteristic = serv.getCharacteristic(UUID.fromString("bebc4014-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(characteristic);
                    }

                    // determine channel 4 availability
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc4015-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);

                        // channel 4 secondary calibration
                        characteristic = serv.getCharacteristic(UUID.fromString("bebc4016-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(characteristic);

                        // channel 4 tertiary calibration
                        characteristic = serv.getCharacteristic(UUID.fromString("bebc4017-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(characteristic);
                    }

                    // slot 3 and 4 sensor ids
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc4020-c4ba-e4a6-4422-dbb176d3a537"));
                    // bebc4021, the slot 4 id, is queued only when bebc4020, the slot 3 id,
                    // exists.
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);

                        characteristic = serv.getCharacteristic(UUID.fromString("bebc4021-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(characteristic);
                    }

                    // reference temperature
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc4019-c4ba-e4a6-4422-dbb176d3a537"));
                    // The temperature notification is registered only when the reference
                    // temperature exists. Without it referenceTemperature stays 0 and buildChannel
                    // turns temperature compensation off.
                    if (characteristic != null){
                        // read reference temperature immediately
                        pendingReads.add(characteristic);

                        // register for temperature readings
                        enqueueCharacteristic(serv.getCharacteristic(UUID.fromString("bebc4018-c4ba-e4a6-4422-dbb176d3a537")));
                    }

                    // onDataRead parses bebc401c into xCoefficients and bebc401d into
                    // zCoefficients; the second is queued only when the first exists.
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc401c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);
                        characteristic = serv.getCharacteristic(UUID.fromString("bebc401d-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(characteristic);
                    }

                    // status message
                    characteristic = serv.getCharacteristic(UUID.fromString("bebc401a-c4ba-e4a6-4422-dbb176d3a537"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);
                    }
                    break;
                // Standard Battery Service: Battery Level is both subscribed and read, so the
                // moving average gets a first value without waiting for a notification.
                case "0000180f-0000-1000-8000-00805f9b34fb":
                    // battery service
                    characteristic = serv.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        // register for battery level and read it once
                        enqueueCharacteristic(characteristic);
                        pendingReads.add(characteristic);
                    } else {
                        notifyError(2,
                                "Battery characteristic not found");
                        disconnect();
                        return;
                    }
                    break;
                // Standard Device Information Service: the hardware, firmware and software
                // revision strings and the manufacturer name are all required, and each one
                // missing has its own error code.
                case "0000180a-0000-1000-8000-00805f9b34fb":
                    // device information service

                    // H/W revision
                    characteristic = serv.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);
                    } else {
                        notifyError(3,
                                "H/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    // F/W revision
                    characteristic = serv.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);
                    }
                    else {
                        notifyError(4,
                                "F/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    // software revision
                    characteristic = serv.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);
                    }
                    else {
                        notifyError(5,
                                "S/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    // manufacturer info
                    characteristic = serv.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);
                    }
                    else {
                        notifyError(6,
                                "Manufacturer info characteristic not found");
                        disconnect();
                        return;
                    }
                    break;
                // Generic Access service: its Device Name read drives identifyModel in onDataRead.
                case "00001800-0000-1000-8000-00805f9b34fb":
                    characteristic = serv.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        // read characteristics immediately
                        pendingReads.add(characteristic);
                    } else {
                        notifyError(1,
                                "Name characteristic not found");
                        disconnect();
                        return;
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown service " + serv.getUuid().toString());
                    break;
            }
        }
        // issue read commands
        processReadQueue();
    }
}
