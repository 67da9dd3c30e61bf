// Stand-in for the Firebase Analytics client, which is not served here: only getInstance and
// logEvent, which app.core.AnalyticsEvents, MainActivity and the fragments call. Instead of
// sending events, each one is written to android.util.Log (tag "FirebaseAnalytics", INFO) as one
// line: the event name, then the parameters as {key=value, ...} with the keys sorted.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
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
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.appContext != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    /**
     * Logs one event, for example {@code ui_action {action_name=FAQ}}. A null bundle logs no
     * parameters; a null or empty name is dropped with a warning, as an analytics call must not
     * break the app. Safe to call from any thread.
     */
    public void logEvent(String name, Bundle params) {
        if (name == null || name.isEmpty()) {
            Log.w(TAG, "Event dropped: the name is empty");
            return;
        }
        Log.i(TAG, name + " " + describe(params));
    }

    @SuppressWarnings("deprecation") // Bundle.get(String): the stand-in prints every value type.
    private static String describe(Bundle params) {
        Map<String, String> sorted = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                sorted.put(key, valueText(params.get(key)));
            }
        }
        return sorted.toString();
    }

    private static String valueText(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            // Primitive arrays: wrap so deepToString prints the elements.
            return Arrays.deepToString(new Object[] {value}).replaceFirst("^\\[(.*)]$", "$1");
        }
        return String.valueOf(value);
    }
}
