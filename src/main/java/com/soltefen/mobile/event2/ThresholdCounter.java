/*
 * Counts how many leading items of a list fit below a size threshold.
 */
package com.soltefen.mobile.event2;

import java.util.Iterator;
import java.util.List;

public final class ThresholdCounter<S extends Measurable> implements ElementCounter<S> {

    public final int threshold;

    public ThresholdCounter(int threshold) {
        this.threshold = threshold;
    }

    public static <S extends Measurable> ThresholdCounter<S> create(int skinType, int mapSize) {
        int reduction = 121072;
        int stitchTreeSizeGoal = mapSize > 25 ? 424288 : 293216;
        // mapSize above 25 selects the larger goal, which caps skinType, and 121072 is the floor:
        // mapSize 30 with skinType 50000 gives max(min(424288, 50000), 121072) = 121072.
        int threshold = Math.max(Math.min(stitchTreeSizeGoal, skinType), reduction);
        return new ThresholdCounter<>(threshold);
    }

    @Override
    public int countItemsUpTo(List<S> preLoadTransferList) {
        if (preLoadTransferList == null || preLoadTransferList.isEmpty()) return 0;
        Iterator<S> iterator = preLoadTransferList.iterator();
        // the first item is always taken, whatever its size
        int currentSize = iterator.next().size();
        int count = 1;
        while (iterator.hasNext()) {
            currentSize += iterator.next().size();
            // The item that makes the running total reach threshold is not counted: threshold 100
            // with sizes 60, 30, 20 gives totals 60, 90, 110 and returns 2.
            if (currentSize >= threshold) return count;
            count++;
        }
        return count;
    }
}
