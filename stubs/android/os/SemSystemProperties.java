// Stands in for the vendor framework class android.os.SemSystemProperties (absent from Android).
package android.os;

import java.util.concurrent.ConcurrentHashMap;

public class SemSystemProperties {
    private static final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    /**
     * Host side: a value set here wins over the framework's property; null removes it again.
     */
    public static void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static void clear() {
        values.clear();
    }

    public static String get(String key) {
        String value = values.get(key);
        return value != null ? value : SystemProperties.get(key);
    }

    /**
     * def when the property is unset or empty, as the framework answers.
     */
    public static String get(String key, String def) {
        String value = values.get(key);
        if (value == null) {
            value = SystemProperties.get(key);
        }
        return value == null || value.isEmpty() ? def : value;
    }
}
