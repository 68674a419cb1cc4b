/*
 * Combines child filters into one result by evaluating them in order against the same AppInfo and
 * set, stopping early according to the logical operator. The latest child result is kept in the
 * matched field, which persists between calls.
 */
package com.soltefen.mobile.settings;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

public final class NestedQuery
implements Filter {
    public static final Logger logger = LoggerFactory.getLogger(NestedQuery.class);
    public final LogicalOperator operator;
    public final Collection<Filter> operands;
    public boolean matched = false;

    public NestedQuery(LogicalOperator logicalOperator, Collection<Filter> collection) {
        if (logicalOperator == null || collection == null) {
            throw new NullPointerException("filterOperand and queryOperands can't be null");
        }
        this.operator = logicalOperator;
        this.operands = collection;
    }

    /**
     * Without an early return the last child's result decides: for the first operator that means
     * every child matched, for the second that none did. With no children the loop is skipped and
     * matched from the previous call, false at first, is returned.
     */
    @Override
    public final boolean matches(AppInfo appInfo, HashSet hashSet) {
        for (Filter filter : this.operands) {
            this.matched = filter.matches(appInfo, hashSet);
            logger.log('d', "Executed query %s. result %b, number of operans=%d, filterOperand=%s",
                    filter, this.matched, this.operands.size(), this.operator);
            // first constant short-circuits on a miss, second on a hit
            switch (this.operator.ordinal()) {
                case 0:
                    if (!this.matched) {
                        return false;
                    }
                    break;
                case 1:
                    if (this.matched) {
                        return true;
                    }
                    break;
                default:
                    // Any other operator fails only after the first child has already been
                    // evaluated.
                    throw new UnsupportedOperationException("Operation " + this.operator + " not supported");
            }
        }
        logger.log('d', "return %b", this.matched);
        return this.matched;
    }

    @Override
    public final String toString() {
        return String.format(Locale.getDefault(), "Nested query with %d operands", Integer.valueOf(this.operands.size()));
    }
}
