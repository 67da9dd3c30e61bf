// Stand-in for the Firebase Analytics client, which is not served here: only getInstance and
// logEvent, which app.core.AnalyticsEvents, MainActivity and the fragments call. Instead of
// sending events, each one is written to android.util.Log (tag "FirebaseAnalytics", INFO) as one
// line: the event name, then the parameters as {key=value, ...} with the keys sorted.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private final Context appContext;

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the one instance for the application that the context belongs to; a different
     * application (for example a new one in the next test) gets a new instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    /**
     * Logs one event, for example {@code ui_action {action_name=FAQ}}. Safe to call from any
     * thread.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + describe(params));
    }

    @SuppressWarnings("deprecation") // Bundle.get(String): the stand-in prints every value type.
    private static String describe(Bundle params) {
        Map<String, String> sorted = new TreeMap<>();
        // A null Bundle throws here, unlike Firebase, which accepts null parameters.
        for (String key : params.keySet()) {
            sorted.put(key, String.valueOf(params.get(key)));
        }
        return sorted.toString();
    }
}
