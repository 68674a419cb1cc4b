package com.soltefen.mobile.crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A provider of AES ciphers whose key is created by the implementation instead of being passed in.
 */
public abstract class RolledKeyCipherFactory implements CipherProvider {

    public static final Logger logger = LoggerFactory.getLogger(RolledKeyCipherFactory.class);

    /**
     * Generate a random key that can be used to create a secret key for an AES encryption object.
     */
    @Override
    public final byte[] generateKey() {
        // Returns fresh random bytes on every call. createCipher does not use them; it takes its
        // key from createSecretKey.
        SecureRandom entropySource = new SecureRandom();
        byte[] random = new byte[16]; // 16 byte = 128 bit
        entropySource.nextBytes(random);
        return new SecretKeySpec(random, "AES").getEncoded();
    }

    /**
     * Create an AES cipher.
     *
     * @param key Not used as keys are rolled.
     */
    @SuppressLint("GetInstance")
    @Override
    public final CipherEncryptor createCipher(Context context,String key)  {
        // Notice that AES key should be treated as a secret, hence not logged.
        Cipher encryptCipher = null;
        Cipher decryptCipher = null;
        SecretKeySpec secretKeySpec = createSecretKey();

        try {
            encryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Both directions are always built here from the same key, unlike AesCipherFactory.
            decryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        } catch (GeneralSecurityException e) {
            // only logging the error
            logger.logException('e', "Failed creating AES Cipher encryption object using rolled key", e);
        }
        // If init failed, one or both ciphers are null here. With both null, the CipherEncryptor
        // constructor throws NullPointerException.
        return new CipherEncryptor(encryptCipher, decryptCipher);
    }

    /**
     * Allow implementations to determine how they create keys.
     * @return The {@link SecretKeySpec} (Javax crypto AES ONLY !!!)
     */
    public abstract SecretKeySpec createSecretKey();

}
