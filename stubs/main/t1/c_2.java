// Stand-in for the sensor library's analytics entry point (the analytics client that hands out
// trackers), which is not served here: only k(Context), the per-application instance, and
// m(int), which gives a tracker (i_2) for a tracker config resource id. Called by
// com.zenvetra.dalsatra_lib.SensorConnection.connect.
package t1;

import android.content.Context;

public final class c_2 {

    private static c_2 instance;

    private final Context appContext;

    private c_2(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The one instance for the application the context belongs to (a different application gets
     * a new one).
     */
    public static synchronized c_2 k(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new c_2(app);
        }
        return instance;
    }

    /**
     * A new tracker for the given tracker config resource id. The resource itself is not read:
     * the id is only reported with each hit.
     */
    public i_2 m(int configResId) {
        return new i_2(configResId);
    }
}
