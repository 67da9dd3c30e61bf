// Stand-in for the sensor library's analytics hit builder, which is not served here: d, c, e and
// f set the hit's category, action, label and value, and a() returns the fields as a
// Map<String, String> (keys "category", "action", "label", "value") for i_2.k. Called by
// com.zenvetra.dalsatra_lib.SensorUtils.
package t1;

import java.util.HashMap;
import java.util.Map;

public final class d_2 {

    private final Map<String, String> fields = new HashMap<>();

    public d_2() {
    }

    /** Sets the category. */
    public d_2 d(String category) {
        fields.put("category", category);
        return this;
    }

    /** Sets the action. */
    public d_2 c(String action) {
        fields.put("action", action);
        return this;
    }

    /** Sets the label. */
    public d_2 e(String label) {
        fields.put("label", label);
        return this;
    }

    /** Sets the value. */
    public d_2 f(long value) {
        fields.put("value", Long.toString(value));
        return this;
    }

    /** The fields set so far, as a new map. */
    public Map<String, String> a() {
        return new HashMap<>(fields);
    }
}
