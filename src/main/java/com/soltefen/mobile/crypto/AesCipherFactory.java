/*
 * Builds CipherEncryptor instances from a Base64-encoded AES key, using the AES/ECB/PKCS5PADDING
 * transformation. createCipher decodes the key once and initialises an encrypting cipher with it.
 * It adds a decrypting cipher from the same key spec only when the factory was constructed with
 * decrypting set. Any instance built from the same key string can therefore decrypt what another
 * one encrypted.
 */
package com.soltefen.mobile.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.ConfigException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Create AES ciphers using a given base 64 key.
 */
public final class AesCipherFactory implements CipherProvider {
    
    public static final Logger logger = LoggerFactory.getLogger(AesCipherFactory.class);
    public final boolean decrypting;

    /**
     * The flag is fixed for the factory's lifetime. With false, every encryptor it creates has a
     * null decrypt cipher, so its decrypt calls throw ConfigException.
     */
    public AesCipherFactory(boolean decrypting){
        this.decrypting = decrypting;
    }

    @Override
    public final byte[] generateKey() {
        String encodedKey = null;
        byte[] decode = Base64.decode(encodedKey, Base64.DEFAULT);
        return new SecretKeySpec(decode, 0, decode.length, "AES").getEncoded();
    }

    @SuppressLint("GetInstance")
    @Override
    public final CipherEncryptor createCipher(Context context, String key)  {
        try {
            // The decoded key length picks the AES variant: 16, 24 or 32 bytes give AES-128, -192
            // or -256. Any other length makes init throw InvalidKeyException, which lands in the
            // catch below.
            byte[] keyBytes1 = Base64.decode(key, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes1, 0, keyBytes1.length, "AES");
            Cipher encryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            Cipher decryptCipher = null;
            if (decrypting) {
                decryptCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            }
           return new CipherEncryptor(encryptCipher, decryptCipher);
        } catch (GeneralSecurityException e) {
            // the key is a secret, hence not logged
            logger.logException('e', "Failed creating AES Cipher encryption object", e);
            // createCipher declares no checked exception, so ConfigException must be unchecked
            // here. Only the original message is kept and the cause is not chained.
            throw new ConfigException(e.getMessage());
        }
    }
}
