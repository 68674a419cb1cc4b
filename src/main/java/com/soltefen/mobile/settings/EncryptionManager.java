package com.soltefen.mobile.settings;

import android.util.Base64;
import android.util.Pair;

import com.soltefen.mobile.AppContext;
import com.soltefen.mobile.crypto.CipherEncryptor;
import com.soltefen.mobile.crypto.CryptoRegistry;
import com.soltefen.mobile.crypto.Encryptor;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Encrypts the reported payloads. When the configuration carries the server's RSA public key
 * ("encryptionPublicKey", Base64 X.509), a random AES key is made; payloads are AES encrypted and
 * the key id sent with them is the AES key RSA encrypted with the server's key (Base64). Without
 * a key, payloads go unencrypted. Masked texts of a group are RSA encrypted with the group's key.
 */
public final class EncryptionManager {

    public static final Logger logger = LoggerFactory.getLogger(EncryptionManager.class);
    public static final String PAYLOAD_GROUP = "payloadGroup";

    public final Configuration config;
    /** group -> key id */
    public final HashMap<String, String> groupKeys = new HashMap<>();
    public final HashMap<String, Encryptor> handlers = new HashMap<>();
    public boolean initialized;

    public EncryptionManager(Configuration config) {
        this.config = config;
    }

    public static EncryptionManager fromConfig(Configuration config) {
        return new EncryptionManager(config);
    }

    public synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;
        // a text group's key ("encryptedKey_<group>", Base64 X.509 RSA public key) encrypts the
        // masked texts of that group; the key is also their key id
        for (Object name : config.getValues().keySet()) {
            String key = String.valueOf(name);
            if (key.startsWith("encryptedKey_") && config.get(key) instanceof String) {
                String groupKey = config.get(key);
                String group = key.substring("encryptedKey_".length());
                groupKeys.put(group, groupKey);
                handlers.put(group, CryptoRegistry.INSTANCE.createEncryptor(3, AppContext.getContext(), groupKey));
            }
        }
        String publicKey = (String) config.getValue(null, "encryptionPublicKey");
        if (publicKey == null) {
            return;
        }
        byte[] aesKey = CryptoRegistry.generateDefaultKey();
        String encodedKey = Base64.encodeToString(aesKey, Base64.NO_WRAP);
        CipherEncryptor rsa = (CipherEncryptor) CryptoRegistry.INSTANCE.createEncryptor(3, AppContext.getContext(), publicKey);
        groupKeys.put(PAYLOAD_GROUP, rsa.encryptToBase64(aesKey));
        handlers.put(PAYLOAD_GROUP, CryptoRegistry.INSTANCE.createEncryptor(1, AppContext.getContext(), encodedKey));
    }

    public Encryptor getHandler(String group) {
        ensureInitialized();
        return handlers.get(group);
    }

    /** the payload key id and encryptor (both null without a key) */
    public Pair<String, Encryptor> getEncryptedKeyPair() {
        ensureInitialized();
        return new Pair<>(groupKeys.get(PAYLOAD_GROUP), handlers.get(PAYLOAD_GROUP));
    }

    /** the data encrypted, or the data itself without an encryptor */
    public byte[] encrypt(byte[] data, Encryptor encryptor) {
        if (encryptor == null || data == null) {
            return data;
        }
        return encryptor.encryptBytes(data);
    }

    public byte[] encrypt(String data, Encryptor encryptor) {
        return data == null ? null : encrypt(data.getBytes(Charset.forName("UTF-8")), encryptor);
    }
}
