package com.soltefen.mobile.util;

/**
 * A reference to a view that a traversal filter holds.
 */
public interface ViewReference<T> {
}
