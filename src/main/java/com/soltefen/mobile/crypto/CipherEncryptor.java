/*
 * Wraps a pair of already-initialised Cipher objects and builds string and Base64 helpers on top
 * of their byte-level doFinal. Encryption goes from bytes through encryptBytes, then optionally to
 * Base64 text. Decryption goes from Base64 text through b64decode and decryptBytes to a String.
 * Cipher and Base64 failures are rethrown as ConfigException carrying only their message. Null
 * input to encryptText, encryptToBase64, encryptBytes or decrypt returns null.
 */
package com.soltefen.mobile.crypto;

import android.util.Base64;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.ConfigException;

import java.nio.charset.Charset;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Encrypts / decrypts bytes and strings.
 * The entity has instances of Encrypt/Decrypt {@link Cipher}s that would b used to encrypt/decrypt values i.e. sequences of bytes.
 * {@code encryptText(String) / encryptBytes(byte[])} -  encrypts the given string / bytes and returns the encrypted bytes.
 * {@code encrypt(String) / encryptToBase64(byte[])} -  encrypts the given string / bytes and returns the base 64 encoding of the encrypted bytes.
 * {@code decrypt(String)} - decrypts the given base 64 string.
 *
 */
public final class CipherEncryptor implements Encryptor{
    public static final Logger logger = LoggerFactory.getLogger(CipherEncryptor.class);

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final Cipher encryptCipher;
    public final Cipher decryptCipher;

    /**
     * Either cipher may be null on its own. A null decrypt cipher makes every decrypt path throw
     * ConfigException.
     */
    public CipherEncryptor(Cipher encrypt, Cipher decrypt){
        // Make sure at least one side exists.
        if(encrypt==null && decrypt==null){
            throw new NullPointerException("Cipher encryption expected at least an encryption cipher");
        }
        this.encryptCipher = encrypt;
        this.decryptCipher = decrypt;
    }

    /**
     * The cipher check comes before the null check. Without a decrypt cipher, even decrypt(null)
     * throws instead of returning null.
     */
    public final String decrypt(String data) throws ConfigException {
        if (decryptCipher == null) {
            throw new ConfigException("Can't decrypt, missing private key");
        }
        if (data == null) {
            return null;
        }
        return decryptString(data);
    }

    /**
     * The text must be non-null, because getBytes is called on it directly. Example: "hello" is 5
     * UTF-8 bytes, PKCS5 pads them to one 16-byte block, and Base64 turns that block into 24
     * characters. That 24 is the length logged below.
     */
    public final String encrypt(String text) throws ConfigException {
        String encryptedB64 = null;
        byte[] raw = text.getBytes(UTF8);
        byte[] encryptedRaw = encryptBytes(raw);
        try{
            // NO_WRAP keeps the output on one line with no newline characters, so the result can
            // be stored or sent as a single token.
            encryptedB64 = Base64.encodeToString(encryptedRaw, Base64.NO_WRAP);
        }catch (RuntimeException bad64){
            throw new ConfigException(bad64.getMessage());
        }
        logger.log('d', "data encrypted and encoded to base 64. successfully new block : %d", encryptedB64.length());
        return encryptedB64;
    }

    @Override
    public final byte[] encryptText(String text) throws ConfigException {
        // Unlike encrypt, this returns raw cipher bytes with no Base64 step, and a null text gives
        // null.
        if (text == null)
            return null;
        byte[] raw = text.getBytes();
        return encryptBytes(raw);
    }

    /**
     * Does the same as encrypt, but starts from bytes and returns null for a null array instead of
     * failing.
     */
    public final String encryptToBase64(byte[] raw) throws ConfigException {
        if(raw == null){
            return null;
        }
        byte[] encryptedRaw = encryptBytes(raw);
        String encryptedB64 = null;
        try {
            encryptedB64 = Base64.encodeToString(encryptedRaw, Base64.NO_WRAP);
        }catch (RuntimeException bad64){
            throw new ConfigException(bad64.getMessage());
        }
        logger.log('d', "data encrypted and encoded to base 64. successfully new block : %d", encryptedB64.length());
        return encryptedB64;
    }

    /**
     * Private step behind decryptString. A null input passes through as null, so only real data
     * reaches the cipher.
     */
    private byte[] decryptBytes(byte[] encryptedRaw) throws ConfigException {
        if (decryptCipher == null) {
            throw new ConfigException("Can't decrypt, missing private key");
        }
        byte[] raw = null;
        if(encryptedRaw!=null){
            logger.log('d', "About to decrypt %d bytes", encryptedRaw.length);
            try {
                // doFinal resets the cipher to its initialised state, so the same Cipher object
                // can decrypt many messages in turn. BadPaddingException here usually means the
                // key differs from the one used to encrypt, or the data is damaged.
                raw = decryptCipher.doFinal(encryptedRaw);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                logger.log('e', "failed decrypting %d bytes", encryptedRaw.length);
                throw new ConfigException(e.getMessage());
            }
        }
        return raw;
    }

    @Override
    public final byte[] encryptBytes(byte[] raw) throws ConfigException {
        byte[] encryptedRaw = null;
        if(raw!=null){
            try {
                logger.log('d', "About to encrypt %d bytes", raw.length);
                // PKCS5 always adds padding, so the output is the input rounded up to the next
                // multiple of 16. Example: 16 input bytes become 32, and 20 become 32.
                encryptedRaw = encryptCipher.doFinal(raw);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                logger.log('e', "failed encrypting %d bytes", raw.length);
                throw new ConfigException(e.getMessage());
            }
        }
        return encryptedRaw;
    }

    private byte[] b64decode(String txt) throws ConfigException {
        byte[] raw = null;
        if(txt!=null){
            try{
                // Android's Base64.decode signals malformed input with IllegalArgumentException,
                // which the RuntimeException catch turns into ConfigException.
                raw = Base64.decode(txt, Base64.NO_WRAP);
            }catch (RuntimeException bad64){
                throw new ConfigException(bad64.getMessage());
            }
        }
        return raw;
    }

    private String decryptString(String txt) throws ConfigException {
        byte[] raw = b64decode(txt);
        byte[] clearText = decryptBytes(raw);
        String decrypted=null;
        // Decryption failures throw instead of returning null, so only a null input string reaches
        // the else branch.
        if(clearText!=null) {
            decrypted = new String(clearText);
            logger.log('d', "Data decrypted. successfully data size %d", decrypted.length());
        }else{
            logger.log('d', "Failed decrypting data");
        }
        return decrypted;
    }
}
