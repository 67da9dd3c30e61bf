/*
 * Follows start-up: the splash activity shows the usage note, and its OK starts MainActivity and
 * finishes the splash. The started intent is then used to build MainActivity, whose three tabs and
 * Connect button are checked. The main looper is idled after each step so that queued UI work
 * runs. Finally the decor view is drawn into a bitmap and written out as a PNG.
 */
package com.dalsatra.salmofan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import sensor.sim.SimulatedSensor;

/**
 * The start: the launcher shows the usage note, OK opens the main screen with its three tabs, and a
 * screenshot of it is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void usageNoteOkOpensMainScreenWithTabs() throws Exception {
        SimulatedSensor.inRange(RuntimeEnvironment.getApplication());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.app_usage_note), shadowOf(note).getMessage().toString());

        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work so the next started activity is queued before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building from the intent the splash started gives MainActivity the same extras it would
        // get in the app.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int tab : new int[]{R.id.bottom_bar_item_first, R.id.bottom_bar_item_second, R.id.bottom_bar_item_third}) {
            assertNotNull(main.findViewById(tab));
        }
        Button connect = main.findViewById(R.id.connectButton);
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertEquals(main.getString(R.string.connect, main.getString(R.string.device_name)), connect.getText().toString());

        View decor = main.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels, and the bitmap is sized to the
        // laid-out decor view.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }
}
