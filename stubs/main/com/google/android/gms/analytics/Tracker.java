// Stand-in for the sensor library's analytics tracker, which is not served here: only
// setAppVersion(String), which sets the app/library version sent with each hit, and send(Map),
// which sends a hit built by HitBuilders.EventBuilder. Instead of being sent, each hit is written
// to android.util.Log (tag "AnalyticsTracker", INFO) as one line:
// "config=0x<id hex> version=<version> {<field>=<value>, ...}", fields sorted.
// Made by GoogleAnalytics.newTracker; called by com.zenvetra.dalsatra_lib.SensorConnection and
// SensorUtils.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Tracker {

    static final String TAG = "AnalyticsTracker";

    private final int configResId;

    private volatile String version;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    /** Sets the app/library version reported with every later hit. */
    public void setAppVersion(String version) {
        this.version = version;
    }

    /** Sends one hit (the map from HitBuilders.EventBuilder.build()). Safe from any thread. */
    public void send(Map<String, String> hit) {
        Log.i(TAG, "config=0x" + Integer.toHexString(configResId)
                + " version=" + version + " " + new TreeMap<>(hit));
    }
}
