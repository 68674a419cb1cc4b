/*
 * Receives payload chunks, each with uncompressed length and last flag, plus a status code.
 */
package com.soltefen.mobile.capture2;

import java.io.IOException;

public interface PayloadSink {
    void writeChunk(byte[] data, long uncompressedLen, boolean isLast) throws IOException;
    void writeStatus(int responseCode) throws IOException;
}
