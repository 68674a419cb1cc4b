/*
 * Contract that CryptoRegistry casts its entries to: generate raw key bytes, or build a
 * CipherEncryptor from a context and a key string.
 */
package com.soltefen.mobile.crypto;

import android.content.Context;

public interface CipherProvider {
    byte[] generateKey();
    CipherEncryptor createCipher(Context context, String password);
}
