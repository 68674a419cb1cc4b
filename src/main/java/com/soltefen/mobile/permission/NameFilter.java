/*
 * Declares a single check that reports whether a given name's permission is granted.
 */
package com.soltefen.mobile.permission;

public interface NameFilter {
    boolean isPermissionGranted(String name);
}
