/*
 * Settable holder for the elapsed time and byte size of one send.
 */
package com.soltefen.mobile.dispatch;

public final class SendTimings {

    public long elapsedMillis;
    public long sizeBytes;

}
