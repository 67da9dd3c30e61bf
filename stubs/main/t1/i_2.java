// Stand-in for the sensor library's analytics tracker, which is not served here: only o(String),
// which sets the app/library version sent with each hit, and k(Map), which sends a hit built by
// d_2. Instead of being sent, each hit is written to android.util.Log (tag "AnalyticsTracker",
// INFO) as one line: "config=0x<id hex> version=<version> {<field>=<value>, ...}", fields sorted.
// Made by t1.c_2.m; called by com.zenvetra.dalsatra_lib.SensorConnection and SensorUtils.
package t1;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class i_2 {

    static final String TAG = "AnalyticsTracker";

    private final int configResId;

    private volatile String version;

    i_2(int configResId) {
        this.configResId = configResId;
    }

    /** Sets the app/library version reported with every later hit. */
    public void o(String version) {
        this.version = version;
    }

    /** Sends one hit (the map from d_2.a()). Safe from any thread. */
    public void k(Map<String, String> hit) {
        Log.i(TAG, "config=0x" + Integer.toHexString(configResId)
                + " version=" + version + " " + new TreeMap<>(hit));
    }
}
