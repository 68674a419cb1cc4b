package com.soltefen.mobile.crypto;

/**
 * this class represents a direct way to connect
 * the db sync component with the event queue
 */
public interface RecordSink<DBRECORD> {
}
