/*
 * Callbacks that receive key spans, array element types and member value spans from the scanner.
 */
package com.soltefen.mobile.C;

public interface JsonHandler {
    void onKey(int start, int len);
    void onArrayValue(JsonType type);
    void onValue(JsonType type, byte[] jsonString, int keyStart, int keyLen, int valueStart, int valueLen);
}
