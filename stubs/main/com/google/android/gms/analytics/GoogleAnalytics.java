// Stand-in for the sensor library's analytics entry point (the analytics client that hands out
// trackers), which is not served here: only getInstance(Context), the per-application instance,
// and newTracker(int), which gives a Tracker for a tracker config resource id. Called by
// com.zenvetra.dalsatra_lib.SensorConnection.connect.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context appContext;

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The one instance for the application the context belongs to (a different application gets
     * a new one).
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /**
     * A new tracker for the given tracker config resource id. The resource itself is not read:
     * the id is only reported with each hit.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
