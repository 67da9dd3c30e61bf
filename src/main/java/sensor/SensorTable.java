package sensor;

/**
 * Reference whites for the sensor ids: the CIE XYZ of the illuminant and observer that a sensor id
 * reports in, scaled so that Y is 1.
 */
public final class SensorTable {
    // D50, 2 degree observer (the default, "D50_2").
    private static final double[] D50_2 = {0.96422, 1.0, 0.82521};

    // D65, 10 degree observer.
    private static final double[] D65_10 = {0.94811, 1.0, 1.07304};

    private SensorTable() {
    }

    // Sensor id 4 (slot 1) reports under D50/2, id 9 (slot 2) under D65/10; any other id uses D50/2.
    public static double[] forSensorId(int sensorId) {
        // A copy is returned, so a caller that changes the array cannot alter the shared whites
        // for later calls.
        return (sensorId == 9 ? D65_10 : D50_2).clone();
    }
}
