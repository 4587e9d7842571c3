// Stands in for the vendor framework class com.samsung.android.feature.SemFloatingFeature (absent from Android).
package com.samsung.android.feature;

import java.util.concurrent.ConcurrentHashMap;

public class SemFloatingFeature {
    private static final SemFloatingFeature instance = new SemFloatingFeature();
    private static final ConcurrentHashMap<String, Integer> intValues = new ConcurrentHashMap<>();

    private SemFloatingFeature() {
    }

    /**
     * Host side: sets an int feature; null removes it, and an unset feature reads as 0.
     */
    public static void setInt(String key, Integer value) {
        if (value == null) {
            intValues.remove(key);
        } else {
            intValues.put(key, value);
        }
    }

    public static void clear() {
        intValues.clear();
    }

    public static SemFloatingFeature getInstance() {
        return instance;
    }

    /**
     * Only int features exist here; the real class also has getBoolean and getString.
     */
    public int getInt(String key) {
        Integer value = intValues.get(key);
        return value != null ? value : 0;
    }
}
