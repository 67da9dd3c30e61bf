/*
 * Checks the colour maths from several sides: white through either sensor table gives neutral Lab
 * (100, 0, 0), a very dark colour falls on the linear part of the lightness curve, and distance is
 * the plain Euclidean one.
 */
package sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The colour maths that scans and validation rest on. */
public class ColorMathTest {
    @Test
    public void whiteOfEitherTableIsNeutral() {
        for (int sensorId : new int[]{4, 9}) {
            double[] table = SensorTable.forSensorId(sensorId);
            double[] lab = ColorMath.toLab(ColorMath.applySensorTable(new double[]{1, 1, 1}, table), table);
            assertArrayEquals(new double[]{100, 0, 0}, lab, 1e-9);
        }
    }

    @Test
    public void darkColoursUseTheLinearPart() {
        // Y / Yn = 0.001 lies below (6/29)^3, where L = (29/3)^3 * Y / Yn.
        double[] table = SensorTable.forSensorId(4);
        double[] lab = ColorMath.toLab(new double[]{0.001 * table[0], 0.001, 0.001 * table[2]}, table);
        // (29/3)^3 is about 903.3, and 903.3 * 0.001 gives 0.9033.
        assertEquals(0.9033, lab[0], 1e-4);
        assertEquals(0.0, lab[1], 1e-9);
    }

    @Test
    public void distanceIsEuclideanInLab() {
        // The differences are (0, 3, -4), so the distance is sqrt(9 + 16) = 5.
        assertEquals(5.0, ColorMath.distance(new double[]{50, 3, 0}, new double[]{50, 0, 4}), 1e-12);
    }
}
