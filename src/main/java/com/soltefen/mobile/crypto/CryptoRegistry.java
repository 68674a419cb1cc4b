/*
 * Maps integer algorithm codes to cipher providers and to descriptive text. INSTANCE holds one
 * shared registry, built at class load. generateDefaultKey always asks code 2 for key bytes.
 * createEncryptor looks a code up and hands the context and key string to that provider's
 * createCipher.
 */
package com.soltefen.mobile.crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;

public final class CryptoRegistry {

    public static final CryptoRegistry INSTANCE = new CryptoRegistry();
    /**
     * Descriptive text per algorithm code, using the same codes as providers.
     */
    public static final HashMap DESCRIPTIONS;
    
    static
    {
        DESCRIPTIONS = new HashMap();
        androidx.concurrent.futures.a.o(1, DESCRIPTIONS, "Symmetric AES Algorithm Generator from provided key", 5, "Symmetric AES Algorithm Generator from provided key, support decryption");
        androidx.concurrent.futures.a.o(2, DESCRIPTIONS, "Symmetric AES key Generator", 3, "Symmetric RSA Algorithm Generator from public key");
        DESCRIPTIONS.put(4, "Symmetric RSA Algorithm Generator from private key");
    }   
    
    public final HashMap providers;
    public final HashMap cache;
    
    @SuppressLint("UseSparseArrays")
    public CryptoRegistry()
    {
        // Codes 3 and 4 are RSA with a public and a private key respectively. Codes 1 and 5 are
        // the same AES factory class with different flags, and code 2 is the random AES key
        // generator.
        providers = new HashMap();
        providers.put(1, new AesCipherFactory(false));
        providers.put(5, new AesCipherFactory(true));
        providers.put(2, new AesKeyProvider());
        providers.put(3, new RsaCipherProvider(true));
        providers.put(4, new RsaCipherProvider(false));
        cache = new HashMap();
        
    }

    
    public static byte[] generateDefaultKey()
    {
         // Code 2 is registered in the constructor; if that entry is absent, the null check throws
         // IllegalArgumentException with the code in the message.
         CipherProvider provider = (CipherProvider) INSTANCE.providers.get(2);
        if (provider == null) 
        {
            String message = String.format("Algorithm code %d is not supported", new Object[] {
                Integer.valueOf(2)
            });
            throw new IllegalArgumentException(message);
        } else
        {
            return (byte[])provider.generateKey();
        }
    }

    public final Encryptor createEncryptor(int mode, Context context, String config)
    {
       // Unlike generateDefaultKey, there is no lookup check here: an unknown mode makes get
       // return null and the call throws NullPointerException. The public-key RSA entry yields an
       // encryptor whose decrypt side is null.
       return ((CipherProvider) providers.get(mode)).createCipher(context, config);
    }   
}
