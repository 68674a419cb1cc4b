/*
 * Settable holder for one long timestamp, zero until assigned.
 */
package com.soltefen.mobile.util;

public final class Timestamped {

    public long timestamp;

}
