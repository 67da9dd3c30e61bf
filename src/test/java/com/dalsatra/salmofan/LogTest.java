/*
 * Drives the Log tab: scans are stored directly through insert or saved from a finished series,
 * then the list rows, the detail view, the shared CSV and the database are read back. All helpers
 * work on one AppRun, and confirm answers the delete dialog and idles so the deletion has landed
 * before the next assertion. Timestamps an hour either side of now, or a minute apart from a fixed
 * instant, decide the newest-first order.
 */
package com.dalsatra.salmofan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.core.ScanResult;
import database.ScanDatabase;

/** The Log tab: saved scans, one scan's detail and delete, delete all and share all. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * The user id goes into the builder's note field and the note text into its label field, which
     * is where the assertions read them back; device type and scan count are fixed at pro2 and 6.
     */
    private static ScanResult insert(AppRun run, long timestamp, double lightness, double[] lab, String userId, String note) {
        ScanResult scan = new ScanResult.Builder().setTimestamp(timestamp).setLightness(lightness).setLab(lab)
                .setNote(userId).setLabel(note).setDeviceType("pro2").setScanCount(6).build();
        ScanDatabase.getInstance(run.app).insert(scan);
        return scan;
    }

    private static List<ScanResult> saved(AppRun run) {
        return ScanDatabase.getInstance(run.app).getAllScans();
    }

    // The user id shown in each row of the Log list, top first.
    private static String rows(AppRun run) {
        ListView list = run.activity.findViewById(R.id.logList);
        StringBuilder users = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, and the
            // ';' after each id makes an empty list read as "".
            View row = list.getAdapter().getView(i, null, list);
            users.append(((TextView) row.findViewById(R.id.logItemUserId)).getText()).append(';');
        }
        return users.toString();
    }

    private static String text(AppRun run, int id) {
        return ((TextView) run.activity.findViewById(id)).getText().toString().trim();
    }

    private static void confirm(AppRun run, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check proves the latest dialog is the delete confirmation.
        assertEquals(run.activity.getString(R.string.delete_confirm), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        run.idle();
    }

    @Test
    public void savedScansListNewestFirstAndOneIsDeletedFromItsDetail() throws Exception {
        AppRun run = ScanTest.connected();
        ScanTest.scans(run, 6);
        ((EditText) run.activity.findViewById(R.id.userField)).setText("U-17");
        run.activity.findViewById(R.id.buttonRight).performClick();
        run.idle();
        long now = System.currentTimeMillis();
        // An hour either side of now puts U-old below the just-saved U-17 and U-new above it.
        insert(run, now - 3_600_000, 24.0, new double[]{60, 9, 18}, "U-old", "");
        insert(run, now + 3_600_000, 25.4, new double[]{61.2, 14.5, 22.0}, "U-new", "tank 2");

        run.tab(R.id.bottom_bar_item_second);
        // Passing "%s" keeps a placeholder in the localised row text, so String.format below can
        // fill in each expected user id.
        String user = run.activity.getString(R.string.log_item_user_id, "%s");
        String all = String.format(user + ";" + user + ";" + user + ";", "U-new", "U-17", "U-old");
        assertEquals(all, rows(run));

        ListView list = run.activity.findViewById(R.id.logList);
        list.performItemClick(null, 0, 0);
        run.idle();
        assertEquals(Color.rgb(231, 112, 78), ((ColorDrawable) run.activity.findViewById(R.id.swatchView).getBackground()).getColor());
        // Lightness 25.4 shows as fan number "25", and the Lab values get two decimals.
        assertEquals("25", text(run, R.id.dsmNumber));
        assertEquals("61.20", text(run, R.id.dsmLValue));
        assertEquals("14.50", text(run, R.id.dsmAValue));
        assertEquals("22.00", text(run, R.id.dsmBValue));
        assertEquals("U-new", text(run, R.id.userField));
        assertEquals("tank 2", text(run, R.id.noteField));

        run.activity.findViewById(R.id.buttonRight).performClick();
        run.idle();
        confirm(run, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, saved(run).size());
        // U-17 being first of the two left shows that U-new was deleted and that getAllScans stays
        // newest first.
        assertEquals("U-17", saved(run).get(0).note);
        assertEquals(String.format(user + ";" + user + ";", "U-17", "U-old"), rows(run));
    }

    @Test
    public void shareAllSendsCsvAndDeleteAllEmptiesTheLog() throws Exception {
        AppRun run = new AppRun();
        // The expected timestamps use the same pattern and the default time zone, so the test does
        // not depend on the zone.
        long time = 1_700_000_000_000L;
        insert(run, time, 25.4, new double[]{61.2, 14.5, 22.0}, "U-1", "tank 1, north");
        insert(run, time + 60_000, 21.0, new double[]{70, 3.25, 10}, "U-2", "");
        run.tab(R.id.bottom_bar_item_second);

        run.activity.findViewById(R.id.buttonRight).performClick();
        run.idle();
        Intent chooser = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Rows are newest first. A note with a comma is quoted, and an empty note leaves an empty
        // field. Lightness 21.0 is written as "22-" while 25.4 becomes 25.
        assertEquals("Timestamp,User ID,Note,Fan Number,L,a,b,Device Type,Scan Count\n"
                        + format.format(time + 60_000) + ",U-2,,22-,70.00,3.25,10.00,pro2,6\n"
                        + format.format(time) + ",U-1,\"tank 1, north\",25,61.20,14.50,22.00,pro2,6\n",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Delete all asks first: No keeps the scans, Yes deletes them.
        run.activity.findViewById(R.id.buttonLeft).performClick();
        run.idle();
        confirm(run, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, saved(run).size());
        run.activity.findViewById(R.id.buttonLeft).performClick();
        run.idle();
        confirm(run, AlertDialog.BUTTON_POSITIVE);
        assertTrue(saved(run).isEmpty());
        assertEquals("", rows(run));
        // With no rows the empty-list view is shown.
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.logListEmpty).getVisibility());
    }
}
