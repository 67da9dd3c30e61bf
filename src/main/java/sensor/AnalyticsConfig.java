package sensor;

import com.dalsatra.salmofan.R;

/**
 * Configuration of the sensor library's analytics tracker.
 */
public final class AnalyticsConfig {
    // The tracker's configuration resource, handed to the tracker when a connection starts.
    public static final int trackerConfig = R.xml.sensor_tracker;

    /**
     * Holds only the constant; no instances.
     */
    private AnalyticsConfig() {
    }
}
