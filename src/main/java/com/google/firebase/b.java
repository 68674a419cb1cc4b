package com.google.firebase;

import com.soltefen.mobile.utils.ThrowingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Soltefen SDK's own collection helpers, which the app's shrinker had merged into this foreign
 * class name; written here from the SDK's callers (not Firebase code).
 */
public final class b {

    private b() {
    }

    /** null or empty collection */
    public static boolean m(Collection c) {
        return c == null || c.isEmpty();
    }

    /** null or empty map */
    public static boolean i(Map map) {
        return map == null || map.isEmpty();
    }

    /** an empty list, for an empty source */
    public static List g(Collection c) {
        return new ArrayList(0);
    }

    /** a new empty list sized for the source, to be filled by the caller */
    public static List n(Collection c) {
        return new ArrayList(c.size());
    }

    /** the last element, or null */
    public static Object k(Collection c) {
        if (m(c)) {
            return null;
        }
        if (c instanceof List) {
            return ((List) c).get(c.size() - 1);
        }
        Object last = null;
        for (Iterator it = c.iterator(); it.hasNext(); ) {
            last = it.next();
        }
        return last;
    }

    /** null-safe equality of two collections */
    public static boolean l(Collection first, Collection second) {
        return first == null ? second == null : first.equals(second);
    }

    /** a list as text, for logging */
    public static String o(List list) {
        return String.valueOf(list);
    }

    /** each element mapped by the function */
    public static List h(Collection c, ThrowingFunction mapper) {
        List result = new ArrayList(c == null ? 0 : c.size());
        if (c != null) {
            for (Object item : c) {
                try {
                    result.add(mapper.apply(item));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return result;
    }
}
