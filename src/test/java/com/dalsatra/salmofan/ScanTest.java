package com.dalsatra.salmofan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scan series on the Scan tab. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void sixScansGiveTheResult() throws Exception {
        AppRun run = new AppRun();
        run.connect();
        MainActivity activity = run.activity;
        View scan = activity.findViewById(R.id.connectButton);
        TextView remaining = activity.findViewById(R.id.remaining_counter);
        for (int i = 1; i <= 6; i++) {
            scan.performClick();
            run.waitFor(() -> scan.getVisibility() == View.VISIBLE);
            if (i < 6) assertEquals(String.valueOf(6 - i), remaining.getText().toString());
        }
        TextView l = activity.findViewById(R.id.dsmLValue);
        TextView a = activity.findViewById(R.id.dsmAValue);
        TextView b = activity.findViewById(R.id.dsmBValue);
        System.out.println("LAB " + l.getText() + " " + a.getText() + " " + b.getText());
    }
}
