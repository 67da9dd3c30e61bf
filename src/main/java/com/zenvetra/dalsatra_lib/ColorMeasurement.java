package com.zenvetra.dalsatra_lib;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sensor.ColorMath;
import sensor.SensorTable;

/**
 * Represents a colorimetric measurement taken with a Nix color sensor.
 *
 * <p>Provides access to raw sensor data, CIE conversions, and optional
 * calibration for the Nix QC.</p>
 *
 * @see DalsaTra
 */
public class ColorMeasurement {
    private int[] rawValues;
    private byte[] sensorDataD, sensorDataE, sensorDataF;
    private String serialNumber;
    private String modelKey;
    private HardwareRevision version;
    private boolean tempCompensation;
    private double[] calibration; // for Nix QC.
    private double[] cachedResult;
    private int rawStart = 0, rawEnd = 0;

    public int sensorId;
    public boolean outOfRange;

    /**
     * Creates a new ColorMeasurement instance.
     *
     * @param rawValues  The 3-element array containing RGB raw values
     * @param sensorDataD  The array containing the D calibration data
     * @param sensorDataE  The array containing the E calibration data
     * @param sensorDataF  The array containing the F calibration data
     * @param sensorId  The sensor ID
     * @param serialNumber  The Nix sensor serial number
     * @param modelKey  The Nix sensor model key
     * @param hardwareRevision  The Nix sensor hardware revision in the format "H<major>.<minor>.<patch>"
     */
    public ColorMeasurement(int[] rawValues, byte[] sensorDataD, byte[] sensorDataE, byte[] sensorDataF, int sensorId, String serialNumber, String modelKey, String hardwareRevision) {
        this.rawValues = rawValues;
        this.sensorDataD = sensorDataD;
        this.sensorDataE = sensorDataE;
        this.sensorDataF = sensorDataF;
        this.sensorId = sensorId;
        this.serialNumber = serialNumber;
        this.modelKey = modelKey;
        this.version = parseVersion(hardwareRevision);
        this.tempCompensation = false;
        this.calibration = DalsaTra.DEFAULT_GAIN;
    }


    // Extracts the version numbers from the input.
    private static HardwareRevision parseVersion(String revision) {
        // This requires the whole string to match, for example "H2.1.0" gives major 2, minor 1,
        // patch 0. Anything else yields null, which disables the correction in getCorrectedRaw. A
        // null revision string throws NullPointerException in matcher().
        Pattern p = Pattern.compile("H(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher m = p.matcher(revision);
        if (!m.matches()) return null;

        HardwareRevision version = new HardwareRevision();
        // Numbers above 32767 wrap when cast to short.
        version.major = (short)Integer.parseInt(m.group(1));
        version.minor = (short)Integer.parseInt(m.group(2));
        version.patch = (short)Integer.parseInt(m.group(3));

        return version;
    }

    // Returns the sensor RGB corrected using the current calibration.
    private int[] computeRgb() {
        double[] gain = getCalibration();

        // tempCompensation is passed as the "corrected" flag, so compensation selects the
        // drift-corrected raw values.
        int[] rgb = getRawValues(tempCompensation);

        if (!isQc()) {
            // Only QC is compatible with calibration
            return rgb;
        }

        int[] nRGB = new int[3];
        for (int i = 0; i < 3; i++) {
            // The gain is applied per channel with rounding, for example 1000 multiplied by a gain
            // of 1.05 gives 1050.
            nRGB[i] = (int)Math.round(rgb[i] * gain[i]);
        }

        return nRGB;
    }


    // Calculates and returns the raw values corrected using the white and dark scans.
    private int[] getCorrectedRaw() {
        // Zero in either reading is treated as "no readings set", leaving the values uncorrected.
        if (rawEnd == 0 || rawStart == 0) return rawValues;

        // Verify that the model key has been set and that the raw values have been loaded.
        if (modelKey == null || rawValues == null || version == null) return rawValues;

        // The correction only applies from hardware major version 2.
        if (version.major < 2) return rawValues;

        // Initialize the K factor array for the different revisions
        double[] kFactor = {0, 0, 0};

        // Determine the K factor for the correction based on the model.
        if (modelKey.contains("pro2") || modelKey.contains("qc")) {
            // For pro2 and qc only hardware major version 2 has factors; unmatched versions or
            // sensor IDs keep zero factors, so the divisor is 1 and the values are returned
            // unchanged, but as a new array.
            if (version.major != 2) {
                // No K factors for other major versions
            } else {

                switch (version.minor) {
                    case 0:
                    case 1:
                        // Get the K Factor using the sensor ID.
                        if (sensorId == 0x04) {
                            kFactor = new double[]{-0.00037103290732372, -0.000383928068674555, -0.000704195837372986};
                        } else if (sensorId == 0x09) {
                            kFactor = new double[]{-0.000393515772020019, -0.000401168915218116, -0.000688815273750229};
                        }
                        break;

                    case 2:
                        if (sensorId == 0x04) {
                            kFactor = new double[]{-0.000280673752015275, -0.000330639707546565, -0.000194735155316865};
                        } else if (sensorId == 0x09) {
                            kFactor = new double[]{-0.000291297870817578, -0.000373466926187596, -0.000208370376130058};
                        }
                        break;

                    default:
                        break;
                }
            }

        } else if (modelKey.contains("mini2")) {
            // mini2 factors depend only on the minor version; they apply to any major version of 2
            // or above and to any sensor ID.
            switch (version.minor) {
                case 0:
                case 1:
                    kFactor = new double[]{-0.000381158134572364, -0.000386500835259737, -0.000653231265527265};
                    break;

                case 2:
                    kFactor = new double[]{-0.00029053418207859, -0.000348271947416198, -0.00017614916908411};
                    break;

                default:
                    break;
            }
        }

        // Calculate the scaling factor
        double corrChange = rawStart - rawEnd;

        // Clamp the change to the range [-100, 100].
        if (corrChange < -100) corrChange = -100;
        else if (corrChange > 100) corrChange = 100;

        double sensFactor = 1.0;

        // Apply the correction.
        int[] correctedRaw = new int[3];

        for (int i = 0; i < 3; i++) {
            // The divisor is 1 + change × k. For example, a change of 50 with k = -0.0004 gives
            // 0.98, so a raw value of 1000 becomes round(1000 / 0.98) = 1020. Because the change
            // is clamped and k is small, the divisor stays near 1.
            correctedRaw[i] = (int)Math.round(rawValues[i] / (1.0 + (corrChange * kFactor[i] * sensFactor)));
        }

        return correctedRaw;
    }


    // Returns true if the device is the NIX QC.
    private boolean isQc() {
        // Exact match against the qc key, whereas the correction code uses contains().
        return modelKey != null && modelKey.contentEquals(SensorConnection.NixModel.qc.key);
    }

    /**
     * Returns the Nix sensor model key.
     *
     * @return Nix sensor model key
     */
    public String getModelKey() {
        return modelKey;
    }

    /**
     * Returns the current RGB calibration parameters.
     *
     * <p>Defaults to {@link DalsaTra#DEFAULT_GAIN}.</p>
     *
     * @return the RGB calibration parameters
     */
    public double[] getCalibration() {
        if (calibration == null) calibration = DalsaTra.DEFAULT_GAIN;
        return calibration;
    }

    /**
     * Returns sensor RGB values.
     *
     * @param corrected  {@code true} if the values should be corrected using the
     *                   current white and dark readings
     * @return a 3-element RGB array
     */
    public int[] getRawValues(boolean corrected) {
        if (corrected) return getCorrectedRaw();
        return rawValues;
    }

    /**
     * Returns the spectral table associated with the sensor ID.
     *
     * @return the sensor spectral table
     */
    public double[] getSensorTable() {
        return SensorTable.forSensorId(sensorId);
    }

    /**
     * Returns CIE XYZ values with the spectral table applied.
     *
     * @return a 3-element array
     * @see #computeXyz(boolean)
     */
    public double[] getXyz() {
        return computeXyz(true);
    }

    /**
     * Returns CIE XYZ values.
     *
     * @param isTable  {@code true} if the spectral table should be applied, {@code false} if not
     * @return  a 3-element array
     */
    public double[] computeXyz(boolean isTable) {
        double[] result;

        // cachedResult is only ever cleared here, never assigned, so every call recomputes the
        // result. When a cache is present, isTable is ignored.
        if (cachedResult != null) {
            result = cachedResult;
        } else {
            result = ColorMath.toXyz(computeRgb(), sensorDataD, sensorDataE, sensorDataF);

            // The scaling happens in place on the array returned by toXyz.
            for (int i = 0; i < 3; i++) result[i] /= 100.0;

            result = (isTable) ?
                    ColorMath.applySensorTable(result, SensorTable.forSensorId(sensorId)) : result;

        }

        return result;
    }

    /**
     * Updates the RGB calibration parameters.
     *
     * <p>This method applies only to the Nix QC.</p>
     *
     * @param calibration  the 3-element array of RGB calibration values
     * @return {@code true} if the calibration values have been set, {@code false} otherwise
     */
    public boolean setCalibration(double[] calibration) {
        if (!isQc()) {
            // Non-QC devices always revert to the default gain, while the cached result is left as
            // it is.
            this.calibration = DalsaTra.DEFAULT_GAIN;
            return false;
        }

        if (calibration == null || calibration.length != 3) {
            this.calibration = DalsaTra.DEFAULT_GAIN;
            cachedResult = null;
            return false;
        }

        this.calibration = calibration;
        cachedResult = null;

        return true;
    }

    /**
     * Enables or disables temperature compensation.
     *
     * @param compensating  {@code true} to correct the raw values for temperature drift
     */
    public void setTempCompensation(boolean compensating) {
        // Without complete data the mode change is ignored silently.
        if (rawValues == null || sensorDataD == null || sensorDataE == null || sensorDataF == null) return;

        cachedResult = null;
        this.tempCompensation = compensating;
    }

    /**
     * Sets the start and end readings used for the correction.
     *
     * @param start  the start reading
     * @param end  the end reading
     * @return  {@code true} if the readings differ by more than 100
     */
    public boolean setReadings(int start, int end) {
        rawStart = start;
        rawEnd = end;

        // outOfRange records the unclamped difference, while getCorrectedRaw clamps the same
        // difference to ±100.
        outOfRange = Math.abs(rawStart - rawEnd) > 100;

        return outOfRange;
    }

    /**
     * Returns the CIE L*a*b* values computed from the XYZ values and the spectral table.
     *
     * @return the L*a*b* values
     */
    public double[] getColorLab() {
        double[] xyz = getXyz();
        double[] table = getSensorTable();
        return ColorMath.toLab(xyz, table);
    }

    /**
     * Metadata representing the Nix sensor hardware revision.
     */
    private static class HardwareRevision {
        short major, minor, patch;

        @Override
        public String toString() {
            return String.format(Locale.CANADA, "H%d.%d.%d", major, minor, patch);
        }
    }
}
