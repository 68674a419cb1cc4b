/*
 * Declares an empty marker interface with no methods.
 */
package com.soltefen.mobile.crypto;

public interface EncryptionMarker {
}
