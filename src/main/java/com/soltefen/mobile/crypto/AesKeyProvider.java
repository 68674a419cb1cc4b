/*
 * Produces fresh random AES keys: each createSecretKey call fills 16 bytes (a 128-bit key) from a
 * new SecureRandom and wraps them as an AES SecretKeySpec.
 */
package com.soltefen.mobile.crypto;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

public final class AesKeyProvider extends RolledKeyCipherFactory {

    public AesKeyProvider() {
    }

    @Override
    public final SecretKeySpec createSecretKey() {
        SecureRandom rand = new SecureRandom();
        byte blob[] = new byte[16];
        rand.nextBytes(blob);
        return new SecretKeySpec(blob, "AES");
    }
}
