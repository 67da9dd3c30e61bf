package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The series rules: median filter, average and the fan number's bounds. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultTest {
    // Lab samples whose a and b give the pro2 fan numbers wanted: b = 0, a = (n - bias) / weightA.
    private static double[] sample(double fanNumber) {
        // Example: fan number 25 gives a = (25 - 18.559) / 0.68276, about 9.43.
        return new double[]{60.0, (fanNumber - 18.559144756342) / 0.682758011036622, 0.0};
    }

    @Test
    public void outlierIsDroppedAndTheRestAveraged() {
        ScanResult result = new ScanResult.Builder().setDeviceType("pro2").build();
        result.addSamples(new ArrayList<>(Arrays.asList(sample(25.0), sample(25.4), sample(24.8), sample(29.0))));

        // Median 25.2: 29.0 lies more than 1.0 away and is dropped, but still counted.
        assertEquals(4, result.scanCount);
        assertEquals(3, result.samples.size());
        // (25.0 + 25.4 + 24.8) / 3 = 75.2 / 3, about 25.0667.
        assertEquals(25.0666, result.lightness, 1e-3);
        assertEquals(sample(25.0666)[1], result.lab[1], 1e-3);
        assertEquals("25.07", result.formatLightness(2));
    }

    @Test
    public void fanNumbersOutsideTheFanAreMarked() {
        ScanResult low = new ScanResult.Builder().setDeviceType("pro2").build();
        low.addSamples(new ArrayList<>(Arrays.asList(sample(19.0), sample(19.5))));
        ScanResult high = new ScanResult.Builder().setDeviceType("pro").build();
        // A raw Lab sample, because sample() only fits the pro2 weights.
        high.addSamples(new ArrayList<>(Arrays.asList(new double[]{50.0, 40.0, 0.0})));

        // The low pair averages 19.25. The text marks it as below the fan with "22-", while the
        // rounded value is 21.
        assertEquals("22-", low.formatLightness(0));
        assertEquals(21, low.getRoundedLightness());
        assertEquals("31+", high.formatLightness(0));
        // Above the fan, the band colour is the same as at 31.
        assertEquals(high.getBandColor(), new ScanResult.Builder().setLightness(31.0).build().getBandColor());
    }
}
