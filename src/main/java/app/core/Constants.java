package app.core;

import android.net.Uri;

public final class Constants {
    /**
     * Content URI for the scan list; the Lab arrays below are fixed references used by
     * isValidated.
     */
    public static final Uri SCAN_LIST_URI = Uri.parse("content://com.dalsatra.salmofan/scan_list");
    // Reference Lab value of the validation tile for the Pro model
    public static final double[] REFERENCE_LAB_PRO = {93.1544099966726, -1.62549573650794, -4.72515236209712};

    // Reference Lab value of the validation tile for the Pro 2 model
    public static final double[] REFERENCE_LAB_PRO2 = {93.2346489026887, -0.450454757315644, -3.11611281438888};
}
