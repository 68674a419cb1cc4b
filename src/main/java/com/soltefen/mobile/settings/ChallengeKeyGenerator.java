/*
 * Supplies the challenge key from the configuration. When no "challengeKey" is stored, it derives
 * one by encrypting "GB-AUTH-" followed by the session's app id, using an encryptor built from the
 * configured "key". It returns null when neither a stored key nor both the customer key and a
 * session state are available.
 */
package com.soltefen.mobile.settings;

import android.content.Context;

import com.soltefen.mobile.agent.SessionState;
import com.soltefen.mobile.crypto.CipherEncryptor;
import com.soltefen.mobile.crypto.CryptoRegistry;
import com.soltefen.mobile.crypto.Encryptor;

/**
 * Returns the challenge key, generating it from the configured key when it is not set.
 *
 */
public final class ChallengeKeyGenerator implements ChallengeSource {

    public final Configuration mConfig;
    public final Context mContext;
    public final SessionState mKeyProvider;

    public ChallengeKeyGenerator(Configuration config, Context context, SessionState keyProvider) {
        this.mConfig = config;
        this.mContext = context;
        this.mKeyProvider = keyProvider;
    }

    @Override
    public final String getChallengeKey() {
        String challengeKey = (String) mConfig.get("challengeKey");
        String customerKey;

        if (challengeKey != null) {
            return challengeKey;
        }

        // Both the configured "key" and a non-null session state are needed to derive a key; if
        // either is missing, the method falls through to null.
        if ((customerKey = (String) mConfig.get("key")) != null && mKeyProvider != null) {
            // The registry builds an encryptor of kind 4 from the context and customer key, and
            // the next line casts it to CipherEncryptor, so any other type would throw
            // ClassCastException here.
            Encryptor encryptor = CryptoRegistry.INSTANCE.createEncryptor(4, mContext, customerKey);
            challengeKey = ((CipherEncryptor) encryptor).encrypt("GB-AUTH-" + mKeyProvider.getAppId());
            mConfig.put(challengeKey, "challengeKey");
            return challengeKey;
        }

        return null;
    }
}
