package com.dalsatra.salmofan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sensor.sim.SimulatedSensor;

/**
 * Validating the sensor on the Scan tab: an ambient and a colour scan of slot 1, the Lab compared
 * with the model's white tile reference (within 5).
 */
@RunWith(RobolectricTestRunner.class)
public class ValidateTest {
    // Raw counts of tiles 4 and 6 below the pro2 reference L* (93.23, -0.45, -3.12).
    private static final int[] WHITE_TILE = {8750, 7119, 7188};
    /**
     * Counts a little below the white tile, so its Lab falls outside the limit of 5 from the
     * reference.
     */
    private static final int[] GREY_TILE = {8255, 6721, 6793};

    // Validate button, its dialog's Validate button, then the title of the result dialog.
    private static String validate(AppRun run, int[] tile) throws InterruptedException {
        // These counts are set before the click, so the validation's colour scan reads this tile.
        run.sensor.setSampleCounts(tile[0], tile[1], tile[2]);
        run.activity.findViewById(R.id.validateButton).performClick();
        run.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(run.activity.getString(R.string.message_validation_instruction),
                ((TextView) shadowOf(dialog).getView()).getText().toString());
        Button validate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(run.activity.getString(R.string.action_validate), validate.getText().toString());
        validate.performClick();
        // The validation scans run asynchronously, so the test waits until a new result dialog
        // replaces the instruction dialog.
        run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // Both buttons come back after validation, whether it passed or failed.
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.validateButton).getVisibility());
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.connectButton).getVisibility());
        return shadowOf(result).getTitle().toString();
    }

    @Test
    public void whiteTilePasses() throws Exception {
        AppRun run = new AppRun();
        run.connect();
        // 50 per channel passes, so the ambient limit includes 50.
        run.sensor.setAmbientCounts(50, 50, 50); // at the ambient limit, still dark enough
        assertEquals(run.activity.getString(R.string.title_validation_complete), validate(run, WHITE_TILE));
    }

    @Test
    public void greyTileAndBrightAmbientFail() throws Exception {
        AppRun run = new AppRun();
        run.connect();
        String error = run.activity.getString(R.string.title_validation_error);
        assertEquals(error, validate(run, GREY_TILE));

        // A single channel at 51 is enough to fail, even with the white tile.
        run.sensor.setAmbientCounts(10, 51, 10);
        assertEquals(error, validate(run, WHITE_TILE));
    }

    @Test
    public void unknownModelFails() throws Exception {
        // A sensor named "Unknown" has no model reference, so even the white tile fails.
        AppRun run = new AppRun(SimulatedSensor.builder().name("Unknown"));
        run.connect();
        assertEquals(run.activity.getString(R.string.title_validation_error), validate(run, WHITE_TILE));
    }
}
