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
     * Reverse the encryption process.
     * @param payload the encrypted payload
     * @return The decrypted bytes
     */
    byte[] decryptBytes(byte[] payload) throws ConfigException;
}
