package com.soltefen.mobile.crypto;

import com.soltefen.mobile.scheduling.ConfigException;

/**
 * Wrapper for encryption operations
 *
 */

public interface Encryptor {

    /**
     * Encrypt the message provided,
     * @param message the message to encrypt
     * @return bytes which hold the encrypted message
     */
    byte[] encryptText(String message) throws ConfigException;

    /**
     * Encrypt the payload.
     * @param payload the plain payload
     * @return The encrypted bytes
     */
    byte[] encryptBytes(byte[] payload) throws ConfigException;
}
