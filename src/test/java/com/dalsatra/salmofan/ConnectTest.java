/*
 * Runs MainActivity through AppRun against the simulated sensor and checks the connect path of the
 * Scan tab. The tests cover an approved sensor connecting, with its toast, buttons, battery level
 * and analytics lines. They also cover the permission primer before the device list, the refusal
 * of a serial whose cached approval is missing, too old or dated ahead, a sensor without one
 * calibration characteristic, and the averaging of battery notifications. Results are read from
 * Robolectric's toast, dialog and log shadows, and waitFor polls wherever work finishes on
 * background threads.
 */
package com.dalsatra.salmofan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import sensor.sim.SimulatedSensor;

/** Connecting the sensor from the Scan tab. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * One day in milliseconds, 86,400,000. The 24L keeps the arithmetic in long: 31 * DAY is
     * 2,678,400,000, which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void approvedSensorConnects() throws Exception {
        AppRun run = new AppRun();
        run.connect();
        MainActivity activity = run.activity;
        // connect() has already waited for the Validate button, so the latest toast is the one
        // raised when the device became ready.
        assertEquals(activity.getString(R.string.device_connected, activity.getString(R.string.device_name)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.validateButton).getVisibility());
        // Once connected, the bottom button changes its label from Connect to Scan for the same
        // device name.
        assertEquals(activity.getString(R.string.scan, activity.getString(R.string.device_name)),
                ((Button) activity.findViewById(R.id.connectButton)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.batteryIcon)).getDrawable());
        assertEquals("pro2", activity.nixDevice.getModelKey());
        assertEquals("12345678", activity.nixDevice.getSerialNumber());

        // Analytics: the app's event and the library's tracker hit.
        assertTrue(logged("FirebaseAnalytics", "device_connected {device_name=" + run.sensor.getAddress() + "}"));
        // The expected tracker line is built from the configuration resource id in hex, the
        // version, the app UUID as action, and model, firmware and OK as label. It is awaited
        // rather than asserted, unlike the analytics line above it.
        String hit = "config=0x" + Integer.toHexString(R.xml.sensor_tracker) + " version=3.2.6 {action="
                + activity.getString(R.string.sensor_app_uuid) + ", category=device_connected, label="
                + activity.nixDevice.getModelKey() + "," + activity.nixDevice.getFirmwareRevision() + ",OK}";
        run.waitFor(() -> logged("AnalyticsTracker", hit));

        // The More tab's device group, with the level the library makes of the sensor's 80.
        run.tab(R.id.bottom_bar_item_third);
        Menu more = ((NavigationView) activity.findViewById(R.id.more_nav_view)).getMenu();
        assertTrue(more.findItem(R.id.menu_device_info).isVisible());
        assertEquals(activity.getString(R.string.title_battery_level, 70),
                more.findItem(R.id.menu_battery_level).getTitle().toString());
    }

    @Test
    public void permissionPrimerThenDeviceListStrongestFirst() throws Exception {
        // A weaker second sensor, advertised before the first.
        SimulatedSensor.builder().name("Second sensor").address("00:11:22:AA:BB:DD").rssi(-80)
                .install(RuntimeEnvironment.getApplication());
        AppRun run = new AppRun();
        MainActivity activity = run.activity;

        // Bluetooth permissions have not been granted here, so the button opens the primer dialog
        // and not the device list.
        activity.findViewById(R.id.connectButton).performClick();
        run.idle();
        AlertDialog primer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_permission_primer), shadowOf(primer).getTitle().toString());
        primer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code 1000 has to match the code passed to onRequestPermissionsResult below.
        assertEquals(1000, request.requestCode);
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        assertArrayEquals(permissions, request.requestedPermissions);

        // One of the two refused is a refusal.
        activity.onRequestPermissionsResult(1000, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        run.idle();
        assertEquals(activity.getString(R.string.message_permission_error,
                        activity.getString(R.string.message_nearby_permission_primer_reattempt)),
                ShadowToast.getTextOfLatestToast());
        assertNull(run.scanFragment().getChildFragmentManager().findFragmentByTag("DevicesDialogList"));

        // The shadow application is granted the permissions as well, so later permission checks
        // agree with the all-granted result passed next.
        run.grantBluetooth();
        activity.onRequestPermissionsResult(1000, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        run.idle();
        ListView list = run.deviceList();
        // Rows appear as scan results arrive, so the test polls until both sensors are listed.
        run.waitFor(() -> list.getChildCount() == 2);
        assertEquals(run.sensor.getName(), name(list, 0));
        assertEquals("Second sensor", name(list, 1));
    }

    @Test
    public void unapprovedSensorIsRefused() throws Exception {
        AppRun run = new AppRun();
        // No approval cached, one too old, one dated in the future: each refused.
        assertRefused(run);
        // 31 days is past the 30-day window.
        AppRun.approve(run.app, SimulatedSensor.DEFAULT_SERIAL, System.currentTimeMillis() - 31 * DAY);
        assertRefused(run);
        // An approval dated one day ahead is refused too.
        AppRun.approve(run.app, SimulatedSensor.DEFAULT_SERIAL, System.currentTimeMillis() + DAY);
        assertRefused(run);

        // Within the 30 days the sensor connects.
        AppRun.approve(run.app, SimulatedSensor.DEFAULT_SERIAL, System.currentTimeMillis() - 29 * DAY);
        run.pickSensor();
        run.waitFor(() -> run.activity.findViewById(R.id.validateButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void missingCharacteristicReportsErrorAndDisconnects() throws Exception {
        // Without the Y calibration row the colour conversion cannot be set up. The test expects
        // error code 10 in the analytics log and the Connect button shown again.
        AppRun run = new AppRun(SimulatedSensor.builder().omit(SimulatedSensor.CALIBRATION_Y));
        run.pickSensor();
        run.waitFor(() -> logged("FirebaseAnalytics", "gatt_error {nix_device_error_code=10}")
                && connectShown(run.activity));
        assertFalse(run.sensor.isConnected());
        assertEquals(View.INVISIBLE, run.activity.findViewById(R.id.validateButton).getVisibility());
    }

    @Test
    public void batteryNotificationsAverageTheLatestTen() throws Exception {
        AppRun run = new AppRun();
        run.connect();
        run.tab(R.id.bottom_bar_item_third);
        Menu more = ((NavigationView) run.activity.findViewById(R.id.more_nav_view)).getMenu();
        // After the 80 read on connecting, nine 40s: mean 44 gives 6.7 %, shown rounded to 10 %.
        for (int i = 0; i < 9; i++) run.sensor.setBatteryLevel(40);
        run.idle();
        assertEquals(run.activity.getString(R.string.title_battery_level, 10),
                more.findItem(R.id.menu_battery_level).getTitle().toString());
        // A tenth 40 pushes the 80 out.
        run.sensor.setBatteryLevel(40);
        run.idle();
        // All ten readings are now 40, a mean of 40, which is shown as 0 %.
        assertEquals(run.activity.getString(R.string.title_battery_level, 0),
                more.findItem(R.id.menu_battery_level).getTitle().toString());
    }

    // Connect button, first device, then the API-locked dialog with the serial; OK closes it.
    private static void assertRefused(AppRun run) throws Exception {
        // The dialog from before the tap is kept so that the wait accepts only a new one, not a
        // lock dialog left from an earlier refusal in the same run.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        run.pickSensor();
        String title = run.activity.getString(R.string.api_check_fail_title);
        run.waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // The title check skips any other dialog shown meanwhile. String.valueOf avoids a null
            // dereference when a dialog has no title.
            return latest != before && latest.isShowing() && title.equals(String.valueOf(shadowOf(latest).getTitle()));
        });
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, locked);
        assertTrue(shadowOf(locked).getMessage().toString().endsWith(": " + SimulatedSensor.DEFAULT_SERIAL));
        assertTrue(connectShown(run.activity));
        // OK dismisses the lock dialog so the next attempt starts from the Connect screen.
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
    }

    /**
     * Visible and labelled Connect, not Scan: the state after a refusal or a disconnect.
     */
    static boolean connectShown(MainActivity activity) {
        Button button = activity.findViewById(R.id.connectButton);
        return button.getVisibility() == View.VISIBLE && button.getText().toString()
                .equals(activity.getString(R.string.connect, activity.getString(R.string.device_name)));
    }

    static boolean logged(String tag, String message) {
        // Looks for an exact match among every message logged under the tag during the test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    private static String name(ListView list, int position) {
        // getChildAt reaches only rows the list has laid out, so this is called after waiting for
        // the child count.
        return ((TextView) list.getChildAt(position).findViewById(R.id.deviceName)).getText().toString();
    }
}
