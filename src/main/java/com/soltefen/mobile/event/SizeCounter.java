/*
 * Counts a list by its number of elements, so each item weighs exactly one.
 */
package com.soltefen.mobile.event;

import com.soltefen.mobile.event2.ElementCounter;

import java.util.List;

public final class SizeCounter implements ElementCounter {

    @Override
    public final int countItemsUpTo(List items) {
        return items.size();
    }
}
