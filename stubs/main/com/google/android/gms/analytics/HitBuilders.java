// Stand-in for the sensor library's analytics hit builders, which are not served here: only
// EventBuilder, whose setCategory, setAction, setLabel and setValue set the hit's fields, and
// build() returns them as a Map<String, String> (keys "category", "action", "label", "value") for
// Tracker.send. Called by com.zenvetra.dalsatra_lib.SensorUtils.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static final class EventBuilder {

        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder() {
        }

        /** Sets the category. */
        public EventBuilder setCategory(String category) {
            // The library keys these "&ec", "&ea" and so on; this stub uses plain names.
            fields.put("category", category);
            return this;
        }

        /** Sets the action. */
        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        /** Sets the label. */
        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        /** Sets the value. */
        public EventBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }

        /** The fields set so far, as a new map. */
        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
