package sensor;

import com.dalsatra.salmofan.R;

/**
 * Ids of the sensor library's string resources.
 */
public final class StringResources {
    // The app UUID that keys the approval cache and the approval query.
    public static final int appUuid = R.string.sensor_app_uuid;

    // Scan progress messages.
    public static final int ambientStart = R.string.sensor_ambient_start;
    /**
     * These are R ids, which can change between builds; keep the ids, not stored copies of their
     * numbers.
     */
    public static final int ambientDone = R.string.sensor_ambient_done;
    public static final int colorStart = R.string.sensor_color_start;

    private StringResources() {
    }
}
