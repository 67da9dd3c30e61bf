package com.dalsatra.salmofan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalsatra.salmofan.fragment.ScanDetailFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import sensor.sim.SimulatedSensor;

/**
 * Runs the app as its launcher joins it: MainActivity with the simulated sensor in range. A test
 * that needs a connected sensor begins behind the approval check by putting an approval of the
 * sensor's serial into the library's cache, as an earlier approval would have.
 */
class AppRun {
    /**
     * The application Robolectric creates for this test; the sensor and activity share it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SimulatedSensor sensor;
    final MainActivity activity;

    AppRun() {
        this(SimulatedSensor.builder());
    }

    AppRun(SimulatedSensor.Builder sensorOptions) {
        // Installed before the activity is built, so the sensor is already in range when
        // MainActivity starts.
        sensor = sensorOptions.install(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-looper work that setup posted before a test touches views.
        idle();
    }

    // Approval as the library caches it: the MD5 of the app UUID and the serial, with its time.
    static void approve(Context context, String serial, long approvedAt) throws Exception {
        String uuid = context.getString(R.string.sensor_app_uuid);
        byte[] digest = MessageDigest.getInstance("MD5").digest((uuid + serial).getBytes());
        // %032x keeps leading zeros, so the key is always 32 hex digits for the 16 digest bytes.
        String key = String.format("%032x", new BigInteger(1, digest));
        // commit, not apply, so the entry is written before the library reads the cache.
        context.getSharedPreferences("com.zenvetra.dalsatra_lib.devices", Context.MODE_PRIVATE)
                .edit().putLong(key, approvedAt).commit();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper, moving its clock on, until the condition holds, for at most 30 seconds:
    // the approval check and the analytics run on background threads, and the approval server's
    // refusal comes only when its request fails, which takes as long as the name lookup does.
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            // idleFor moves the looper clock on so delayed posts fire; the sleep gives background
            // threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // Checked again so that a timeout fails the test instead of returning quietly.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    ScanDetailFragment scanFragment() {
        return (ScanDetailFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.scanFragmentTag);
    }

    void grantBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    // The device list that the Connect button opens.
    ListView deviceList() {
        DialogFragment dialog = (DialogFragment) scanFragment().getChildFragmentManager().findFragmentByTag("DevicesDialogList");
        return dialog.requireDialog().findViewById(R.id.deviceList);
    }

    void tab(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // Taps Scan (the bottom button of a connected sensor) and waits until the reading is back.
    void scan() throws InterruptedException {
        View scan = activity.findViewById(R.id.connectButton);
        scan.performClick();
        // The condition is tested before any idling, so this waits only if the button is hidden
        // while the scan runs.
        waitFor(() -> scan.getVisibility() == View.VISIBLE);
    }

    // Connect button, then the first device of the list.
    void pickSensor() {
        grantBluetooth();
        activity.findViewById(R.id.connectButton).performClick();
        idle();
        ListView list = deviceList();
        // Always the first row, so with several sensors the one listed first is picked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
    }

    // An approved sensor, connected until the device is ready.
    void connect() throws Exception {
        // Dated a second ago: inside the library's window and not in the future, both of which are
        // refused.
        approve(app, SimulatedSensor.DEFAULT_SERIAL, System.currentTimeMillis() - 1000);
        pickSensor();
        // The Validate button showing is the sign that the device is ready.
        waitFor(() -> activity.findViewById(R.id.validateButton).getVisibility() == View.VISIBLE);
    }
}
