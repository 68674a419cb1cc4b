package com.soltefen.mobile.event2;

import java.util.List;

/**
 * Counts how many leading elements of a list to take.
 */
public interface ElementCounter<S> {
    /**
     * @param data maybe null
     * @return 0 if data was null or empty
     */
    int countItemsUpTo(List<S> data);
}
