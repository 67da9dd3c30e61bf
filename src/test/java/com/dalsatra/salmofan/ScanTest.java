/*
 * Runs scan series against a simulated sensor whose raw counts each test sets, then checks the
 * Scan tab's counter, vibration, swatch, Lab text and saved rows. lab recomputes the expected
 * L*a*b* from the same raw counts and calibration rows, and assertLab compares the displayed
 * values with it, so both the conversion and the display rounding are checked. connected and scans
 * are shared with LogTest to produce a finished six-scan series.
 */
package com.dalsatra.salmofan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;
import java.util.List;

import app.core.PreferenceStore;
import app.core.ScanResult;
import database.ScanDatabase;
import sensor.sim.SimulatedSensor;

/** A scan series on the Scan tab, the scan count picker and saving the result. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    // Raw counts of a pink-orange sample: L* 55, a* 12, b* 20, fan number 28.28 on the pro2 fit.
    static final int[] SAMPLE = {4160, 1865, 1090};
    // Vibration at the end of a series: 100 ms, 50 ms pause, 100 ms.
    private static final long[] DOUBLE_BUZZ = {0, 100, 50, 100};

    // L*a*b* by hand from raw counts: XYZ from the calibration rows (0-100), /100, times the
    // D50/2° white, then CIE L*a*b* against that white (every value here lies above the linear
    // part of f, so f is the cube root).
    static double[] lab(int[] rgb) {
        // The white factor is multiplied in and divided out again, so f[i] is the cube root of the
        // calibrated value over 100.
        double[] white = {0.96422, 1.0, 0.82521};
        double[] f = new double[3];
        for (int i = 0; i < 3; i++) {
            double sum = 0;
            // Row i of the calibration matrix applied to the raw counts gives X, Y or Z on the
            // 0-100 scale.
            for (int j = 0; j < 3; j++) sum += SimulatedSensor.CALIBRATION[i][j] * rgb[j];
            f[i] = Math.cbrt(sum / 100 * white[i] / white[i]);
        }
        // For example, f[1] = 0.7 gives L* = 116 × 0.7 − 16 = 65.2; a* and b* come from the
        // differences of neighbouring f values.
        return new double[]{116 * f[1] - 16, 500 * (f[0] - f[1]), 200 * (f[1] - f[2])};
    }

    static void assertLab(double[] expected, View labParent) {
        int[] ids = {R.id.dsmLValue, R.id.dsmAValue, R.id.dsmBValue};
        for (int i = 0; i < 3; i++) {
            TextView value = labParent.findViewById(ids[i]);
            // isShown also requires every ancestor to be visible.
            assertTrue(value.isShown());
            // A tolerance of 0.006 lets a value shown with two decimals, off by up to 0.005 from
            // rounding, still match.
            assertEquals(expected[i], Double.parseDouble(value.getText().toString().trim()), 0.006);
        }
    }

    static AppRun connected() throws Exception {
        AppRun run = new AppRun();
        // Counts are set before connecting so that every scan in the series reads SAMPLE unless a
        // test changes them.
        run.sensor.setSampleCounts(SAMPLE[0], SAMPLE[1], SAMPLE[2]);
        run.connect();
        return run;
    }

    static void scans(AppRun run, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) run.scan();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sixScansGiveTheResult() throws Exception {
        AppRun run = connected();
        MainActivity activity = run.activity;
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        View counter = activity.findViewById(R.id.scan_counter_container);
        // After scan i the counter reads 6 − i, so 5 after the first scan and 1 after the fifth.
        // Each of these scans gives a single 100 ms buzz, and save stays hidden.
        for (int i = 1; i <= 5; i++) {
            run.scan();
            assertEquals(String.valueOf(6 - i), text(activity, R.id.remaining_counter));
            assertEquals(View.VISIBLE, counter.getVisibility());
            assertEquals(100, vibrator.getMilliseconds());
            assertFalse(Arrays.equals(DOUBLE_BUZZ, vibrator.getPattern()));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonRight).getVisibility());
        }
        run.scan();

        // The sixth scan ends the series: the double buzz replaces the single one and the counter
        // hides.
        assertArrayEquals(DOUBLE_BUZZ, vibrator.getPattern());
        assertEquals(View.GONE, counter.getVisibility());
        // The swatch sits in a child fragment of the scan fragment, so it is looked up through the
        // child fragment manager.
        View swatch = run.scanFragment().getChildFragmentManager()
                .findFragmentById(R.id.swatchFragmentContainer).requireView();
        assertEquals(Color.rgb(219, 90, 54), ((ColorDrawable) swatch.findViewById(R.id.swatchView).getBackground()).getColor());
        assertEquals("28", ((TextView) swatch.findViewById(R.id.dsmNumber)).getText().toString());
        float density = activity.getResources().getDisplayMetrics().density;
        // The swatch must be at least 120 dp tall, converted to pixels by the display density.
        assertTrue(swatch.findViewById(R.id.swatchView).getHeight() >= 120 * density);
        assertLab(lab(SAMPLE), run.scanFragment().requireView());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRight).getVisibility());
        // With no series running, the cancel button shows the scan count setting, here 6.
        assertEquals(activity.getString(R.string.scan_count_setting_title, 6), text(activity, R.id.cancelButton));
    }

    @Test
    public void cancelInASeriesStartsItAgain() throws Exception {
        AppRun run = connected();
        MainActivity activity = run.activity;
        scans(run, 2);
        // During a series the same button reads as cancel.
        assertEquals(activity.getString(R.string.scan_cancel), text(activity, R.id.cancelButton));

        activity.findViewById(R.id.cancelButton).performClick();
        run.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.scan_counter_container).getVisibility());
        assertEquals(activity.getString(R.string.scan, activity.getString(R.string.device_name)), text(activity, R.id.connectButton));
        assertEquals(activity.getString(R.string.scan_count_setting_title, 6), text(activity, R.id.cancelButton));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // A null latest dialog also passes, since cancelling must not open the count picker.
        assertTrue("no picker while cancelling", last == null || !last.isShowing());

        // The cancelled scans are dropped: the next series needs all six again.
        run.scan();
        assertEquals("5", text(activity, R.id.remaining_counter));
    }

    // A request while the sensor scans is refused through the progress callback; the scan goes on.
    @Test
    public void aRequestDuringAScanIsRefused() throws Exception {
        AppRun run = connected();
        View scan = run.activity.findViewById(R.id.connectButton);
        // The click starts a scan, and the calibration request is sent at once, while that scan is
        // still running.
        scan.performClick();
        run.activity.nixDevice.requestCalibrationSlot(1, false);
        // Once the scan button is visible again the scan has finished, and counter 5 shows that it
        // still counted.
        run.waitFor(() -> scan.getVisibility() == View.VISIBLE);
        assertEquals("5", text(run.activity, R.id.remaining_counter));
        // The refusal shows only in the fragment's log, as a message starting with "Device not
        // ready".
        assertTrue(ShadowLog.getLogsForTag("ScanDetailFragment").stream().anyMatch(log -> log.msg.startsWith("Device not ready")));
    }

    // Picker set to 7 with haptics off: seven scans make the result, an outlier among them is
    // dropped by the median filter and the others are averaged.
    @Test
    public void countPickerSetsTheSeriesLength() throws Exception {
        AppRun run = connected();
        MainActivity activity = run.activity;
        PreferenceStore.setHapticFeedbackEnabled(activity, false);
        activity.findViewById(R.id.cancelButton).performClick();
        run.idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker number = picker.findViewById(R.id.number_picker);
        // The picker offers 6 to 25 and starts at the stored setting of 6.
        assertEquals(6, number.getMinValue());
        assertEquals(25, number.getMaxValue());
        assertEquals(6, number.getValue());
        number.setValue(7);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
        assertEquals(7, PreferenceStore.getScanCountSetting(activity));
        assertEquals(activity.getString(R.string.scan_count_setting_title, 7), text(activity, R.id.cancelButton));

        int[] slightlyRedder = {4239, 1842, 1091}; // a* 13, fan number 28.96
        int[] outlier = {4808, 1675, 1101};        // a* 20, fan number above 31
        scans(run, 3);
        // Three of seven scans done leaves 4.
        assertEquals("4", text(activity, R.id.remaining_counter));
        run.sensor.setSampleCounts(slightlyRedder[0], slightlyRedder[1], slightlyRedder[2]);
        scans(run, 3);
        run.sensor.setSampleCounts(outlier[0], outlier[1], outlier[2]);
        // Six scans in, the counter is still showing; the seventh, with the outlier counts, ends
        // the series.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_counter_container).getVisibility());
        run.scan();

        assertEquals(View.GONE, activity.findViewById(R.id.scan_counter_container).getVisibility());
        // The expected Lab is the mean of SAMPLE and slightlyRedder alone, three scans each. Their
        // fan numbers 28.28 and 28.96 average 28.62, which is shown as 29.
        assertEquals("29", text(activity, R.id.dsmNumber));
        double[] a = lab(SAMPLE), b = lab(slightlyRedder);
        assertLab(new double[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2}, run.scanFragment().requireView());
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // With haptics off, neither a single buzz nor a pattern was played.
        assertEquals(0, vibrator.getMilliseconds());
        assertNull(vibrator.getPattern());
    }

    @Test
    public void autoSaveStoresTheFinishedSeries() throws Exception {
        AppRun run = connected();
        PreferenceStore.setAutoSaveEnabled(run.activity, true);
        ((EditText) run.activity.findViewById(R.id.userField)).setText("U-5");
        // Auto save stores the row as soon as the sixth scan finishes, with no save tap.
        scans(run, 6);

        List<ScanResult> saved = ScanDatabase.getInstance(run.app).getAllScans();
        assertEquals(1, saved.size());
        // The user id is read back from the note field.
        assertEquals("U-5", saved.get(0).note);
        assertEquals(run.activity.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveNeedsAUserId() throws Exception {
        AppRun run = connected();
        MainActivity activity = run.activity;
        scans(run, 6);
        View save = activity.findViewById(R.id.buttonRight);
        EditText user = activity.findViewById(R.id.userField);
        ((EditText) activity.findViewById(R.id.noteField)).setText("pen 4");

        // Whitespace alone counts as no user id, so nothing is stored and save stays available.
        user.setText("   ");
        save.performClick();
        run.idle();
        assertEquals(activity.getString(R.string.user_id_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ScanDatabase.getInstance(run.app).getAllScans().isEmpty());
        assertEquals(View.VISIBLE, save.getVisibility());

        user.setText("U-17");
        save.performClick();
        run.idle();
        assertEquals(activity.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());
        List<ScanResult> saved = ScanDatabase.getInstance(run.app).getAllScans();
        assertEquals(1, saved.size());
        ScanResult scan = saved.get(0);
        assertEquals("U-17", scan.note);
        assertEquals("pen 4", scan.label);
        assertEquals("pro2", scan.deviceType);
        assertEquals(6, scan.scanCount);
        // lightness holds the fan number, 28.28 for SAMPLE.
        assertEquals(28.28, scan.lightness, 0.01);
        assertArrayEquals(lab(SAMPLE), scan.lab, 0.001);
        // Save hides once the series is stored.
        assertEquals(View.INVISIBLE, save.getVisibility());
    }
}
