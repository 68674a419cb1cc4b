package com.soltefen.mobile.event2;

/**
 * This design is to allow agnostic counting of items of different size for grouping of items in a list
 * to reach a target size.
 */
public interface Measurable {

    /**
     * Size used when summing items against a counter's threshold.
     */
    int size();
}
