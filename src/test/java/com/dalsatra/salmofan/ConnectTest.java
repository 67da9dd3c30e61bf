package com.dalsatra.salmofan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Connecting the sensor from the Scan tab. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void approvedSensorConnects() throws Exception {
        AppRun run = new AppRun();
        run.connect();
        MainActivity activity = run.activity;
        assertEquals(activity.getString(R.string.device_connected, activity.getString(R.string.device_name)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.validateButton).getVisibility());
        assertEquals(activity.getString(R.string.scan, activity.getString(R.string.device_name)),
                ((Button) activity.findViewById(R.id.connectButton)).getText().toString());
        assertEquals("pro2", activity.nixDevice.getModelKey());
        assertEquals("12345678", activity.nixDevice.getDeviceName());
    }
}
