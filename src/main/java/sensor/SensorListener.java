package sensor;

import com.zenvetra.dalsatra_lib.ColorMeasurement;

import java.util.ArrayList;

/**
 * Lifecycle callbacks of a sensor connection. The library calls them on the main thread.
 */
public interface SensorListener {
    // The service is bound and the GATT connection has been requested.
    void onConnectingStarted();

    // The USB connection state of the device changed after setup.
    void onUsbConnectionChanged();

    // Setup and the approval check are done; scans can be requested.
    void onDeviceReady();

    void onDeviceDisconnected();

    // Scan progress: 0 colour scan started, 1 ambient scan passed, 2 ambient light too high,
    // 3 slot unavailable, 4 invalid slot, 5 temperature warning.
    void onScanProgress(int progressId, String message);

    // One measurement per requested slot, in slot order.
    void onScanComplete(ArrayList<ColorMeasurement> scans, ArrayList<Object> spectrums);

    /**
     * No level is passed; a listener has to read the new level elsewhere.
     */
    void onBatteryChanged();

    void onBluetoothError(int errorId, String message);

    // The device's serial is not approved for this app.
    void onApiLocked(String serialNumber);
}
