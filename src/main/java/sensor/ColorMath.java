package sensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Colour maths of the sensor library.
 * <ul>
 * <li>toXyz: CIE XYZ (0 to 100) from the raw R, G, B counts through the slot's 3x3 calibration
 * matrix. Each calibration characteristic holds one row, for X, Y and Z, as three IEEE 754 float32
 * values in little-endian order: X = d0 * R + d1 * G + d2 * B, and so on.</li>
 * <li>applySensorTable: von Kries scaling of XYZ measured against an equal-energy white (1, 1, 1)
 * to the reference white of the table.</li>
 * <li>toLab: CIE 1976 L*a*b* (CIE 15) relative to the table's reference white:
 * L = 116 f(Y/Yn) - 16, a = 500 (f(X/Xn) - f(Y/Yn)), b = 200 (f(Y/Yn) - f(Z/Zn)), with
 * f(t) = t^(1/3) above (6/29)^3 and t / (3 (6/29)^2) + 4/29 below.</li>
 * <li>distance: the CIE 1976 colour difference, Delta E*ab, the Euclidean distance of two Lab
 * values.</li>
 * </ul>
 */
public final class ColorMath {
    /**
     * (6/29)^3, about 0.008856, is where labF's branches meet: the cube root and the linear part
     * both give 6/29 there.
     */
    private static final double EPSILON = Math.pow(6.0 / 29.0, 3);

    private ColorMath() {
    }

    public static double[] toXyz(int[] rgb, byte[] rowX, byte[] rowY, byte[] rowZ) {
        return new double[]{dot(rowX, rgb), dot(rowY, rgb), dot(rowZ, rgb)};
    }

    // Multiplies one calibration row with the raw counts.
    private static double dot(byte[] row, int[] rgb) {
        // Each row needs at least 12 bytes, three floats, and rgb at least three counts; a shorter
        // row throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(row).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0.0;
        for (int i = 0; i < 3; i++) {
            sum += buffer.getFloat() * rgb[i];
        }
        return sum;
    }

    public static double[] applySensorTable(double[] xyz, double[] table) {
        // Example: the equal-energy white (1, 1, 1) becomes the table itself, e.g. (0.96422, 1.0,
        // 0.82521) for D50/2.
        return new double[]{xyz[0] * table[0], xyz[1] * table[1], xyz[2] * table[2]};
    }

    public static double[] toLab(double[] xyz, double[] table) {
        // Table entries must be non-zero. XYZ equal to the table gives f = 1 on all three axes, so
        // Lab (100, 0, 0).
        double fx = labF(xyz[0] / table[0]);
        double fy = labF(xyz[1] / table[1]);
        double fz = labF(xyz[2] / table[2]);
        return new double[]{116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz)};
    }

    private static double labF(double t) {
        return t > EPSILON ? Math.cbrt(t) : t / (3.0 * Math.pow(6.0 / 29.0, 2)) + 4.0 / 29.0;
    }

    public static double distance(double[] lab1, double[] lab2) {
        double dL = lab1[0] - lab2[0];
        double da = lab1[1] - lab2[1];
        double db = lab1[2] - lab2[2];
        // Example: (50, 0, 0) against (53, 4, 0) gives sqrt(9 + 16) = 5.
        return Math.sqrt(dL * dL + da * da + db * db);
    }
}
