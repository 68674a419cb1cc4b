package com.soltefen.mobile.D;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to locate a key that is either the actual key of instance or a superclass of the given key.
 * @param <V>
 */
public final class ClassKeyedMap<V> extends HashMap<Class<?>, V> {

    /**
     * Also true when any stored key is a superclass or interface of the requested class.
     */
    @Override
    public final boolean containsKey(final Object key) {
        if (super.containsKey(key)) {
            return true;
        }
        if (key instanceof Class<?>) {
            Class<?> requestedClass = (Class<?>)key;
            return isAssignableKey(requestedClass);
        }
        return false;
    }

    /**
     * Linear scan over all keys, so the cost grows with map size.
     */
    private boolean isAssignableKey(Class<?> requestedClass) {
        Set<Class<?>> classes = keySet();
        for (Class<?> c : classes) {
            if (c.isAssignableFrom(requestedClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null value stored under an exact key is indistinguishable from a miss here, so it falls
     * through to the superclass search.
     */
    @Override
    public final V get(final Object key) {
        // Use exact lookup first, as this is the most likely case
        V value = super.get(key);
        if (value != null) {
            return value;
        }
        if (key instanceof Class) {
            return getAssignableByClassKey((Class<?>) key);
        }
        return null;
    }

    /**
     * @param requestedClass the key.
     * we will set the assignable key to be the closest class that 'key' extends,
     * in order to support matching by assignable parent and fall to properly
     * match by closest super class. Since if both say FrameLayout, Layout and view will
     * match let's make the closest (FrameLayout) to be the actual one
     * @return the mapped value or null
     */
    private V getAssignableByClassKey(Class<?> requestedClass) {
        Class<?> assignableClass = null;
        V assignValue = null;
        Set<Map.Entry<Class<?>, V>> entrySet = entrySet();
        Iterator<Map.Entry<Class<?>, V>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Class<?>, V> next = iterator.next();
            // Among matching keys, the one that is a subtype of the current best wins. Unrelated
            // matches, such as two interfaces, keep whichever came first in hash iteration order,
            // which is unspecified.
            if (next.getKey().isAssignableFrom(requestedClass)) {
                /**
                 * assignableClass has not been set before, set it as the closest class
                 */
                if(assignableClass == null) {
                    assignableClass = next.getKey();
                    assignValue = next.getValue();
                } else {
                    /**
                     * assignableClass has been assigned already, check if the closest
                     * parent of the key is this next entry's key
                     */
                    if(assignableClass.isAssignableFrom(next.getKey())) {
                        /**
                         * the new assignableClass is closer to the key, assign it as closest
                         */
                        assignableClass = next.getKey();
                        assignValue = next.getValue();
                    }
                }
            }
        }
        return assignValue;
    }
}
