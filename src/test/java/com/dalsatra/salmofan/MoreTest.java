/*
 * Drives the More tab's navigation menu: each test taps items through tap, which runs the item's
 * action and idles the looper, then checks preferences, started intents, dialogs and visibility.
 * checkbox reads the checkbox inside an item's action view, so the stored setting and what the row
 * shows are compared separately. Debug mode is the toggle that goes through a passcode dialog,
 * handled by enterPasscode. The device group is followed through connect, a menu disconnect, a
 * sensor-side drop and the adapter turning off.
 */
package com.dalsatra.salmofan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import com.zenvetra.dalsatra_lib.SensorConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.PreferenceStore;
import sensor.sim.SimulatedSensor;

/** The More tab: settings, links, pages and the connected device's group. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Test
    public void togglesFlipTheirSettingsAndCheckboxes() throws Exception {
        AppRun run = new AppRun();
        run.tab(R.id.bottom_bar_item_third);
        // The defaults are haptic feedback on and auto save off.
        assertTrue(checkbox(run, R.id.menu_haptic_feedback).isChecked());
        assertFalse(checkbox(run, R.id.menu_auto_save).isChecked());
        // Two rounds take each setting away from its default and back, and each tap must leave the
        // other setting unchanged.
        for (int i = 0; i < 2; i++) {
            boolean haptic = PreferenceStore.isHapticFeedbackEnabled(run.app);
            boolean autoSave = PreferenceStore.isAutoSaveEnabled(run.app);
            tap(run, R.id.menu_haptic_feedback);
            // The stored value and the checkbox must both flip.
            assertEquals(!haptic, PreferenceStore.isHapticFeedbackEnabled(run.app));
            assertEquals(autoSave, PreferenceStore.isAutoSaveEnabled(run.app));
            assertEquals(!haptic, checkbox(run, R.id.menu_haptic_feedback).isChecked());
            tap(run, R.id.menu_auto_save);
            assertEquals(!autoSave, PreferenceStore.isAutoSaveEnabled(run.app));
            assertEquals(!haptic, PreferenceStore.isHapticFeedbackEnabled(run.app));
            assertEquals(!autoSave, checkbox(run, R.id.menu_auto_save).isChecked());
        }
    }

    @Test
    public void debugModeNeedsThePasscodeToTurnOn() throws Exception {
        AppRun run = new AppRun();
        run.tab(R.id.bottom_bar_item_third);
        // The refusal text is read once so that each attempt can be compared with it.
        String refused = run.activity.getString(R.string.message_debug_passcode_error);

        // A wrong code, then an empty one: each refused.
        AlertDialog first = enterPasscode(run, "1234");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The empty code must open a fresh dialog and add exactly one more refusal toast, so the
        // count is taken between the two attempts.
        int toasts = ShadowToast.shownToastCount();
        assertNotSame(first, enterPasscode(run, ""));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceStore.isDebugEnabled(run.app));
        assertFalse(checkbox(run, R.id.menu_debug_mode).isChecked());

        // This code turns debug mode on, and the stored flag and the checkbox change together.
        AlertDialog right = enterPasscode(run, "13075");
        assertEquals(run.activity.getString(R.string.message_debug_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceStore.isDebugEnabled(run.app));
        assertTrue(checkbox(run, R.id.menu_debug_mode).isChecked());

        // Off without a code.
        tap(run, R.id.menu_debug_mode);
        // Turning it off opens no dialog: the latest one is still the passcode dialog from the
        // accepted code.
        assertSame(right, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(PreferenceStore.isDebugEnabled(run.app));
        assertFalse(checkbox(run, R.id.menu_debug_mode).isChecked());
    }

    @Test
    public void linksOpenTheirPagesInTheBrowser() throws Exception {
        AppRun run = new AppRun();
        run.tab(R.id.bottom_bar_item_third);
        Resources res = run.activity.getResources();
        // The links submenu must not be empty, or the loop would check nothing.
        Menu links = menu(run).findItem(R.id.menu_links).getSubMenu();
        assertTrue(links.size() > 0);
        // Each item "menu_<page>" opens the string "url_<page>".
        for (int i = 0; i < links.size(); i++) {
            int id = links.getItem(i).getItemId();
            String page = res.getResourceEntryName(id).substring("menu_".length());
            // getIdentifier returns 0 when no such string exists, and the next assertion reports
            // that under the page name.
            int url = res.getIdentifier("url_" + page, "string", run.activity.getPackageName());
            assertNotEquals(page, 0, url);
            tap(run, id);
            // getNextStartedActivity takes the intent off the queue, so each iteration reads the
            // intent its own tap started.
            Intent browser = shadowOf(run.activity).getNextStartedActivity();
            assertNotNull(page, browser);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(run.activity.getString(url), browser.getDataString());
        }
    }

    @Test
    public void aboutPagesOpenAndGoBackAndTheVersionShows() throws Exception {
        AppRun run = new AppRun();
        run.tab(R.id.bottom_bar_item_third);
        MainActivity activity = run.activity;
        TextView title = activity.findViewById(R.id.centreTitle);
        View back = activity.findViewById(R.id.buttonLeft);
        // Each pair is a menu item and the title string its page shows in the centre title.
        int[][] pages = {{R.id.menu_regulatory_info, R.string.title_regulatory_info},
                {R.id.menu_disclaimers, R.string.title_disclaimers}};
        for (int[] page : pages) {
            tap(run, page[0]);
            assertEquals(activity.getString(page[1]), title.getText().toString());
            assertEquals(View.VISIBLE, title.getVisibility());
            assertEquals(View.VISIBLE, back.getVisibility());
            // While a page is open the navigation view is out of the hierarchy; back puts it in
            // again and hides the back button.
            assertNull(activity.findViewById(R.id.more_nav_view));

            back.performClick();
            run.idle();
            assertEquals(activity.getString(R.string.more_title_long), title.getText().toString());
            assertEquals(View.INVISIBLE, back.getVisibility());
            assertNotNull(activity.findViewById(R.id.more_nav_view));
        }

        // The version row as the package gives it.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The version row is built from versionName and the long version code narrowed to int.
        assertEquals(activity.getString(R.string.title_app_version, info.versionName, (int) info.getLongVersionCode()),
                menu(run).findItem(R.id.menu_app_version).getTitle().toString());
    }

    @Test
    public void deviceGroupWhileConnectedAndDisconnectPaths() throws Exception {
        AppRun run = new AppRun();
        MainActivity activity = run.activity;
        run.tab(R.id.bottom_bar_item_third);
        MenuItem group = menu(run).findItem(R.id.menu_device_info);
        // The group is hidden while no sensor is connected.
        assertFalse(group.isVisible());

        // The connection is made from the Scan tab, and then the More tab is opened again to see
        // the group.
        run.tab(R.id.bottom_bar_item_first);
        run.connect();
        run.tab(R.id.bottom_bar_item_third);
        assertTrue(group.isVisible());

        tap(run, R.id.menu_show_device_id);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The device info dialog must be showing before its labels are read.
        assertTrue(info.isShowing());
        // The sensor's name (2a00), hardware (2a27) and firmware (2a26) revisions and its serial.
        assertEquals(SensorConnection.NixModel.pro2.displayName, label(info, R.id.device_name_label));
        assertEquals(SimulatedSensor.HARDWARE_REVISION_TEXT, label(info, R.id.device_hardware_label));
        assertEquals("1.4.2", label(info, R.id.device_firmware_label));
        assertEquals(SimulatedSensor.DEFAULT_SERIAL, label(info, R.id.device_serial_label));
        info.dismiss();

        // Disconnect from the menu: the GATT closes, the group hides, the Scan tab offers Connect.
        tap(run, R.id.menu_disconnect);
        // Waits until the group hides before checking that the sensor reports no connection.
        run.waitFor(() -> !group.isVisible());
        assertFalse(run.sensor.isConnected());
        run.tab(R.id.bottom_bar_item_first);
        assertTrue(ConnectTest.connectShown(activity));

        // The sensor drops the connection.
        run.connect();
        // The Scan tab must then offer Connect again, with Validate hidden.
        run.sensor.disconnect();
        run.waitFor(() -> ConnectTest.connectShown(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.validateButton).getVisibility());

        // The adapter turns off.
        run.connect();
        // The STATE_OFF broadcast must also end the sensor's connection and bring back Connect.
        run.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run.waitFor(() -> ConnectTest.connectShown(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.validateButton).getVisibility());
        assertFalse(run.sensor.isConnected());
    }

    // Debug mode item, then the passcode dialog's OK with the code typed in.
    private static AlertDialog enterPasscode(AppRun run, String code) {
        // The dialog open before the tap is kept so that assertNotSame can prove the tap opened a
        // new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(run, R.id.menu_debug_mode);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        // The dialog is recognised by its heading text, and the code goes into its name_field.
        assertEquals(run.activity.getString(R.string.title_debug_mode_password),
                ((TextView) dialog.findViewById(R.id.name_heading)).getText().toString());
        ((EditText) dialog.findViewById(R.id.name_field)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
        return dialog;
    }

    // A tap on the item: the menu runs the item's click listener, as the list row does.
    private static void tap(AppRun run, int itemId) {
        // performIdentifierAction returns false when no item with that id can be run, so the
        // assertion catches a missing item.
        assertTrue(menu(run).performIdentifierAction(itemId, 0));
        run.idle();
    }

    private static Menu menu(AppRun run) {
        return ((NavigationView) run.activity.findViewById(R.id.more_nav_view)).getMenu();
    }

    private static CheckBox checkbox(AppRun run, int itemId) {
        // The checkbox lives in the item's action view, not in the item's own checked state.
        return menu(run).findItem(itemId).getActionView().findViewById(R.id.end_checkbox);
    }

    private static String label(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
