package com.soltefen.mobile.settings;

/**
 * How a nested query joins its operands.
 */
public enum LogicalOperator {
    and, or
}
