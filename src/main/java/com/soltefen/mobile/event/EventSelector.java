/*
 * Contract for a source that reports readiness and hands out the next event batch.
 */
package com.soltefen.mobile.event;

import android.util.Pair;

import com.soltefen.mobile.settings.QueryRule;

import java.util.List;

public interface EventSelector extends QueryRule {

    boolean isReady();

    Pair<String, List<Integer>> nextEventsBulk() throws IllegalStateException;
}
