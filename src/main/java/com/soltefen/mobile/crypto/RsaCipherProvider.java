/*
 * Builds RSA encryptors from Base64 key strings. loadKey decodes the text into an X.509 public or
 * PKCS#8 private key, depending on isPublic. createRsaCipher initializes an RSA/ECB cipher for the
 * configured padding. createCipher combines the two: a public key gets an encrypting cipher only,
 * while a private key gets both encrypting and decrypting ciphers. Failures are logged and
 * surfaced as ConfigException.
 */
package com.soltefen.mobile.crypto;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.ConfigException;

public final class RsaCipherProvider implements CipherProvider {
    public static final Logger logger = LoggerFactory.getLogger(RsaCipherProvider.class);
    /**
     * Uses a SHA-1 digest and MGF1 with SHA-1, with the default empty label. It applies only when
     * the padding string is exactly "OAEPPadding", which instances of this class never set.
     */
    public static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    public final boolean isPublic;
    public final String padding;

    public RsaCipherProvider(boolean aPublic)
    {
        isPublic = aPublic;
        // Every instance uses PKCS#1 v1.5 padding, giving the transformation
        // "RSA/ECB/PKCS1Padding".
        padding = "PKCS1Padding";
    }
    
    public static Key loadKey(String encodedKey, boolean isPublic) throws NoSuchAlgorithmException, InvalidKeySpecException {
        EncodedKeySpec keySpec;
        // Flag 0 is Base64.DEFAULT; an X.509 spec is used for public keys and a PKCS#8 spec for
        // private keys.
        byte keyBytes[] = Base64.decode(encodedKey, 0);
        if (isPublic)
            keySpec = new X509EncodedKeySpec(keyBytes);
        else
            keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return isPublic ? keyFactory.generatePublic(keySpec) : keyFactory.generatePrivate(keySpec);
    }    
    
    public static Cipher createRsaCipher(int mode, Key key, String padding) {
    try
    {
       Cipher cipher = Cipher.getInstance((new StringBuilder()).append("RSA/ECB/").append(padding).toString());
       // Only OAEPPadding and PKCS1Padding are accepted. Anything else throws ConfigException,
       // which must be unchecked since the method declares no throws clause.
       if ("OAEPPadding".equals(padding))
           cipher.init(mode, key, OAEP_SPEC);
       else
       if ("PKCS1Padding".equals(padding))
           cipher.init(mode, key);
       else
           throw new ConfigException((new StringBuilder()).append("Unknown padding scheme ").append(padding).toString());       
       return cipher;
    }catch(GeneralSecurityException e)
    {
        // Provider and key errors are logged and rethrown as ConfigException carrying the original
        // message.
        Object args[] = {
            e.getMessage()
        };
        logger.log('e', "Failed creating Cipher encryption object %s", args);
        throw new ConfigException(e.getMessage()); 
    }
    }  
   
    
    @Override
    public final byte[] generateKey() {
        byte[] result = null;
        String password = null;
        // password is always null here, so the outcome rests on how loadKey treats a null string.
        // A GeneralSecurityException or NullPointerException is logged and turned into an empty
        // array rather than thrown.
        boolean izPublic = isPublic;
        Key key;
        try
        {
            key = loadKey(password, izPublic);
            result = key.getEncoded();
        }
        catch(GeneralSecurityException | NullPointerException e)
        {          
            Object[] args = new Object[] {
                    izPublic ? "PUBLIC" : "PRIVATE", password
            };
            logger.log('e', "Could not initialize key type %s using key payload %s", args);
            result = new byte[0];
        }
        return (byte[])result;
    }
    
    @Override
    public final CipherEncryptor createCipher(Context context, String newConfig) {
        boolean izPublic = isPublic;
        Throwable errorToLeave;
        try{
            String padding = this.padding;
            Key key = loadKey(newConfig, izPublic);
            // Mode 1 is Cipher.ENCRYPT_MODE and 2 is DECRYPT_MODE. A public key yields only an
            // encrypting cipher with a null decrypter; a private key yields both, built from the
            // same key.
            if(izPublic)
            {
                Cipher encrypter = createRsaCipher(1, key, padding);
                return new CipherEncryptor(encrypter, null);
            }
            else{
                Cipher encrypter = createRsaCipher(1, key, padding);
                Cipher decrypter = createRsaCipher(2, key, padding);
                return new CipherEncryptor(encrypter, decrypter);
            }
        } catch(final NoSuchAlgorithmException | InvalidKeySpecException e)
        {
            // Only key-decoding failures land here. A ConfigException from createRsaCipher
            // propagates unchanged, and the original exception's message survives only in the log.
            errorToLeave = e;
        }
        Object[] errorArgs = new Object[] {
            errorToLeave.getMessage()
        };
        logger.log('e', "Exception %s when trying to generate public RSA key", errorArgs);
        throw new ConfigException("Could not init encryption keys");
    }
}
