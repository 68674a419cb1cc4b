package androidx.concurrent.futures;

import java.util.HashMap;
import java.util.Map;

/**
 * The Soltefen SDK's own map helpers, which the app's shrinker had merged into this foreign class
 * name; written here from the SDK's callers (not AndroidX code).
 */
public final class a {

    private a() {
    }

    /** puts two entries into the map */
    public static void o(int firstKey, Map map, String firstValue, int secondKey, String secondValue) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    /** a map with one entry */
    public static HashMap l(String key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }
}
