/*
 * Generic lookup by collector id, returning a value of the type the caller expects.
 */
package com.soltefen.mobile.permission;

public interface ValueResolver {
    <T> T resolve(int collectorId);
}
